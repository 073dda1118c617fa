/*
 * Wraps callback-based encrypted POST calls to the backend's login, SMS-code, profile-refresh and
 * account-removal endpoints as suspend functions that each return a ResponseBean. Each method
 * builds a form map of strings, hands it to NetworkUtil.sendPostSecret, and turns the success or
 * failure callback into one resume of the suspended coroutine. The success callback reads the JSON
 * "code". A 200 leads to parsing the body into UserInfo, or to a plain OK for the Unit methods.
 * Any other code yields the server's "msg" as an error, and a parse exception yields an error
 * carrying the raw body. No state is kept between calls, so the methods need no call order.
 */
package com.norritra.sign.viewmodel

import android.provider.Settings
import androidx.lifecycle.ViewModel
import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.bean.UserInfo
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.NetWorkDataBean
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.wLog
import com.telnolin.myutils.utils.NetworkUtil
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LoginViewModel : ViewModel() {
    /**
     * Signs in with a third-party identity. A null avatar or nick is sent as an empty string
     * rather than null, while openId is sent as given.
     */
    suspend fun thirdSign(thirdSignBean: ThirdSignBean): ResponseBean<UserInfo> =
        suspendCoroutine {
            val avatar = thirdSignBean.avatar
            val nick = thirdSignBean.nick
            val map = mutableMapOf(
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.CHANNEL,
                "user_package" to BaseConstant.application.packageName,
                "user_pkg_chn" to BaseConstant.appName + BaseConstant.appName,
                "user_system" to "1",
                "user_avatar" to (avatar ?: ""),
                "user_nick" to (nick ?: ""),
                "user_openid" to thirdSignBean.openId,
            )
            // The continuation `it` must be resumed exactly once, and a second resume would throw
            // IllegalStateException; every branch of both callbacks below resumes it once.
            // suspendCoroutine does not react to cancellation, so the caller waits until one
            // callback runs.
            NetworkUtil.sendPostSecret(
                "http://backend.example/drawing/index/loginTencet",
                map,
                { body ->
                    try {
                        // A body that is not JSON, or that lacks an integer "code", throws here
                        // and lands in the catch, which returns an error holding the raw body.
                        val json = JSONObject(body)
                        val code = json.getInt("code")
                        if (code == 200) {
                            // The whole body is parsed a second time into a NetWorkDataBean. For
                            // example, {"code":200,"data":null} passes the code check but ends
                            // with null data and the fixed format-error message.
                            val toNetWorkBean = NetWorkDataBean.toNetWorkBean<UserInfo>(body,UserInfo::class.java)
                            val data = toNetWorkBean.data
                            if (data != null) {
                                it.resume(ResponseBean.okData(data))
                            } else {
                                it.resume(ResponseBean.error("格式错误"))
                            }
                        } else {
                            // getString throws when "msg" is absent, so a non-200 reply without a
                            // message falls into the catch and reports the raw body instead.
                            val msg = json.getString("msg")
                            it.resume(ResponseBean.error(msg))
                        }
                    } catch (e: Exception) {
                        // Parse failures are logged at warning level here, while deviceSign logs
                        // them at info level.
                        wLog(e.message + "\n" + e.stackTraceToString())
                        it.resume(ResponseBean.error("格式异常,${body}"))
                    }
                },
                { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }

    /**
     * SMS login: mobile and code_key go out as the "mobile" and "code" fields, and uid is taken
     * from BaseConstant.umid. Reply handling is the same as in thirdSign.
     */
    suspend fun  phoneSign(mobile:String, code_key:String): ResponseBean<UserInfo> = suspendCoroutine {
        val map = mutableMapOf(
            "uid" to BaseConstant.umid,
            "version" to BaseConstant.versionName,
            "platform" to BaseConstant.CHANNEL,
            "package" to BaseConstant.application.packageName,
            "pkg_chn" to BaseConstant.appName + BaseConstant.appName,
            "system" to "1",
            "mobile" to mobile,
            "code" to code_key,
        )
        NetworkUtil.sendPostSecret(
            "http://backend.example/drawing/index/smsLogin",
            map,
            { body ->
                try {
                    val json = JSONObject(body)
                    val code = json.getInt("code")
                    if (code == 200) {
                        val toNetWorkBean = NetWorkDataBean.toNetWorkBean<UserInfo>(body,UserInfo::class.java)
                        val data = toNetWorkBean.data
                        if (data != null) {
                            it.resume(ResponseBean.okData(data))
                        } else {
                            it.resume(ResponseBean.error("格式错误"))
                        }
                    } else {
                        val msg = json.getString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    wLog(e.message + "\n" + e.stackTraceToString())
                    it.resume(ResponseBean.error("格式异常,${body}"))
                }
            },
            { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * Guest login that sends the device's Android ID as uid. A 200 reply is parsed into UserInfo,
     * and other replies map to errors as in the other sign-in methods.
     */
    suspend fun deviceSign(oaid: String?): ResponseBean<UserInfo> =
        suspendCoroutine {
            val androidID = Settings.System.getString(BaseConstant.application.contentResolver, Settings.Secure.ANDROID_ID)
            val map = mutableMapOf(
                "uid" to androidID,
                "version" to BaseConstant.versionName,
                "platform" to BaseConstant.CHANNEL,
                "package" to BaseConstant.application.packageName,
                "pkg_chn" to BaseConstant.appName + BaseConstant.appName,
                "system" to "1",
            )
            NetworkUtil.sendPostSecret(
                "http://backend.example/drawing/index/touristLogin",
                map,
                { body ->
                    try {
                        val json = JSONObject(body)
                        val code = json.getInt("code")
                        if (code == 200) {
                            val toNetWorkBean =
                                NetWorkDataBean.toNetWorkBean<UserInfo>(body, UserInfo::class.java)
                            val data = toNetWorkBean.data
                            if (data != null) {
                                it.resume(ResponseBean.okData(data))
                            } else {
                                it.resume(ResponseBean.error("格式错误"))
                            }
                        } else {
                            val msg = json.getString("msg")
                            it.resume(ResponseBean.error(msg))
                        }
                    } catch (e: Exception) {
                        iLog(e.message + "\n" + e.stackTraceToString())
                        it.resume(ResponseBean.error("格式异常,${body}"))
                    }
                },
                { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }

    /**
     * Requests an SMS code for the given mobile. Success carries no payload, so a 200 reply
     * returns ResponseBean.OK without reading any data field.
     */
    suspend fun getCode(mobile: String): ResponseBean<Unit> = suspendCoroutine {
        val map = mutableMapOf(
            "mobile" to mobile,
        )
        NetworkUtil.sendPostSecret(
            "http://backend.example/drawing/index/smsCode",
            map,
            { body ->
                try {
                    val json = JSONObject(body)
                    val code = json.getInt("code")
                    if (code == 200) {
                        it.resume(ResponseBean.OK)
                    } else {
                        // optString yields an empty string when "msg" is missing. Here a non-200
                        // reply without a message therefore becomes an error with empty text,
                        // rather than falling into the catch as in the other methods.
                        val msg = json.optString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    wLog(e.message + "\n" + e.stackTraceToString())
                    it.resume(ResponseBean.error("格式异常,${body}"))
                }
            },
            { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * Placing refreshInfo in the companion lets callers use LoginViewModel.refreshInfo without
     * holding a ViewModel instance.
     */
    companion object {
        /**
         * Reloads the profile for user_id, which is sent as its decimal string, so 42 becomes
         * "42". A 200 reply with data returns that UserInfo, and a 200 with null data returns the
         * format-error message.
         */
        suspend fun refreshInfo(user_id:Int): ResponseBean<UserInfo> = suspendCoroutine {
            val map = mutableMapOf(
                "user_id" to user_id.toString()
            )
            NetworkUtil.sendPostSecret(
                "http://backend.example/drawing/index/refreshInfo",
                map,
                { body ->
                    try {
                        val json = JSONObject(body)
                        val code = json.getInt("code")
                        if (code == 200) {
                            val data = NetWorkDataBean.toNetWorkBean<UserInfo>(body, UserInfo::class.java).data
                            if (data != null) {
                                it.resume(ResponseBean.okData(data))
                            } else {
                                it.resume(ResponseBean.error("格式错误"))
                            }
                        } else {
                            val msg = json.getString("msg")
                            it.resume(ResponseBean.error(msg))
                        }
                    } catch (e: Exception) {
                        wLog(e.message + "\n" + e.stackTraceToString())
                        it.resume(ResponseBean.error("格式异常,${body}"))
                    }
                },
                { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }
    }

    /**
     * Removes the account for user_id. A 200 reply returns OK with no payload, another code
     * returns the server's "msg", and a reply missing "msg" or "code" reports the raw body through
     * the catch.
     */
    suspend fun logOff(user_id: Int): ResponseBean<Unit> = suspendCoroutine {
        val map = mapOf(
            "user_id" to user_id.toString()
        )
        NetworkUtil.sendPostSecret(
            "http://backend.example/drawing/index/unsubscribe",
            map,
            { body ->
                try {
                    val json = JSONObject(body)
                    val code = json.getInt("code")
                    if (code == 200) {
                        it.resume(ResponseBean.OK)
                    } else {
                        val msg = json.getString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    wLog(e.message + "\n" + e.stackTraceToString())
                    it.resume(ResponseBean.error("格式异常,${body}"))
                }
            },
            { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }
}
