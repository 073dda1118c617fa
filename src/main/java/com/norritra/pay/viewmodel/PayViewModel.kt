/*
 * Fetches VIP and coin product lists and runs Alipay or WeChat payments, turning each
 * callback-based network or SDK result into a suspend call that returns a ResponseBean. A purchase
 * starts at startPay for VIP items or startCoinPay for coin items; each builds a PayBean and
 * passes an isVip flag to sendAliPay or sendWexinPay, and that flag picks the server endpoint.
 * sendAliPay hands the server's order string to startAliPay, which runs PayTask on a worker
 * thread. sendWexinPay sends a PayReq and waits for WXPayEntryActivity.payCall to deliver the
 * result. The network and parse failures shown are returned as ResponseBean.error values instead
 * of being thrown.
 */
package com.norritra.pay.viewmodel

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.alipay.sdk.app.PayTask
import com.norritra.pay.PayBean
import com.norritra.pay.PayType
import com.norritra.pay.bean.CoinItemBean
import com.norritra.pay.bean.VipItemBean
import com.norritra.sign.wechat.WeChatUtils
import com.norritra.sign.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.NetWorkListDataBean
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.show.wLog
import com.telnolin.myutils.utils.NetworkUtil

import kotlin.concurrent.thread
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

import org.json.JSONObject

/**
 * Holds no fields; its only use of the lifecycle is viewModelScope, which sendAliPay needs to
 * launch startAliPay from inside a network callback, where a suspend call can't be made directly.
 */
class PayViewModel : ViewModel() {

    /**
     * Suspends until NetworkUtil.sendPostSecret calls one of its two lambdas: the first gets the
     * response body and the second gets the error. Each path resumes the continuation with a
     * ResponseBean.
     */
    suspend fun getVipList() = suspendCoroutine<ResponseBean<List<VipItemBean>>> { c ->
        val map = mutableMapOf("version" to "v2")
        NetworkUtil.sendPostSecret(
            "https://api.service.example/drawing/index/vipList",
            map,
            {
                try {
                    val obj = JSONObject(it)
                    // The code treats a code of 200 as success, and any other code gives an error
                    // carrying the server's msg. If msg is missing, getString throws and the catch
                    // below reports a format error instead.
                    if (obj.getInt("code") == 200) {
                        val data = NetWorkListDataBean.toNetWorkBean(it, VipItemBean::class.java)
                        // A null data list becomes an empty list, so callers get okData with an
                        // empty list rather than null.
                        val dataList = data.data ?: listOf()
                        c.resumeWith(Result.success( ResponseBean.okData(dataList) ))
                    } else {
                        val msg = obj.getString("msg")
                        c.resumeWith(Result.success( ResponseBean.error(msg) ))
                    }
                } catch (e: Exception) {
                    // Any parsing exception ends here, including a body that isn't JSON, and the
                    // raw body is appended to the message.
                    c.resumeWith(Result.success(ResponseBean.error("格式异常,${it}")))
                }
            },
            {
                // Transport failures from the second lambda become an error holding that value's
                // text.
                c.resumeWith(Result.success( ResponseBean.error("${it}") ))
            })

    }

    /**
     * Same flow as getVipList against the points list endpoint, with entries parsed as
     * CoinItemBean.
     */
    suspend fun getCoinList() = suspendCoroutine<ResponseBean<List<CoinItemBean>>> { c ->
        val map = mutableMapOf<String, String>()
        NetworkUtil.sendPostSecret(
            "https://api.service.example/drawing/index/pointsList",
            map,
            {
                try {
                    val obj = JSONObject(it)
                    if (obj.getInt("code") == 200) {
                        val data = NetWorkListDataBean.toNetWorkBean(it, CoinItemBean::class.java)
                        val dataList = data.data ?: listOf()
                        c.resumeWith(Result.success( ResponseBean.okData(dataList) ))
                    } else {
                        val msg = obj.getString("msg")
                        c.resumeWith(Result.success( ResponseBean.error(msg) ))
                    }
                } catch (e: Exception) {
                    c.resumeWith(Result.success(ResponseBean.error("格式异常,${it}")))
                }
            },
            {
                c.resumeWith(Result.success( ResponseBean.error("${it}") ))
            })
    }

