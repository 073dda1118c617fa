/*
 * Robolectric tests for avatar making, setting a wallpaper and the messages shown when an image
 * fails to load. Each test starts a screen and takes the activity it opens from Host.follow(),
 * which later steps click on. Results are checked from the screen that opens next, view visibility
 * or the latest toast. done() in the @After closes every test.
 */
package com.ixravo.app

import android.view.View
import android.widget.TextView
import com.ixravo.app.host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ixravo.app.ui.activity.*
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.bean.HeadBean
import org.junit.After

@RunWith(RobolectricTestRunner::class)
class AvatarWallpaperTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After fun close() = done()

    // Pixar at once, unlock 3D and angel, tap to view.
    @Test
    fun makeAvatarStyles() {
        Host.start()
        val host = plain()
        host.signInNewUser()
        MakeAvatarActivity.start(pngFile(host).path)
        val a = Host.follow()
        // vague2 going GONE marks the first style as ready, and the unlock clicks only start after
        // that.
        until { a.findViewById<View>(R.id.vague2).visibility == View.GONE }
        // Each unlock button hides itself once its style is unlocked, so waiting on each id keeps
        // the two unlocks from overlapping.
        for (id in listOf(R.id.unlock3, R.id.unlock4)) {
            a.click(id)
            until { a.findViewById<View>(id).visibility == View.GONE }
        }
        a.click(R.id.avatar3)
        assertTrue(Host.follow() is SeePhotoActivity)
    }

    // Membership for non-members; a member sets the wallpaper.
    @Test
    fun setWallpaperForMembers() {
        Host.start()
        val host = plain()
        host.signInNewUser()
        // The !! throws if the newest work has no image, which fails the test before the screen
        // opens.
        SetWallpaperActivity.start(host.latestWorks()[0].img!!)
        val a = Host.follow()
        val button = a.findViewById<TextView>(R.id.gotoOpenVip)
        assertEquals("立即开通会员", button.text.toString())
        button.performClick()
        assertStarted<OpenVipActivity>()
        // tryTrial makes the signed-in user a member, and its callback result is ignored. The same
        // button, still on the same screen, then changes its label to the wallpaper action.
        AccountManager.tryTrial { _, _ -> }
        assertEquals("设置壁纸", button.text.toString())
        button.performClick()
        // Setting the wallpaper can take longer, so this wait has a larger limit of 20_000.
        until(20_000) { toast() == "设置壁纸成功" }
    }

    // Jobs 7, 13, 14, 15: saving, sharing or setting an image that fails to load says so.
    @Test
    fun imagesThatFailToLoadSaySo() {
        // member() gives a signed-in member, so each button gets past the membership gate and
        // reaches the image download.
        member()
        DrawableResultActivity.start(DrawItemBean(id = 1, img = brokenImage()).toDrawableResultBean())
        Host.follow().click(R.id.shareImg)
        loadingEndsWith("图片下载失败")
        HeadDetailsActivity.start(HeadBean(1, brokenImage(), "512", "512", "pixar", ""))
        Host.follow().click(R.id.downloadHead)
        loadingEndsWith("头像下载失败")
        SeePhotoActivity.start(brokenImage())
        val photo = Host.follow()
        photo.click(R.id.savePhoto)
        loadingEndsWith("图片下载失败")
        photo.click(R.id.sharePhoto)
        until(20_000) { toast() == "图片下载失败" }
        SetWallpaperActivity.start(brokenImage())
        Host.follow().click(R.id.gotoOpenVip)
        loadingEndsWith("文件下载失败")
    }
}
