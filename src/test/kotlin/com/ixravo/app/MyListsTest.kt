/*
 * Robolectric tests for the user's lists: their own works, unlocked works and avatars. They cover
 * paging, refresh, following the signed-in user, and deleting by selection. show() adds a fragment
 * at once and returns its worksList. The selection and delete calls go through the WorksViewModel
 * of the activity.
 */
package com.ixravo.app

import android.view.View
import com.ixravo.app.host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.bean.*
import com.ixravo.app.model.*
import com.ixravo.app.ui.activity.*
import com.ixravo.app.ui.fragment.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.utils.imageToBase64Str
import org.junit.After
import org.robolectric.Robolectric
import com.norritra.sign.AccountManager

@RunWith(RobolectricTestRunner::class)
class MyListsTest {
    @After fun close() = done()

    /**
     * commitNow runs the transaction right away, so the fragment's view exists when this returns.
     */
    private fun AppCompatActivity.show(f: Fragment): RecyclerView {
        supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f.requireView().findViewById(R.id.worksList)
    }

    /**
     * Reads the layout's private mFooterNoMoreData flag by reflection.
     */
    private fun noMoreData(r: SmartRefreshLayout) =
        SmartRefreshLayout::class.java.getDeclaredField("mFooterNoMoreData").run { isAccessible = true; getBoolean(r) }

    /**
     * ViewModelProvider(this) returns the same activity-scoped instance on each call.
     */
    private fun AppCompatActivity.manager() = ViewModelProvider(this)[WorksViewModel::class.java].worksManager

    private fun selectAndDelete(a: AppCompatActivity, list: RecyclerView) {
        // Selection must be switched on first, or clicking selectView selects nothing.
        a.manager().selectorEnabled.value = true
        item(list, 0).click(R.id.selectView)
        a.manager().delete()
    }

    // A drawn work shows; select and delete.
    @Test
    fun myWorksSelectAndDelete() {
        Host.start()
        val a = plain()
        a.signInNewUser()
        val draw = ViewModelProvider(a)[AiDrawViewModel::class.java]
        val task = a.run { draw.drawing("a red fox", "anime", DrawSizeEnum.square512s) }.date!!.taskId
        // Waits until the task reports status 1 before the list is opened.
        until(15_000) { a.run { draw.getDrawing(task) }.date?.status == 1 }
        val list = a.show(MyWorksFragment())
        // One drawn work gives 2 rows here, so 1 row is left after the delete.
        until(20_000) { count(list) == 2 }
        selectAndDelete(a, list)
        until { count(list) == 1 }
    }

    // Signing in as another user shows that user's works only.
    @Test
    fun myWorksFollowTheSignedInUser() {
        Host.start()
        val a = plain()
        a.signInNewUser()
        draw(a, "a green frog")
        val list = a.show(MyWorksFragment())
        until { count(list) == 2 }
        // Signing in again switches to a new user, and the list drops to the single row of an
        // empty list.
        a.signInNewUser()
        until { count(list) == 1 }
    }

    // Unlocked works: pages of 20, load more, refresh, tap.
    @Test
    fun unlockedWorksPaging() {
        Host.start()
        val a = plain()
        Host.backend.setPoints(a.signInNewUser(), 1000)
        val unlock = WorksUnlockViewModel()
        // 1000 points pay for all 21 unlocks.
        for (id in 1..21) a.run { unlock.unlockWorks(id) }
        val f = UnlockFragment()
        val list = a.show(f)
        // A first page of 20 works gives 21 rows, so load more brings in the 21st work for 22.
        until { count(list) == 21 }
        a.run { AccountManager.refreshInfo() } // the user info comes again: still the first page
        until { !dialog().isShowing }
        val refresh = f.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        refresh.autoLoadMore()
        until { count(list) == 22 }
        // A refresh goes back to the first page, so the count falls back to 21.
        until { refresh.autoRefresh() }
        until { count(list) == 21 }
        clickItem(list, 0)
        assertTrue(Host.follow() is DrawDetailsActivity2)
    }

    // Avatars: delete, tap -> HeadDetailsActivity (save needs membership).
    @Test
    fun avatarsDeleteAndDetails() {
        Host.start()
        val c = keep(Robolectric.buildActivity(AppCompatActivity::class.java).setup())
        val a = c.get()
        a.signInNewUser()
        val img = imageToBase64Str(pngFile(a).path)
        // Two generated avatars give 3 rows.
        repeat(2) { a.run { MakeAvatarViewModel().avatarGenera(img, AvatarType.pixar) } }
        val f = HeadImageFragment()
        val list = a.show(f)
        until { count(list) == 3 }
        // after the end of the list, coming back reloads the first page and lets the footer load again
        val refresh = f.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        until { refresh.autoLoadMore() }
        // The footer reaches no-more-data once loading past the end of the list.
        until { noMoreData(refresh) }
        c.pause().resume()
        until { !noMoreData(refresh) }
        selectAndDelete(a, list)
        until { count(list) == 2 }
        clickItem(list, 0)
        // Saving the avatar as a non-member leads to membership.
        Host.follow().click(R.id.downloadHead)
        assertStarted<OpenVipActivity>()
    }
}
