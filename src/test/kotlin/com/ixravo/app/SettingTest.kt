/*
 * Walks the settings screen: the screen each entry opens, feedback checks and sending, refreshing
 * the signed-in user's points, sign-out and account closing. setUp builds a new SettingActivity
 * before each test. The helpers tap a view and follow the screen it starts, or press OK on the
 * latest dialog.
 */
package com.ixravo.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.ixravo.app.host.Host
import com.ixravo.app.ui.activity.*
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, and AccountManager.refreshInfo / sign out / close account. */
@RunWith(RobolectricTestRunner::class)
class SettingTest {
    private lateinit var setting: SettingActivity
    private fun open(id: Int): android.app.Activity {
        setting.findViewById<View>(id).performClick()
        return Host.follow()
    }
    /**
     * Presses OK on whichever dialog Robolectric saw shown last, so it must come right after the
     * tap that opened the confirmation.
     */
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.myAlertOk).performClick()

    @Before fun setUp() {
        Host.start()
        setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }
    @After fun tearDown() = done()

    @Test fun entriesOpenTheirScreens() {
        assertTrue(open(R.id.useTutorial) is UseTutorialActivity)
        assertTrue(open(R.id.feedback) is FeedbackActivity)
        val about = open(R.id.aboutUs)
        assertEquals(BaseConstant.appName, about.findViewById<TextView>(R.id.aboutAppName).text)
        assertEquals("V${BaseConstant.versionName}", about.findViewById<TextView>(R.id.version).text)
        assertTrue(open(R.id.yinsi) is WebViewActivity)
        val agreement = open(R.id.yonghu)
        assertTrue(agreement.findViewById<TextView>(com.telnolin.myutils.R.id.agreementContent).text.contains(BaseConstant.appName))
        // no app can show the support link: the in-app web view opens it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for any intent
        // no activity resolves, which this tap must not trigger.
        assertTrue(open(R.id.customerService) is WebViewActivity)
    }

    @Test fun feedbackChecksFieldsAndSends() {
        // Sends the app's requests through Rec so the posted feedback form can be read back at the
        // end.
        Rec.on()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val submit = feedback.findViewById<View>(R.id.submitFeedback)
        submit.performClick()
        // Signed out, submitting first sends the user to sign-in; the field checks come after.
        assertTrue(Host.follow() is LoginActivity)
        signIn(feedback)
        submit.performClick()
        assertEquals("请输入反馈建议", ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedbackContent).setText("more styles")
        submit.performClick()
        assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedbackPhone).setText("13800000000")
        submit.performClick()
        // Success shows as the screen finishing, followed by the success toast.
        assertTrue(Host.waitUntil { feedback.isFinishing })
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertEquals("more styles", Rec.last("feedback")["content"])
    }

    @Test fun refreshInfoThenSignOut() {
        val id = signIn(setting)
        Host.backend.setPoints(id, 7)
        // Runs on the activity's scope while the test polls, and the new points arrive as the
        // string 7.
        setting.lifecycleScope.launch { AccountManager.refreshInfo() }
        assertTrue(Host.waitUntil { AccountManager.user?.points == "7" })
        setting.findViewById<View>(R.id.logout).performClick()
        confirm()
        // Checked with no wait: sign-out must be done by the time the OK click returns, unlike
        // closing the account below.
        assertNull(AccountManager.userId)
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast())
    }

    @Test fun closeAccountRemovesUserFromServer() {
        val id = signIn(setting)
        setting.findViewById<View>(R.id.writeOff).performClick()
        confirm()
        assertTrue(Host.waitUntil { AccountManager.userId == null })
        // Asks the backend directly, so it checks that the server forgot the user, not only the
        // app.
        assertFalse(backendHasUser(id))
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast())
    }
}
