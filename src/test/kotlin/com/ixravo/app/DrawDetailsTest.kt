/*
 * Robolectric tests for the single-work details screen and the paged one. They cover the sign-in
 * and membership gates, prompt text blurred by a MaskFilterSpan, unlocking a prompt with points,
 * and downloads. The paged screen is built from an Intent that carries the works as Moshi JSON and
 * a start index. Its pages are ViewPager2 fragments tagged "f" plus the position, so tests look a
 * page up by that tag and wait for its view before clicking in it.
 */
package com.ixravo.app

import android.view.View
import android.widget.TextView
import com.ixravo.app.host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.Manifest
import android.content.Intent
import android.text.Spanned
import android.text.style.MaskFilterSpan
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.dialog.RechargeCoinDialog
import com.ixravo.app.ui.activity.*
import com.norritra.sign.AccountManager
import com.telnolin.myutils.moshi.toJsonWithMoshiFromType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.viewpager2.widget.ViewPager2
import org.junit.After

@RunWith(RobolectricTestRunner::class)
class DrawDetailsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is true only when the text is Spanned and carries at least one MaskFilterSpan. Plain
     * String text counts as not blurred.
     */
    private fun blurred(v: TextView) = (v.text as? Spanned)?.getSpans(0, v.text.length, MaskFilterSpan::class.java)?.isNotEmpty() == true
    /**
     * Clicks inside the dialog shown most recently, so it must be called after the click that
     * opens that dialog.
     */
    private fun clickDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    /**
     * The works go in under list_data_k, serialized as a List of DrawItemBean. index_k gives the
     * page to show first.
     */
    private fun pager(works: List<DrawItemBean>, index: Int) = Intent(app, DrawDetailsActivity::class.java)
        .putExtra("list_data_k", works.toJsonWithMoshiFromType(List::class.java, arrayOf(DrawItemBean::class.java)))
        .putExtra("index_k", index)

    @After fun close() = done()

    // Sign-in gate, report check, trial unblurs, member download and draw.
    @Test
    fun detailsGatesTrialAndDownload() {
        Host.start()
        AccountManager.logout() // SPUtil outlives a test
        val host = plain()
        val work = host.latestWorks()[0]
        DrawDetailsActivity2.start(work)
        val d = Host.follow()
        // Author and style come straight from the work passed in, while the prompt is blurred for
        // a user who is not signed in.
        assertEquals(work.name, d.text(R.id.author))
        assertEquals(work.style, d.text(R.id.imgStyle))
        assertTrue(blurred(d.findViewById(R.id.worksDes)))
        // With no user signed in, drawing the same prompt first sends the user to sign in.
        d.click(R.id.drawImg)
        assertStarted<LoginActivity>()
        d.click(R.id.report)
        clickDialog(R.id.sureReport)
        // Confirming a report with nothing typed is refused with a toast.
        assertEquals("请输入举报内容", toast())

        host.signInNewUser()
        d.click(R.id.drawImg)
        // For a signed-in user the same button opens a dialog, and confirming it removes the blur,
        // as checked next.
        clickDialog(R.id.myAlertOk)
        assertFalse(blurred(d.findViewById(R.id.worksDes)))
        d.click(R.id.downloadImg)
        // The storage permission is granted before the save dialog is confirmed, so the save goes
        // ahead.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        clickDialog(R.id.myAlertOk)
        until(20_000) { toast() == "保存成功" }
        d.click(R.id.drawImg)
        // Now that the user is a member, the button opens the drawing screen with no dialog.
        assertStarted<AiDrawActivity>()
    }

    // Unlock refused without points (recharge), done with points; wallpaper; VIP gate.
    @Test
    fun pagerUnlockWithCoins() {
        Host.start()
        val host = plain()
        val uid = host.signInNewUser()
        val works = host.latestWorks()
        val a = Robolectric.buildActivity(DrawDetailsActivity::class.java, pager(works, 2)).setup().get()
        var page: View? = null
        // The page is assigned inside the condition so that it is kept once found. "f2" is the
        // page at index 2, the one pager(works, 2) opens on.
        until { page = a.supportFragmentManager.findFragmentByTag("f2")?.view; page != null }
        val p = page!!

        Host.backend.setPoints(uid, 0)
        p.click(R.id.drawImg)
        until { toast()?.startsWith("Not enough points") == true }
        // single() fails unless exactly one showing RechargeCoinDialog came up from the refused
        // unlock.
        ShadowDialog.getShownDialogs().single { it is RechargeCoinDialog && it.isShowing }.dismiss()

        // With 10 points the unlock goes through, and the page then shows the work's full entry
        // text.
        Host.backend.setPoints(uid, 10)
        p.click(R.id.drawImg)
        until { toast() == "解锁提示词成功" }
        assertEquals(works[2].entry, p.text(R.id.worksDes))

        p.click(R.id.settingWallpaper)
        assertStarted<SetWallpaperActivity>()
        // shareImg sits on the activity, not on the page, and for a non-member it leads to
        // membership.
        a.click(R.id.shareImg)
        assertStarted<OpenVipActivity>()
    }

    // A work with no entry shows its describe text, blurred whole for non-members.
    @Test
    fun describeOnlyPromptIsBlurredWhole() {
        Host.start()
        AccountManager.logout()
        plain()
        DrawDetailsActivity2.start(DrawItemBean(id = 1, describe = "a castle in the clouds"))
        val t = Host.follow().findViewById<TextView>(R.id.worksDes).text as Spanned
        // With single() there is exactly one mask span, and it has to end at the text's end. Its
        // start is not checked.
        assertEquals(t.length, t.getSpanEnd(t.getSpans(0, t.length, MaskFilterSpan::class.java).single()))
    }

    // Jobs 4 and 5: a failed image load says so; a recreated pager downloads the page shown.
    @Test
    fun failedLoadsAndRecreatedPager() {
        val host = member()
        val works = host.latestWorks().take(2).toMutableList()
        // copy swaps only the second work's image, so the first page still downloads normally.
        works[1] = works[1].copy(img = brokenImage())
        DrawDetailsActivity2.start(works[1])
        Host.follow().click(R.id.downloadImg)
        loadingEndsWith("图片下载失败")

        // recreate() replaces the activity, and c.get() then returns the new instance. That is why
        // every later step goes through c.get() instead of keeping the old activity.
        val c = keep(Robolectric.buildActivity(DrawDetailsActivity::class.java, pager(works, 0)).setup()).recreate()
        until { c.get().supportFragmentManager.findFragmentByTag("f0")?.view != null }
        c.get().click(R.id.downloadImg)
        loadingEndsWith("保存成功")
        // Passing false jumps without smooth scrolling, so the page 1 fragment is created
        // directly.
        c.get().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        until { c.get().supportFragmentManager.findFragmentByTag("f1")?.view != null }
        c.get().click(R.id.downloadImg)
        loadingEndsWith("图片下载失败")
    }
}
