/*
 * Signs in with WeChat by suspending the caller until the WeChat callback activity reports an
 * authorization result, then chaining token exchange, user-info fetch and the server's third-party
 * sign-in. WXEntryActivity.sigCall is a shared static hook: sign installs it before starting
 * WeChatUtils.signInWechat, and the hook clears itself once called. A one-permit semaphore rejects
 * a second sign while one is in progress.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.LoginViewModel
import com.norritra.sign.wechat.WeChatUtils
import com.norritra.sign.wxapi.WXEntryActivity
import com.telnolin.myutils.bean.ResponseBean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WechatLoginImpl : ILogin {
    /**
     * Per-instance, so only calls on the same WechatLoginImpl exclude each other.
     */
    private val semaphore by lazy {
        Semaphore(1)
    }

    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        return suspendCoroutine { continuation ->
            if (!semaphore.tryAcquire()) {
                continuation.resume(ResponseBean.error("正在登录..."))
                return@suspendCoroutine
            }
            // Set before signInWechat so the hook is in place when the result arrives.
            WXEntryActivity.sigCall = {
                // The chain of network calls runs on the activity's dispatcher but is not cancelled
                // with it, so the caller of sign is always resumed.
                activity.lifecycleScope.launch(NonCancellable) {
                    if (it.isSuccess()) {
                        val res = WeChatUtils.getWechatAccessToken(it.data?.code.toString())
                        // Each step runs only if the previous one succeeded; the first failure or
                        // null data resumes with that step's message.
                        if (res.isSuccess()) {
                            res.data?.run {
                                val userInfo = WeChatUtils.getWechatUserinfo(access_token, openid)
                                if (userInfo.isSuccess()) {
                                    userInfo.data?.run {
                                        val model =
                                            ViewModelProvider(activity).get(LoginViewModel::class.java)
                                        // thirdSign receives the WeChat user-info data as the
                                        // receiver of this run block.
                                        val login = model.thirdSign(this)
                                        if (login.isSuccess()) {
                                            login.data?.let { user ->
                                                continuation.resume(ResponseBean.okData(user))
                                            } ?: continuation.resume(ResponseBean.error("数据为空"))
                                        } else {
                                            continuation.resume(ResponseBean.error(login.msg))
                                        }
                                    } ?: continuation.resume(ResponseBean.error("获取用户信息失败"))
                                } else {
                                    continuation.resume(ResponseBean.error(userInfo.msg))
                                }
                            } ?: continuation.resume(ResponseBean.error("获取token失败"))
                        } else {
                            continuation.resume(ResponseBean.error(res.msg))
                        }
                    } else {
                        continuation.resume(ResponseBean.error(it.msg))
                    }
                }
                WXEntryActivity.sigCall = null
                semaphore.release()
            }
            // Starts the WeChat authorization; the suspended caller resumes only via sigCall.
            WeChatUtils.signInWechat()
        }
    }
}
