/*
 * Receives WeChat SDK callbacks in an activity. Both onCreate and onNewIntent pass the incoming
 * intent to the SDK, which calls back onReq or onResp. onResp maps the response code to a
 * ResponseBean, hands it to the static sigCall listener and closes the activity. If sigCall is
 * null, the result is dropped.
 */
package com.norritra.sign.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Created lazily on the first handleIntent with WeChatUtils.APP_ID; false is the
     * checkSignature flag.
     */
    private val wxapi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(
            this, WeChatUtils.APP_ID, false
        )
    }

    init {
        iLog(this, "微信回调成功")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles a callback delivered to an existing instance when the activity is reused instead
        // of recreated.
        wxapi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        iLog(this, "微信回调onReq()方法")
    }

    /**
     * 发起微信登录授权后收到回调：
     * 授权成功时 BaseResp 的 errCode = 0；
     * 授权失败，errCode = -4：用户拒绝授权；errCode = -2：用户取消授权。
     */
    override fun onResp(baseResp: BaseResp?) {

        // A null response returns early without finishing the activity.
        when (baseResp?.errCode ?: return) {
            BaseResp.ErrCode.ERR_OK -> {
                iLog(this, "用户同意授权")
                // Assumes an OK response is a SendAuth.Resp, as the cast requires.
                sigCall?.invoke(ResponseBean.okData(baseResp as SendAuth.Resp))
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                iLog(this, "用户取消授权")
                sigCall?.invoke(ResponseBean.error("用户取消授权"))
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                iLog(this, "用户拒绝授权")
                sigCall?.invoke(ResponseBean.error("用户拒绝授权"))
            }
            else -> {
                // Every other error code is reported as an unknown error.
                sigCall?.invoke(ResponseBean.error("未知错误"))
            }
        }

        finish()
    }

    companion object {
        /**
         * Static, so it outlives activity instances; it holds the last assigned callback and is
         * not cleared here.
         */
        var sigCall: ((ResponseBean<SendAuth.Resp>) -> Unit)? = null
    }

}