    /**
     * Builds the PayBean from the coin item, using its name as the body or a fixed text when name
     * is null, and passes isVip = false so the points endpoints are used. For example, id 5, user
     * 42, channel "_abc" and a time in seconds ending in 1234 give "VIP_5_42_abc_<type>_1234_1".
     */
    suspend fun startCoinPay(
        context: ComponentActivity,
        user_id: Int,
        t: CoinItemBean,
        payType: PayType
    ) = supervisorScope {
        // order number: VIP_{id}_{user_id}_{channel}_{payType}_{last 4 digits of seconds}_1
        val payBean = PayBean(
            "VIP_${t.id}_${user_id}_${BaseConstant.CHANNEL.removePrefix("_")}_${payType.type}_${System.currentTimeMillis().div(1000).toString().takeLast(4)}_1",
            t.getPrice_2(),
            t.name ?: "会员",
            context.packageName,
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            1
        )
        // supervisorScope returns the value of this when, so the caller receives the
        // ResponseBean<Unit> from the chosen send function.
        when (payType) {
            PayType.ali -> this@PayViewModel.sendAliPay(context, payBean, false)
            PayType.wx -> this@PayViewModel.sendWexinPay(context, payBean, false)
        }
    }

    /**
     * VIP variant of startCoinPay: it uses the item's desc as the body and passes isVip = true,
     * which selects the VIP endpoints.
     */
    suspend fun startPay(
        context: ComponentActivity,
        user_id: Int,
        t: VipItemBean,
        payType: PayType
    ) = supervisorScope {
        // order number: VIP_{id}_{user_id}_{channel}_{payType}_{last 4 digits of seconds}_1
        val payBean = PayBean(
            "VIP_${t.id}_${user_id}_${BaseConstant.CHANNEL.removePrefix("_")}_${payType.type}_${System.currentTimeMillis().div(1000).toString().takeLast(4)}_1",
            t.getPrice_2(),
            t.desc ?: "会员",
            context.packageName,
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            1
        )
        when (payType) {
            PayType.ali -> this@PayViewModel.sendAliPay(context, payBean, true)
            PayType.wx -> this@PayViewModel.sendWexinPay(context, payBean, true)
        }

    }

    /**
     * Posts payBean.toMap() to the VIP or points Alipay endpoint. On success, data is the order
     * string handed to the Alipay SDK.
     */
    suspend fun sendAliPay(
        context: ComponentActivity,
        payBean: PayBean,
        isVip: Boolean
    ) = suspendCoroutine<ResponseBean<Unit>> { c ->
        val host = if (isVip) {
            "https://api.service.example/drawing/index/Alipay"
        } else {
            "https://api.service.example/drawing/index/purchasePoints"
        }
        NetworkUtil.sendPostSecret(
            host,
            payBean.toMap(),
            {
                try {
                    val jo = JSONObject(it)
                    // optInt returns 0 when errorCode is absent, so a response without that field
                    // also takes the success branch.
                    if (jo.optInt("errorCode") == 0) {
                        val orderInfo = jo.getString("data")
                        // The callback can't suspend, so startAliPay runs in viewModelScope and
                        // its result resumes the outer continuation. The caller therefore stays
                        // suspended across both the server call and the Alipay payment screen.
                        viewModelScope.launch {
                            c.resumeWith(Result.success( startAliPay(context, orderInfo) ))
                        }
                    } else {
                        c.resumeWith(Result.success( ResponseBean.error(jo.optString("errorMsg")) ))
                    }
                } catch (e: Exception) {
                    c.resumeWith(Result.success( ResponseBean.error("格式异常,${it}") ))
                }
            },
            {
                c.resumeWith(Result.success( ResponseBean.error("${it}") ))
            }
        )
    }

