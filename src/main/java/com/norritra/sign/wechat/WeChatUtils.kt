/*
 * Handles WeChat sign-in. signInWechat hands an authorization request to the WeChat app.
 * getWechatAccessToken then trades an authorization code for a token and openid, and
 * getWechatUserinfo uses those to fetch the nickname and avatar. Both network steps wrap
 * NetworkUtil.sendPostSecret in suspendCoroutine and resume once, from either its success callback
 * or its failure callback. APP_ID is a var shared with WXPayEntryActivity, so each call uses
 * whatever value it holds at that moment.
 */
package com.norritra.sign.wechat

import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.NetworkUtil
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WeChatUtils {
    /**
     * Replaced by the app id the server returns for a WeChat payment.
     */
    var APP_ID = "YOUR_WECHAT_APPID"
    private const val APP_SECRET = "YOUR_WECHAT_APPSECRET"

    /**
     * Holds only the two fields the later steps need from the token reply.
     */
    class AccessToken(val access_token: String, val openid: String)

    /**
     * 发起微信授权，结果由 WXEntryActivity.sigCall 回调
     */
    fun signInWechat() {
        val api = WXAPIFactory.createWXAPI(BaseConstant.application, APP_ID, false)
        api.registerApp(APP_ID)
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_sdk_sign"
        /**
         * sendReq returns false when the request cannot be handed to WeChat. That failure is then
         * reported through the same sigCall as a normal result, and it is dropped if sigCall is
         * null.
         */
        if (!api.sendReq(req)) {
            WXEntryActivity.sigCall?.invoke(ResponseBean.error("无法打开微信"))
        }
    }

    /**
     * 用授权code换取access_token和openid
     */
    suspend fun getWechatAccessToken(code: String): ResponseBean<AccessToken> = suspendCoroutine {
        NetworkUtil.sendPostSecret(
            "https://api.weixin.example/sns/oauth2/access_token",
            mapOf(
                "appid" to APP_ID,
                "secret" to APP_SECRET,
                "code" to code,
                "grant_type" to "authorization_code"
            ),
            { body ->
                val json = try { JSONObject(body) } catch (e: Exception) { null }
                val token = json?.optString("access_token").orEmpty()
                val openid = json?.optString("openid").orEmpty()
                // Both fields must be non-empty. For example, a reply carrying only errcode and
                // errmsg takes the error branch.
                if (token.isNotEmpty() && openid.isNotEmpty()) {
                    it.resume(ResponseBean.okData(AccessToken(token, openid)))
                } else {
                    it.resume(ResponseBean.error(json?.optString("errmsg") ?: "格式异常,$body"))
                }
            },
            { msg -> it.resume(ResponseBean.error(msg)) }
        )
    }

    /**
     * 获取微信昵称和头像
     */
    suspend fun getWechatUserinfo(access_token: String, openid: String): ResponseBean<ThirdSignBean> =
        suspendCoroutine {
            NetworkUtil.sendPostSecret(
                "https://api.weixin.example/sns/userinfo",
                mapOf("access_token" to access_token, "openid" to openid),
                { body ->
                    val json = try { JSONObject(body) } catch (e: Exception) { null }
                    // The reply counts only if it echoes the requested openid, so an error object
                    // or a reply for another user is rejected.
                    if (json != null && json.optString("openid") == openid) {
                        it.resume(
                            ResponseBean.okData(
                                ThirdSignBean(openid, json.optString("nickname"), json.optString("headimgurl"))
                            )
                        )
                    } else {
                        it.resume(ResponseBean.error(json?.optString("errmsg") ?: "格式异常,$body"))
                    }
                },
                { msg -> it.resume(ResponseBean.error(msg)) }
            )
        }
}
