/*
 * Robolectric tests for LoginActivity. They cover the agreement tick that all five sign-in entries
 * need, guest sign-in, the SMS code with its countdown and a wrong code, WeChat and QQ sign-in,
 * and the two agreement links. setUp starts the host and builds a new LoginActivity before each
 * test. A sign-in counts only when a user id appears and the screen finishes.
 */
package com.ixravo.app

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixravo.app.host.Host
import com.ixravo.app.ui.activity.LoginActivity
import com.norritra.sign.AccountManager
import com.norritra.sign.wxapi.WXEntryActivity
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var login: LoginActivity
    private fun click(id: Int) = login.findViewById<View>(id).performClick()
    private fun type(id: Int, s: String) = login.findViewById<EditText>(id).setText(s)
    /**
     * && stops early, so if no user id appears the finishing check is skipped and the result is
     * false.
     */
    private fun signedIn() = Host.waitUntil { AccountManager.userId != null } && Host.waitUntil { login.isFinishing }

    @Before fun setUp() {
        Host.start()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @Test fun nothingSignsInWithoutTheAgreementTick() {
        // Both fields are filled so that only the agreement tick can block each click.
        type(R.id.input_phone, "13800138000"); type(R.id.input_password, "1234")
        for (id in listOf(R.id.youke, R.id.qqLogin, R.id.wxLogin, R.id.get_verify_code, R.id.submit_login)) {
            // Clearing toasts first means each assertion sees the toast from this click, not one
            // left from the previous click.
            ShadowToast.reset()
            click(id)
            assertEquals("请先同意《隐私政策》和《用户协议》", ShadowToast.getTextOfLatestToast())
        }
        // The condition is never true, so this only waits for 1500, letting any late sign-in show
        // itself before the checks below.
        Host.waitUntil(1500) { false }
        assertNull(AccountManager.userId)
        // No code may have been sent for this number.
        assertNull(Host.backend.smsCode("13800138000"))
        assertFalse(login.isFinishing)
    }

    @Test fun guestSignIn() {
        click(R.id.agreement); click(R.id.youke)
        assertTrue(signedIn())
        assertTrue(backendHasUser(AccountManager.userId!!))
    }

    @Test fun smsCodeCountdownWrongCodeThenPhoneSignIn() {
        val phone = "13912345678"
        click(R.id.agreement)
        // Ten digits are refused before any code is sent.
        type(R.id.input_phone, phone.dropLast(1)); click(R.id.get_verify_code)
        assertEquals("请输入11位的手机号", ShadowToast.getTextOfLatestToast())
        type(R.id.input_phone, phone); click(R.id.get_verify_code)
        val button = login.findViewById<TextView>(R.id.get_verify_code)
        // The countdown starts at 59s and keeps the button disabled.
        assertTrue(Host.waitUntil { button.text == "59s" })
        assertFalse(button.isEnabled)
        val code = Host.backend.smsCode(phone)!!
        // Picks a code that cannot be the real one: 1001 when the real code is 1000, otherwise
        // 1000.
        type(R.id.input_password, if (code == "1000") "1001" else "1000"); click(R.id.submit_login)
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong verification code" })
        assertNull(AccountManager.userId)
        type(R.id.input_password, code); click(R.id.submit_login)
        assertTrue(signedIn())
        // A phone sign-in stores the number on the user.
        assertEquals(phone, AccountManager.user!!.mobile)
    }

    @Test fun weChatSignIn() {
        click(R.id.agreement); click(R.id.wxLogin)
        assertTrue(Host.follow() is WXEntryActivity)
        assertTrue(signedIn())
    }

    @Test fun qqSignIn() {
        click(R.id.agreement); click(R.id.qqLogin)
        assertTrue(signedIn())
    }

    @Test fun agreementLinksOpen() {
        val text = login.findViewById<TextView>(R.id.user_xieyi)
        // The spans are sorted by start, so spans[0] is the first link in the text and spans[1]
        // the second.
        val spans = (text.text as Spanned).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).sortedBy { s.getSpanStart(it) } }
        spans[0].onClick(text)
        assertStarted<AgreementContentActivity>()
        spans[1].onClick(text)
        assertStarted<WebViewActivity>()
    }
}
