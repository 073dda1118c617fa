package com.ixravo.app.host

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.R
import com.ixravo.app.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): creates AppApplication, launches SplashActivity, accepts the agreement,
 * follows each activity the app starts until HomeActivity2 shows its home tab, and prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Must come first: it starts the backend and writes the Android id before the app reads
        // either.
        Host.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.print("SplashActivity", splash.window.decorView)
        val agreement = ShadowDialog.getLatestDialog()
        Host.print("AgreementDialog", agreement.window!!.decorView)
        // The yes button comes from the utils library's R, not the app's.
        agreement.findViewById<View>(com.telnolin.myutils.R.id.yes).performClick()
        val home = Host.follow()
        println("signed in as user ${com.norritra.sign.AccountManager.userId}")
        // The result is not checked, so after a timeout the home screen is printed as it stands.
        Host.waitUntil { (home.findViewById<RecyclerView>(R.id.homeRecyclerView)?.adapter?.itemCount ?: 0) > 1 }
        Host.print(home.javaClass.simpleName, home.window.decorView)
    }
}
