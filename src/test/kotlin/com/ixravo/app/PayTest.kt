/*
 * Robolectric tests for membership plans, point packages and payment results. PayTask.resultStatus
 * and WXAPIFactory.payResult decide whether an Alipay or WeChat payment succeeds. They are set
 * inside tests and put back to 6001 and ERR_USER_CANCEL after each test, so payments fail unless a
 * test sets success. Rec records each request, and tests check its fee and order number.
 */
package com.ixravo.app

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.ixravo.app.dialog.RechargeCoinDialog
import com.ixravo.app.host.Host
import com.ixravo.app.ui.activity.OpenVipActivity
import com.telnolin.myutils.ui.WebViewActivity
import com.norritra.sign.AccountManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayTest {
    @Before fun setUp() { fresh(); Rec.on() }
    @After fun tearDown() { done(); PayTask.resultStatus = "6001"; WXAPIFactory.payResult = BaseResp.ErrCode.ERR_USER_CANCEL }

    private fun vip(): Activity {
        signIn(plain())
        OpenVipActivity.start()
        // The plans come from the server, so the screen is returned only after the third plan
        // title is filled in.
        return Host.follow().also { v -> until { v.text(R.id.vipItemTitle3) == "Yearly" } }
    }

    /**
     * A WeChat payment opens another activity that follow() steps into. Success means the screen
     * finished and the success toast showed.
     */
    private fun pay(v: Activity, wx: Boolean): Boolean {
        v.click(R.id.startPay)
        if (wx) Host.follow()
        // Waits for the loading dialog to close; the result of the wait is ignored.
        Host.waitUntil { !dialog().isShowing }
        return v.isFinishing && toast() == "支付成功"
    }

    @Test fun plansAgreementGateAlipayAndWechat() {
        val v = vip()
        assertEquals(listOf("Monthly", "￥19.90", "￥39.90", "￥99"),
            listOf(R.id.vipItemTitle1, R.id.vipItemPrice1, R.id.oldPrice, R.id.vipItemPrice3).map { v.text(it) })
        v.click(R.id.startPay)
        assertEquals("请先同意《会员服务协议》", toast())
        v.click(R.id.xieyiView); v.click(R.id.startPay)
        assertEquals("未选择会员", toast())
        v.click(R.id.vipItem2)
        // Alipay with the default 6001 status fails.
        assertFalse(pay(v, false))
        // Plan 2 costs 49.9, and the order number is VIP_2_, the user id, _yingyongbao_ali_, four
        // digits, then _1.
        assertTrue(Rec.last("Alipay").run { get("fee") == "49.9" && get("buy_order_number")!!.matches(Regex("VIP_2_${AccountManager.userId}_yingyongbao_ali_\\d{4}_1")) })
        assertFalse(AccountManager.isVip)
        v.click(R.id.wePayWay)
        assertFalse(pay(v, true))
        WXAPIFactory.payResult = BaseResp.ErrCode.ERR_OK
        assertTrue(pay(v, true))
        // "9000" makes Alipay succeed. A new plans screen is opened because the old one finished
        // after the WeChat payment.
        PayTask.resultStatus = "9000"
        vip().run { click(R.id.xieyiView); click(R.id.vipItem1); assertTrue(pay(this, false)) }
    }

    @Test fun agreementLinkStayDialogAndOneTrial() {
        val v = vip()
        val link = v.findViewById<TextView>(R.id.xieyiText)
        (link.text as Spanned).run { getSpans(0, length, ClickableSpan::class.java).single().onClick(link) }
        assertStarted<WebViewActivity>()
        v.onBackPressed()
        // The first back press opens a dialog that asks the user to stay, and only after it is
        // closed does back finish the screen.
        assertTrue(dialog().isShowing && !v.isFinishing)
        dialog().click(R.id.pay_stay_close)
        v.onBackPressed()
        assertTrue(v.isFinishing)
        OpenVipActivity.start()
        val w = Host.follow()
        w.click(R.id.tryUse)
        assertEquals("恭喜您，成功试用3分钟", toast())
        assertTrue(AccountManager.isVip && w.isFinishing)
        w.click(R.id.tryUse)
        // A second trial request by the same user is refused.
        assertEquals("每个用户只能申请试用一次", toast())
    }

    /**
     * The dialog is built for a signed-in user, and it is returned only once all six point and
     * price texts match shown.
     */
    private fun coins(shown: String): RechargeCoinDialog = RechargeCoinDialog(plain().also { signIn(it) }).apply {
        show()
        val ids = listOf(R.id.rechargeCoinPoint1, R.id.rechargeCoinPrice1, R.id.rechargeCoinPoint2, R.id.rechargeCoinPrice2, R.id.rechargeCoinPoint3, R.id.rechargeCoinPrice3)
        until { ids.joinToString(",") { findViewById<TextView>(it).text } == shown }
    }

    @Test fun coinPackagesFromServerAndUnpaidAlipay() {
        val d = coins("50,5.00,100,10.00,150,15.00")
        // The third package is selected when the dialog opens.
        assertTrue(d.findViewById<View>(R.id.rechargeCoin3).isSelected)
        d.click(R.id.rechargeCoin1)
        d.click(R.id.startPay)
        assertFalse(d.isShowing)
        Rec.waitFor("refreshInfo")
        assertTrue(Rec.last("purchasePoints").run { get("fee") == "5.0" && get("buy_order_number")!!.startsWith("VIP_1_${AccountManager.userId}_yingyongbao_ali_") })
        // With the default unpaid Alipay status, points_2 stays 0.
        assertEquals(0, AccountManager.user!!.points_2)
    }

    @Test fun missingCoinPackagesFallBackToDefaults() {
        // The server returns a single package, which fills the first slot, and the other two keep
        // their default values.
        Rec.answer = { if (it == "pointsList") """{"code":200,"msg":"ok","data":[{"id":9,"name":"999","price":"99.5"}]}""" else null }
        coins("999,99.50,100,10.00,150,15.00")
    }

    @Test fun payBeforeThePackagesLoadWaits() {
        // The package list is held for 1_000, so the pay tap below comes before it loads and the
        // dialog has to stay open.
        Rec.answer = { if (it == "pointsList") Thread.sleep(1_000); null }
        val d = RechargeCoinDialog(plain().also { signIn(it) }).apply { show() }
        d.click(R.id.startPay)
        assertTrue(d.isShowing)
        until { d.findViewById<TextView>(R.id.rechargeCoinPoint1).text.isNotEmpty() }
    }
}
