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

@RunWith(RobolectricTestRunner::class)
class MyListsTest {
    @After fun close() = done()

    private fun AppCompatActivity.show(f: Fragment): RecyclerView {
        supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return f.requireView().findViewById(R.id.worksList)
    }

    private fun AppCompatActivity.manager() = ViewModelProvider(this)[WorksViewModel::class.java].worksManager

    private fun selectAndDelete(a: AppCompatActivity, list: RecyclerView) {
        a.manager().selectorEnabled.value = true
        item(list, 0).click(R.id.selectView)
        a.manager().delete()
    }

    // Job 13: a drawn work shows; select and delete.
    @Test
    fun myWorksSelectAndDelete() {
        Host.start()
        val a = plain()
        a.signInNewUser()
        val draw = ViewModelProvider(a)[AiDrawViewModel::class.java]
        val task = a.run { draw.drawing("a red fox", "anime", DrawSizeEnum.square512s) }.date!!.taskId
        until(15_000) { a.run { draw.getDrawing(task) }.date?.status == 1 }
        val list = a.show(MyWorksFragment())
        until(20_000) { count(list) == 2 }
        selectAndDelete(a, list)
        until { count(list) == 1 }
    }

    // Job 13: unlocked works: pages of 20, load more, refresh, tap.
    @Test
    fun unlockedWorksPaging() {
        Host.start()
        val a = plain()
        Host.backend.setPoints(a.signInNewUser(), 1000)
        val unlock = WorksUnlockViewModel()
        for (id in 1..21) a.run { unlock.unlockWorks(id) }
        val f = UnlockFragment()
        val list = a.show(f)
        until { count(list) == 21 }
        val refresh = f.requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        refresh.autoLoadMore()
        until { count(list) == 22 }
        until { refresh.autoRefresh() }
        until { count(list) == 21 }
        clickItem(list, 0)
        assertTrue(Host.follow() is DrawDetailsActivity2)
    }

    // Job 13: avatars: delete, tap -> HeadDetailsActivity (save needs membership).
    @Test
    fun avatarsDeleteAndDetails() {
        Host.start()
        val a = plain()
        a.signInNewUser()
        val img = imageToBase64Str(pngFile(a).path)
        repeat(2) { a.run { MakeAvatarViewModel().avatarGenera(img, AvatarType.pixar) } }
        val list = a.show(HeadImageFragment())
        until { count(list) == 3 }
        selectAndDelete(a, list)
        until { count(list) == 2 }
        clickItem(list, 0)
        Host.follow().click(R.id.downloadHead)
        assertStarted<OpenVipActivity>()
    }
}