    /**
     * Unlike sendAliPay, it builds the request map field by field from payBean, turning fee and
     * user_system into strings.
     */
    suspend fun sendWexinPay(
        context: ComponentActivity,
        payBean: PayBean,
        isVip: Boolean
    ) = suspendCoroutine<ResponseBean<Unit>> { c ->
        val host = if (isVip) {
            "https://api.service.example/drawing/index/WxPayVip"
        } else {
            "https://api.service.example/drawing/index/PointsWx"
        }
        NetworkUtil.sendPostSecret(host, payBean.run {
            mapOf(
                "buy_order_number" to buy_order_number,
                "fee" to fee.toString(),
                "body" to body,
                "user_package" to user_package,
                "user_pkg_chn" to user_pkg_chn,
                "user_system" to user_system.toString()
            )
        }, {
            // A body that isn't JSON leaves jo null and drops through to the format error at the
            // end.
            val jo = try {
                JSONObject(it)
            } catch (e: Exception) {
                null
            }
            if (jo != null) {
                // optInt gives 0 when errorCode is missing, so that case is also handled as
                // success.
                if (jo.optInt("errorCode") == 0) {
                    try {
                        val jd = jo.getJSONObject("data")
                        val appid = jd.getString("appid")
                        val partnerid = jd.getString("partnerid")
                        val prepayid = jd.getString("prepayid")
                        val noncestr = jd.getString("noncestr")
                        val timeStamp = jd.getString("timeStamp")
                        // packageValue comes from the running application's package name, not from
                        // the server response.
                        val packageValue = BaseConstant.application.packageName
                        val paySign = jd.getString("paySign")

                        val msgApi = WXAPIFactory.createWXAPI(context, appid,false)
                        // The appid returned by the server is also stored in WeChatUtils.APP_ID
                        // before the request is sent.
                        WeChatUtils.APP_ID = appid
                        msgApi.registerApp(context.packageName)
                        val req = PayReq()
                        req.appId = appid
                        req.partnerId = partnerid
                        req.prepayId = prepayid
                        req.nonceStr = noncestr
                        req.timeStamp = timeStamp
                        req.packageValue = packageValue
                        req.sign = paySign
                        // payCall is assigned after sendReq, and assigning it replaces any earlier
                        // callback. The continuation is resumed only when WXPayEntryActivity
                        // invokes it.
                        msgApi.sendReq(req)
                        // the payment result arrives later through WXPayEntryActivity
                        WXPayEntryActivity.payCall = { result ->
                            c.resumeWith(Result.success( result ))
                        }
                        return@sendPostSecret //直接返回
                    } catch (e: Exception) {
                        // Reached when a data field is missing or an SDK call throws: the stack
                        // trace is logged, the server's errorMsg is toasted, and that message is
                        // returned as the error.
                        try {
                            eLog(e.stackTraceToString())
                            val msg: String = try {
                                jo.optString("errorMsg")
                            } catch (e: Exception) {
                                "服务器异常"
                            }
                            context.toast(msg)
                            c.resumeWith(Result.success( ResponseBean.error(msg) ))
                            return@sendPostSecret //直接返回
                        } catch (e: Exception) {
                            // falls through to the format error below
                        }
                    }
                } else {
                    // A nonzero errorCode returns the server's errorMsg without calling the SDK.
                    val err = jo.optString("errorMsg")
                    c.resumeWith(Result.success( ResponseBean.error(err) ))
                    return@sendPostSecret //直接返回
                }
            }
            // Reached when the body isn't JSON or the error handling above threw.
            c.resumeWith(Result.success( ResponseBean.error("格式异常,${it}") ))
        }, {
            c.resumeWith(Result.success( ResponseBean.error("${it}") ))
        })
    }

    /**
     * payV2 blocks, so it runs on a new thread and resumes the continuation from there. The code
     * treats a resultStatus of "9000" as success and returns okData(Unit). Any other status
     * returns memo, or a fixed failure text when memo is absent.
     */
    suspend fun startAliPay(context: ComponentActivity, orderInfo: String) =
        suspendCoroutine<ResponseBean<Unit>> { c ->
            try {
                thread {
                    val result = PayTask(context).payV2(orderInfo, true)
                    if (result["resultStatus"] == "9000") {
                        c.resumeWith(Result.success(ResponseBean.okData(Unit)))
                    } else {
                        c.resumeWith(Result.success(ResponseBean.error(result["memo"] ?: "支付失败")))
                    }
                }
            } catch (e: Exception) {
                // If starting the thread throws, the stack trace is logged as a warning and a
                // fixed failure text is returned.
                wLog(e.stackTraceToString())
                c.resumeWith(Result.success(ResponseBean.error("支付失败")))
            }
        }
}
