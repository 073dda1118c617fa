// Stand-in for the QQ open SDK (sign-in service): only the members this app calls.
// The service cannot run here, so login answers as QQ would once the user approves.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
    fun onWarning(code: Int) {}
}

class Tencent private constructor(private val appId: String) {

    /**
     * Posts onComplete with the JSONObject QQ returns: ret, openid (the same on every sign-in of
     * this app), access_token and expires_in.
     */
    fun login(activity: Activity, scope: String?, listener: IUiListener?): Int {
        // scope is ignored and no QQ screen opens; the QQ SDK first asks the user to approve those
        // permissions.
        val response = JSONObject()
            .put("ret", 0)
            .put("openid", UUID.nameUUIDFromBytes("qq:$appId".toByteArray()).toString().replace("-", "").uppercase())
            .put("access_token", UUID.randomUUID().toString().replace("-", "").uppercase())
            .put("expires_in", 7776000)
        Handler(Looper.getMainLooper()).post { listener?.onComplete(response) }
        return 0
    }

    companion object {
        fun createInstance(appId: String, context: Context) = Tencent(appId)

        /**
         * The answer of [login] goes straight to its listener, so no activity result carries one.
         */
        fun onActivityResultData(
            requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?
        ) = false
    }
}
