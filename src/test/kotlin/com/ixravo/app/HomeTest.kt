/*
 * Robolectric tests for the home list, a cached first page, and requests that finish after their
 * screen's view is gone. The row counts used here are 12 for the first page and 22 after one more
 * load. The cache test sets the networkutil.base property, which NetworkUtil.target puts in place
 * of the scheme, host and port of every request, so all of them go to port 9 on the local machine.
 * The last test slows one backend call through Rec.answer so that replies arrive after the
 * fragment's view has been destroyed.
 */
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
import androidx.arch.core.internal.SafeIterableMap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.ixravo.app.model.HomeViewModel
import com.ixravo.app.ui.fragment.*
import org.junit.After

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After fun close() = done()

    private fun openHome(): HomeActivity2 = Robolectric.buildActivity(HomeActivity2::class.java).setup().get()

    // Banner + 10 works + spacer, load more, tap -> details, search button.
    @Test
    fun homeTabPagesAndOpens() {
        Host.start()
        val home = openHome()
        val list = home.findViewById<RecyclerView>(R.id.homeRecyclerView)
        until { count(list) == 12 }
        // Rebinding the banner row keeps one banner observer.
        repeat(3) { list.adapter!!.notifyItemChanged(0); item(list, 0) }
        val banner = ViewModelProvider(home)[HomeViewModel::class.java].homeBanner.getLiveData()
        // Reads LiveData's private mObservers field by reflection. A size of 1 after three rebinds
        // shows that binding again does not add observers.
        assertEquals(1, LiveData::class.java.getDeclaredField("mObservers").run { isAccessible = true; get(banner) as SafeIterableMap<*, *> }.size())
        home.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).autoLoadMore()
        // One load more adds a page of 10 rows, 12 to 22.
        until { count(list) == 22 }
        clickItem(list, 1)
        assertTrue(Host.follow().text(R.id.author).isNotEmpty())
        // The search button gets its click listener only after binding, so the test waits for it.
        until { list.findViewById<View>(R.id.searchBg)?.hasOnClickListeners() == true }
        list.click(R.id.searchBg)
        assertTrue(Host.follow() is SearchActivity)
    }

    // A failed request shows the cached first page.
    @Test
    fun failedRequestShowsCachedWorks() {
        Host.start()
        val first = openHome()
        // The first home loads while the network works, so a first page is there to be cached.
        until { count(first.findViewById(R.id.homeRecyclerView)) == 12 }
        val base = System.getProperty("networkutil.base")
        // The old value is kept in base and set back in the finally block, so later tests reach
        // the normal backend again.
        System.setProperty("networkutil.base", "http://127.0.0.1:9")
        try {
            val home = openHome()
            val list = home.findViewById<RecyclerView>(R.id.homeRecyclerView)
            // Every request now fails, so these 12 rows can only come from the cached first page.
            until { count(list) == 12 }
            // a failed later page adds no cached first page
            home.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).autoLoadMore()
            // waitUntil returns false when the count never changes within 2_000, meaning the
            // failed page added nothing.
            assertFalse(Host.waitUntil(2_000) { count(list) != 12 })
        } finally {
            System.setProperty("networkutil.base", base)
        }
    }

    // Jobs 2 and 9: a request that ends after its screen's view is gone changes nothing there.
    @Test
    fun requestsEndingAfterTheViewIsGone() {
        Host.start()
        val a = plain()
        a.signInNewUser()
        Rec.on()
        // Each getproducv2 call is held for 800 before it answers, less than the 1_500 that
        // leave() waits.
        Rec.answer = { if (it == "getproducv2") Thread.sleep(800); null }
        // Counts the recorded calls by name; the first item of each pair is the call name.
        fun works() = Rec.calls.count { it.first == "getproducv2" }
        fun show(f: Fragment) = a.supportFragmentManager.beginTransaction().replace(android.R.id.content, f).commitNow()
        fun leave() = a.supportFragmentManager.run {
            // A fragment replaced with addToBackStack keeps its instance but loses its view, so
            // the late reply meets a fragment with no view.
            beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            executePendingTransactions()
            // The condition never holds, so this call just spends 1_500 while the delayed replies
            // land.
            Host.waitUntil(1_500) { false }
        }
        // uncaught gathers what is thrown while the block runs, and the test expects nothing at
        // all.
        assertEquals(listOf<Throwable>(), uncaught {
            for (f in listOf(HomeFragment(), HomeClassFragment.newInstance(-1))) {
                val n = works()
                show(f)
                // autoRefresh returns false when it cannot start yet, so it is tried again until
                // it starts.
                until { f.requireView().findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).autoRefresh() }
                until { works() >= n + 2 } // the first page and the refresh
                leave()
            }
            show(MyFragment())
            leave()
        })
    }
}
