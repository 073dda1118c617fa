package com.norritra.sign.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog

/**
 * 微信支付结果回调页：把结果交给 payCall 后关闭
 */
class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    /**
     * Lazy, so APP_ID is read when first needed, after a payment may have replaced it.
     */
    private val wxapi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, WeChatUtils.APP_ID, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stored so later getIntent calls see the new intent, not the one the activity started
        // with.
        setIntent(intent)
        wxapi.handleIntent(intent, this)
    }

    /**
     * Requests are only logged; this page handles pay responses.
     */
    override fun onReq(req: BaseReq?) {
        iLog(this, "微信支付回调onReq()方法")
    }

    /**
     * errCode 0 是支付成功，-2 是用户取消，其它为失败。
     */
    override fun onResp(baseResp: BaseResp?) {
        val result: ResponseBean<Unit> = when (baseResp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> ResponseBean.okData(Unit)
            BaseResp.ErrCode.ERR_USER_CANCEL -> ResponseBean.error("用户取消支付")
            else -> ResponseBean.error("支付失败")
        }
        iLog(this, "微信支付结果: ${baseResp?.errCode}")
        // Cleared before the call, since the waiting payment may be resumed only once.
        val call = payCall
        payCall = null
        call?.invoke(result)
        // Closes after every response, success or not.
        finish()
    }

    companion object {
        /**
         * Set by the pay flow after it sends the pay request; a null value means the result is
         * only logged.
         */
        var payCall: ((ResponseBean<Unit>) -> Unit)? = null
    }
}
