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

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    // Job 3: hot list, change batch, search results, tap, no-content view.
    @Test
    fun hotListSearchAndNoContent() {
        Host.start()
        plain().signInNewUser()
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val hot = search.findViewById<RecyclerView>(R.id.hotRecyclerView)
        until { count(hot) == 10 }
        fun first() = item(hot, 0).text(R.id.classItemDes)
        val before = first()
        search.click(R.id.resetWords)
        until { first() != before }

        val results = search.findViewById<RecyclerView>(R.id.searchRecyclerView)
        search.findViewById<EditText>(R.id.searchEdit).setText("lighthouse")
        until { count(results) == 1 }
        val switcher = search.findViewById<ViewSwitcher>(R.id.searchSwitcherView)
        clickItem(results, 0)
        val details = Host.follow()
        assertTrue(details is DrawDetailsActivity2)
        assertEquals("Qing Shan", details.text(R.id.author))

        search.findViewById<EditText>(R.id.searchEdit).setText("zzqqxx")
        until { count(results) == 0 && switcher.currentView == search.findViewById(R.id.notContentView) }
    }
}
