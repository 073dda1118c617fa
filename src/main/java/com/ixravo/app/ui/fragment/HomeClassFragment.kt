/*
 * Shows one category's items in a two-column staggered grid with pull-to-refresh and load-more.
 * The category id comes from the fragment arguments and drives every call to the activity-scoped
 * HomeViewModel. Refresh and load-more results reach the screen through the classItem LiveData
 * that initView observes, not through the calls' return values. Tapping an item opens
 * DrawDetailsActivity with the whole list and the tapped position.
 */
package com.ixravo.app.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dylanc.longan.arguments
import com.dylanc.longan.withArguments
import com.ixravo.app.R
import com.ixravo.app.adapter.ClassItemAdapter
import com.ixravo.app.model.HomeViewModel
import com.ixravo.app.ui.activity.DrawDetailsActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.launch

class HomeClassFragment : Fragment(R.layout.fragment_home_class) {
    companion object {
        private const val C_ID_KEY = "key"

        /**
         * The id is stored in the arguments, so it survives fragment re-creation; c_id reads it
         * back and falls back to 0 when it is absent.
         */
        fun newInstance(c_id: Int) =
            HomeClassFragment().withArguments(C_ID_KEY to c_id)
    }

    private val c_id by arguments(C_ID_KEY, 0)
    internal val viewModel by lazy {
        // Scoping to the activity lets sibling fragments share one HomeViewModel, whose classItem
        // entries are separated by key.
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }
    private val adapter by lazy {
        ClassItemAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //刷新所有数据
        lifecycleScope.launch {
            viewModel.refreshClassItem(c_id)
        }
        view.findViewById<RecyclerView>(R.id.classItemRecyclerView).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        view.findViewById<RecyclerView>(R.id.classItemRecyclerView).itemAnimator = null
        view.findViewById<RecyclerView>(R.id.classItemRecyclerView).adapter = adapter
        initView()
        initListener()
    }

    private fun initListener() {
        adapter.itemOnClickAction = { list, position ->
            DrawDetailsActivity.start(
                list,
                position
            )
        }
        // The non-null assertion holds only because initListener runs from onViewCreated; calling
        // it earlier would throw.
        view!!.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).setOnRefreshListener {
            lifecycleScope.launch {
                viewModel.refreshClassItem(c_id).let {
                    // The view may be gone by the time the suspend call returns, since
                    // lifecycleScope outlives the view, so it is re-read with safe calls.
                    view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)?.finishRefresh(it.isSuccess())
                    // A refresh starts the list over, so it clears any no-more-data flag that
                    // load-more has set.
                    view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)?.resetNoMoreData()
                }
            }

        }
        view!!.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh).setOnLoadMoreListener {
            lifecycleScope.launch {
                viewModel.loadMoreClassItem(c_id).let {
                    view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)?.finishLoadMore(it.isSuccess())
                    // A successful empty or missing page list means the end was reached, so
                    // further load-more is switched off until a refresh resets it.
                    if (it.isSuccess() && it.data?.list.isNullOrEmpty()) {
                        view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)?.setNoMoreData(true)
                    }
                }
            }
        }
    }

    private fun initView() {
        // The entry is keyed by the id as a string, so each category fragment observes only its
        // own data.
        val liveData = viewModel.classItem.getLiveData(c_id.toString())
        liveData.observe(viewLifecycleOwner) {
            // A null value is ignored and keeps the current items, while a value with a null list
            // clears the grid.
            it ?: return@observe
            adapter.setData(it.list ?: emptyList())
        }
    }

}
