/*
 * Signs a user in through QQ. sign takes the single permit, then suspends until Tencent's login
 * reports to iUiListener. It reads the openid from that result and passes it to
 * LoginViewModel.thirdSign. The listener reaches the suspended call only through authCall, which
 * is set for the pending login and cleared on its first result. The permit is released in finally
 * on every return path, so a failed or cancelled authorization does not block the next login.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.LoginViewModel
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.telnolin.myutils.bean.ResponseBean
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class QQLoginImpl : ILogin {
    /**
     * One permit means only one QQ login can be pending at a time.
     */
    private val semaphore by lazy {
        Semaphore(1)
    }

    /**
     * Receives the QQ authorization result, set for the login in progress.
     */
    private var authCall: ((ResponseBean<JSONObject>) -> Unit)? = null

    /**
     * Passed to Tencent.login and, through AccountManager.qqOnActivityResultData, to
     * Tencent.onActivityResultData.
     */
    val iUiListener: IUiListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            authCall?.invoke(
                if (response is JSONObject) ResponseBean.okData(response) else ResponseBean.error("授权数据为空")
            )
        }

        override fun onError(error: UiError?) {
            authCall?.invoke(ResponseBean.error(error?.errorMessage ?: "授权失败"))
        }

        override fun onCancel() {
            authCall?.invoke(ResponseBean.error("用户取消授权"))
        }
    }

    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        // tryAcquire does not wait, so a second call while one is pending returns an error at once
        // instead of queuing.
        if (!semaphore.tryAcquire()) {
            return ResponseBean.error("正在登录...")
        }
        try {
            val auth = suspendCoroutine<ResponseBean<JSONObject>> { continuation ->
                // The callback is registered before login starts and cleared on its first result,
                // so the continuation resumes once.
                authCall = {
                    authCall = null
                    continuation.resume(it)
                }
                Tencent.createInstance(APP_ID, activity.applicationContext)
                    .login(activity, "all", iUiListener)
            }
            if (!auth.isSuccess()) {
                return ResponseBean.error(auth.msg)
            }
            // optString yields an empty string for a missing key, and orEmpty covers null data, so
            // both cases end in the openid error below.
            val openId = auth.data?.optString("openid").orEmpty()
            if (openId.isEmpty()) {
                return ResponseBean.error("获取openid失败")
            }
            // The view model is scoped to the activity, so repeated logins from it share one
            // instance.
            val model = ViewModelProvider(activity).get(LoginViewModel::class.java)
            val login = model.thirdSign(ThirdSignBean(openId))
            return if (login.isSuccess()) {
                // A successful reply without data still ends as a failure.
                login.data?.let { ResponseBean.okData(it) } ?: ResponseBean.error("数据为空")
            } else {
                ResponseBean.error(login.msg)
            }
        } finally {
            semaphore.release()
        }
    }

    companion object {
        private const val APP_ID = "YOUR_QQ_APPID"
    }
}
