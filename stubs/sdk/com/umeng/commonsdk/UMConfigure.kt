// Stand-in for the Umeng analytics SDK: only the members this app calls. It sends nothing.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    var isInit = false

    fun preInit(context: Context, appkey: String?, channel: String?) {}

    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        isInit = true
    }
}
