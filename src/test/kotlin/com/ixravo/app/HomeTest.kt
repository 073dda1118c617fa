package com.ixravo.app

import android.view.View
import com.ixravo.app.host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.ui.activity.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun openHome(): HomeActivity2 = Robolectric.buildActivity(HomeActivity2::class.java).setup().get()

    // Job 2: banner + 10 works + spacer, load more, tap -> details, search button.
    @Test
    fun homeTabPagesAndOpens() {
        Host.start()
        val home = openHome()
        val list = home.findViewById<RecyclerView>(R.id.homeRecyclerView)
        until { count(list) == 12 }
        home.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).autoLoadMore()
        until { count(list) == 22 }
        clickItem(list, 1)
        assertTrue(Host.follow().text(R.id.author).isNotEmpty())
        until { list.findViewById<View>(R.id.searchBg)?.hasOnClickListeners() == true }
        list.click(R.id.searchBg)
        assertTrue(Host.follow() is SearchActivity)
    }

    // Job 2: a failed request shows the cached first page.
    @Test
    fun failedRequestShowsCachedWorks() {
        Host.start()
        val first = openHome()
        until { count(first.findViewById(R.id.homeRecyclerView)) == 12 }
        val base = System.getProperty("networkutil.base")
        System.setProperty("networkutil.base", "http://127.0.0.1:9")
        try {
            val list = openHome().findViewById<RecyclerView>(R.id.homeRecyclerView)
            until { count(list) == 12 }
        } finally {
            System.setProperty("networkutil.base", base)
        }
    }
}
