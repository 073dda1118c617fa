/*
 * Drives the search screen: hot words and their reshuffle, typed queries, result taps and the
 * empty view, out-of-order replies delayed through Rec, and ExampleAdapter's selection on its own.
 * TestKit's polling helpers wait for each asynchronous load.
 */
package com.ixravo.app

import com.ixravo.app.host.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.widget.EditText
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.ui.activity.*
import org.junit.After
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixravo.app.adapter.ExampleAdapter
import com.ixravo.app.bean.DrawItemBean

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @After fun close() = done()

    // Hot list, change batch, search results, tap, no-content view.
    @Test
    fun hotListSearchAndNoContent() {
        Host.start()
        plain().signInNewUser()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val hot = search.findViewById<RecyclerView>(R.id.hotRecyclerView)
        until { count(hot) == 10 }
        // A function, so each poll lays the list out again and reads row 0 as it is now.
        fun first() = item(hot, 0).text(R.id.classItemDes)
        val before = first()
        search.click(R.id.resetWords)
        until { first() != before }

        val results = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        // No button is pressed: typing alone is expected to start the query.
        search.findViewById<EditText>(R.id.searchEdit).setText("lighthouse")
        until { count(results) == 1 }
        val switcher = search.findViewById<ViewSwitcher>(R.id.searchSwitcherView)
        clickItem(results, 0)
        val details = Host.follow()
        assertTrue(details is DrawDetailsActivity2)
        assertEquals("Qing Shan", details.text(R.id.author))

        search.findViewById<EditText>(R.id.searchEdit).setText("zzqqxx")
        // Both checks are needed: the count alone would pass while the old results view still
        // showed.
        until { count(results) == 0 && switcher.currentView == search.findViewById(R.id.notContentView) }
    }

    // The answer to an earlier, slower search does not replace the later one's results.
    @Test
    fun laterSearchKeepsItsResults() {
        Host.start()
        plain().signInNewUser()
        val search = open(SearchActivity::class.java)
        Rec.on()
        // Rec records a call before asking answer, so the bridge request sees itself and is not
        // delayed, while the earlier neon one sleeps 1.5 s.
        Rec.answer = { if (it == "getproducv2" && Rec.calls.none { c -> c.second["search"] == "bridge" }) Thread.sleep(1_500); null }
        val edit = search.findViewById<EditText>(R.id.searchEdit)
        edit.setText("neon")
        // Waiting until neon reaches Rec makes the two searches overlap.
        Rec.waitFor("getproducv2")
        edit.setText("bridge")
        val results = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        until { count(results) == 1 }
        // 2.5 s outlasts that delay, so neon's late answer lands inside the window.
        assertFalse(Host.waitUntil(2_500) { count(results) != 1 })
    }

    // The hot-words adapter keeps the tapped row highlighted while another row is bound.
    @Test
    fun hotWordsKeepTheTappedRowHighlighted() {
        val a = plain()
        val list = RecyclerView(a).apply {
            layoutManager = LinearLayoutManager(a)
            adapter = ExampleAdapter().apply { setData(List(6) { DrawItemBean(id = it, name = "n$it") }) }
        }
        a.setContentView(list)
        clickItem(list, 0)
        // Rebinding another row must not clear the selection on row 0.
        list.adapter!!.notifyItemChanged(3)
        assertTrue(item(list, 0).isSelected)
    }
}
