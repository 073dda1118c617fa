package com.ixravo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.twx.aihuihuahtds";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "_yingyongbao";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2";

    public BuildConfig() {
    }
}
