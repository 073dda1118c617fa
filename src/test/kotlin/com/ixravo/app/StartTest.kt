/*
 * Checks the first launch: agreeing on the splash dialog signs the device in and opens home, while
 * refusing closes the splash with no user and no screen started.
 */
package com.ixravo.app

import android.view.View
import android.widget.TextView
import com.ixravo.app.host.Host
import com.ixravo.app.ui.activity.HomeActivity2
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The first start. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = Host.start()

    @Test fun agreeSignsDeviceInAndOpensHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(splash.findViewById<TextView>(R.id.splashAppName).text.contains(BaseConstant.appName))
        ShadowDialog.getLatestDialog().findViewById<View>(com.telnolin.myutils.R.id.yes).performClick()
        assertTrue(Host.follow() is HomeActivity2)
        assertTrue(splash.isFinishing)
        assertTrue(backendHasUser(AccountManager.userId!!))
    }

    @Test fun refusingAgreementClosesWithoutSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(com.telnolin.myutils.R.id.no).performClick()
        // The condition never holds, so this only waits the full 1.5 s, giving the app time to do
        // whatever it would do after the refusal.
        Host.waitUntil(1500) { false }
        assertTrue(splash.isFinishing)
        assertNull(AccountManager.userId)
        // nextStartedActivity is null only when no activity was started since the queue was last
        // read.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
