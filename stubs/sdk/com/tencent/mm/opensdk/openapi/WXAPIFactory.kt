// Stand-in for the WeChat open SDK (sign-in and pay service): only the members this app calls.
// The service cannot run here, so sendReq answers as WeChat would: it starts the app's entry
// activity with the response, which the activity reads back through handleIntent.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import java.util.UUID

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq?)
    fun onResp(baseResp: BaseResp?)
}

interface IWXAPI {
    val isWXAppInstalled: Boolean
    fun registerApp(appId: String?): Boolean
    fun sendReq(req: BaseReq?): Boolean
    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean
}

object WXAPIFactory {
    /**
     * The errCode a payment answers with: cancelled (unpaid) unless a test sets ERR_OK.
     */
    var payResult = BaseResp.ErrCode.ERR_USER_CANCEL

    private const val ENTRY_PACKAGE = "com.norritra.sign.wxapi"
    private const val TYPE = "_wxapi_command_type"
    private const val ERR_CODE = "_wxapi_baseresp_errcode"
    private const val CODE = "_wxapi_sendauth_resp_token"
    private const val STATE = "_wxapi_sendauth_resp_state"

    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean = false): IWXAPI =
        object : IWXAPI {
            private val app = context.applicationContext

            // Always true here; the WeChat SDK reports whether WeChat is installed.
            override val isWXAppInstalled get() = true

            override fun registerApp(appId: String?) = true

            /**
             * Sign-in is approved with a fresh code; payment answers [payResult].
             */
            override fun sendReq(req: BaseReq?): Boolean {
                val intent = when (req) {
                    is SendAuth.Req -> entry("WXEntryActivity", ConstantsAPI.COMMAND_SENDAUTH, BaseResp.ErrCode.ERR_OK)
                        .putExtra(CODE, "code-" + UUID.randomUUID().toString().replace("-", ""))
                        .putExtra(STATE, req.state)
                    is PayReq -> entry("WXPayEntryActivity", ConstantsAPI.COMMAND_PAY_BY_WX, payResult)
                    else -> return false
                }
                Handler(Looper.getMainLooper()).post { app.startActivity(intent) }
                return true
            }

            override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler?): Boolean {
                val resp = when (intent?.getIntExtra(TYPE, 0)) {
                    ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp().apply {
                        code = intent.getStringExtra(CODE)
                        state = intent.getStringExtra(STATE)
                    }
                    ConstantsAPI.COMMAND_PAY_BY_WX -> PayResp()
                    else -> return false
                }
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK)
                handler?.onResp(resp)
                return true
            }

            private fun entry(activity: String, type: Int, errCode: Int) = Intent()
                .setClassName(app, "$ENTRY_PACKAGE.$activity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TYPE, type)
                .putExtra(ERR_CODE, errCode)
        }
}
