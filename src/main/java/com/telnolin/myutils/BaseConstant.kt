/*
 * Holds the app's fixed name, channel and version. It reads the application and the Android id on
 * each access rather than storing them.
 */
package com.telnolin.myutils

import android.app.Application
import android.provider.Settings
import com.telnolin.myutils.utils.MyUtils

/**
 * 应用常量，CHANNEL 以下划线开头，例如 "_huawei"
 */
object BaseConstant {
    const val appName = "AI绘画"
    const val CHANNEL = "_yingyongbao"
    const val versionName = "1.2"

    val application: Application
        get() = MyUtils.application

    /**
     * 设备标识，取Android id，取不到时为空字符串
     */
    val umid: String
        get() = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
