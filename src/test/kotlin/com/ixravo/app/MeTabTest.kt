/*
 * Robolectric tests for the "my" tab of the home screen. They cover the sign-in row, the empty
 * works view and its shortcut, settings, membership, sign-out, and the works grid reloading after
 * the screen comes back. meTab() keeps the activity controller so tests can drive pause and
 * resume.
 */
package com.ixravo.app

import android.view.View
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.host.Host
import com.ixravo.app.ui.activity.*
import com.norritra.sign.AccountManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    @Before fun setUp() = fresh()
    @After fun tearDown() = done()

    // The tab is clicked, then the test waits until the user name is on screen before any check.
    private fun meTab() = keep(Robolectric.buildActivity(HomeActivity2::class.java).setup()).also { c ->
        c.get().click(R.id.fragmentMy)
        until { c.get().findViewById<View>(R.id.userName)?.isShown == true }
    }

    @Test fun userRowMembershipEmptyViewSettingsAndVip() {
        val home = meTab().get()
        assertEquals("点击登录", home.text(R.id.userName))
        home.click(R.id.userInfo)
        assertStarted<LoginActivity>()
        signIn(home)
        // Once signed in, the row shows "用户:" followed by the user id.
        assertEquals("用户:${AccountManager.userId}", home.text(R.id.userName))
        val empty = home.findViewById<ViewSwitcher>(R.id.emptyContentViewSwitcher)
        // A new user has no works, so the switcher moves to the empty view.
        until { empty.currentView.id == R.id.notContentView }
        home.click(R.id.notContentViewContent)
        assertStarted<AiDrawActivity>()
        home.click(R.id.setting)
        assertStarted<SettingActivity>()
        home.click(R.id.openVip)
        assertStarted<OpenVipActivity>()
        AccountManager.tryTrial { _, _ -> }
        assertEquals("会员用户", home.text(R.id.vipType))
        home.click(R.id.userInfo)
        // For a signed-in user the row opens a dialog, and confirming it signs out, so the prompt
        // text comes back.
        dialog().click(R.id.myAlertOk)
        assertEquals("点击登录", home.text(R.id.userName))
    }

    @Test fun worksGridReloadsOnReturnAndOpensResult() {
        val c = meTab()
        signIn(c.get())
        draw(c.get(), "a paper plane")
        // Pausing and resuming makes the grid reload and pick up the new drawing.
        c.pause().resume()
        val list = c.get().findViewById<RecyclerView>(R.id.worksList)
        // The test waits for the row to be laid out as well, since clicking needs its view holder.
        until { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("a paper plane", Host.follow().text(R.id.worksDes))
    }
}
