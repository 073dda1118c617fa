/*
 * At process start, sets up the shared utilities, pre-initializes Umeng with the channel and
 * initializes AccountManager; SplashActivity completes the Umeng init later.
 */
package com.ixravo.app

import android.app.Application
import com.norritra.sign.AccountManager
import com.umeng.commonsdk.UMConfigure
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.utils.MyUtils

class AppApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        MyUtils.init(this)

        UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", BaseConstant.CHANNEL)
        AccountManager.init(this)
    }
}
