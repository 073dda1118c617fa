/*
 * Shows a search screen with two two-column grids: one filled from HomeViewModel's class item data
 * under key "0", the other from SearchViewModel results for the typed text. Each text change flips
 * searchViewSwitcher between its no-search view and the results. A search result that is null or
 * empty flips searchSwitcherView to notContentView. Tapping an item in either grid opens
 * DrawDetailsActivity.
 */
package com.ixravo.app.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.ixravo.app.R
import com.ixravo.app.adapter.HomeNewAdapter
import com.ixravo.app.model.HomeViewModel
import com.ixravo.app.model.SearchViewModel
import com.gyf.immersionbar.ImmersionBar
import com.telnolin.myutils.show.toast
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity(R.layout.activity_search) {
    private val adapter: HomeNewAdapter by lazy { HomeNewAdapter() }
    internal val searchResultAdapter: HomeNewAdapter by lazy { HomeNewAdapter() }
    internal val viewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }
    internal val searchViewModel: SearchViewModel by lazy { ViewModelProvider(this).get(SearchViewModel::class.java) }
    /**
     * Set after one retry for an empty list and cleared by a non-empty one, so consecutive empty
     * answers trigger at most one extra refresh.
     */
    private var reset = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(false).init()
        hotRecyclerView.apply {
            layoutManager = GridLayoutManager(this@SearchActivity, 2)
            adapter = this@SearchActivity.adapter
        }
        lifecycleScope.launch {
            viewModel.refreshClassItem(0)
        }
        // A null value is ignored and leaves the grid's current items unchanged.
        viewModel.classItem.getLiveData("0").observe(this) {
            if (it == null) {
                return@observe
            }
            adapter.setData(it.list ?: listOf())
            // Retry the refresh once when the hot list comes back empty
            if (it.list.isNullOrEmpty()) {
                if (!reset) {
                    reset = true
                    lifecycleScope.launch {
                        viewModel.refreshClassItem(0)
                    }
                }
            } else reset = false
        }
        initListener()
        searchRecyclerView.apply {
            layoutManager = GridLayoutManager(this@SearchActivity, 2)
            adapter = searchResultAdapter
        }
    }

    private fun initListener() {
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()
                // showNext runs only when the shown view disagrees with the text. Typing "a" while
                // notSearchView shows gives false xor true = true, so the switcher advances.
                // Clearing the text while notSearchView shows gives true xor true = false, so
                // nothing changes.
                if (text.isNullOrEmpty().xor(searchViewSwitcher.currentView == notSearchView))
                    searchViewSwitcher.showNext()
                // Empty text starts no search, so the results grid keeps the items from the last
                // search.
                if (text.isNullOrEmpty()) return
                lifecycleScope.launch {
                    val searchList = searchViewModel.searchList(text)
                    // An answer for text that has since been edited is dropped, so a slower earlier
                    // search cannot replace the results of the current one.
                    if (searchEdit.text.toString() != text) return@launch
                    if (searchList.isSuccess()) {
                        searchResultAdapter.setData(searchList.date ?: listOf())
                    } else {
                        // On failure, whatever list came back (or an empty one) is still shown,
                        // and a toast is raised as well.
                        searchResultAdapter.setData(searchList.date ?: listOf())
                        toast("网络故障")
                    }
                    val noContent = searchList.date.isNullOrEmpty()
                val noContentView = searchSwitcherView.currentView == notContentView
                // Uses the same xor rule, so notContentView is showing exactly when the returned
                // list is null or empty.
                if (noContentView.xor(noContent)) {
                    searchSwitcherView.showNext()}
                }
            }
        })
        goBack.setOnClickListener { finish() }
        resetWords.setOnClickListener {
            lifecycleScope.launch {
                // The result of changeBatchClassItem is not read here.
                viewModel.changeBatchClassItem(0)
            }
        }

        // Both grids pass the clicked adapter's list and position to DrawDetailsActivity.start.
        adapter.itemOnClickAction = { list, position ->
            DrawDetailsActivity.start(list, position)
        }
        searchResultAdapter.itemOnClickAction = { list, position ->
            DrawDetailsActivity.start(list, position)
        }
    }
}
