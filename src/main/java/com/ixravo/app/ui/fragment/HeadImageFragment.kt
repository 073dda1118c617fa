/*
 * Shows the signed-in user's head images in a two-column grid, with pull-to-refresh and paged
 * load-more through a SmartRefreshLayout. The WorksViewModel is scoped to the activity, so its
 * worksManager (selection mode, selected items and the delete callback) is shared with anything
 * else in that activity. Calling myHead(true) replaces the adapter's list, and calling myHead()
 * appends the next page to it. A login change, every resume after the first, and a pull-to-refresh
 * all start again from the first page. A deletion goes through deleteHead and then removes the
 * same items from the adapter.
 */
package com.ixravo.app.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.adapter.HeadAdapter
import com.ixravo.app.model.WorksViewModel
import com.ixravo.app.ui.activity.HeadDetailsActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class HeadImageFragment : Fragment(R.layout.fragment_head_image) {

    /**
     * The ViewModel comes from requireActivity() rather than this fragment, so other users of the
     * activity see the same selection state.
     */
    private val worksViewModel by lazy { ViewModelProvider(requireActivity()).get(WorksViewModel::class.java) }
    private val adapter by lazy { HeadAdapter() }
    /**
     * The dialog is built lazily on first use, because requireContext() needs the fragment to be
     * attached.
     */
    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog()
            .create(requireContext())
    }

    /**
     * This flag skips the reload on the first onResume, leaving that first load to the
     * userInfoData observer registered in onViewCreated.
     */
    private var isFirst = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bar is hidden unconditionally, and nothing in this fragment shows it again.
        requireView().findViewById<LinearLayoutCompat>(R.id.isRunMake).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.worksList).layoutManager =
            GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.worksList).adapter = adapter

        initListener()

        // The adapter switches selection mode from the shared flag, and a null value counts as
        // off.
        worksViewModel.worksManager.selectorEnabled.observe(viewLifecycleOwner) {
            adapter.setState(it ?: false)
        }

        //设置数据适配器的选择事件
        adapter.itemSelectorAction = { item, isSelector ->
            if (isSelector) {
                // This keeps worksManager's shared selection in step with what the adapter reports
                // as selected or deselected.
                worksViewModel.worksManager.addItem(item)
            } else {
                worksViewModel.worksManager.removeItem(item)
            }
        }

        // A null user clears the list, and any non-null user info triggers a fresh first-page load
        // with the loading dialog shown.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            if (it == null) {
                adapter.setData(listOf())
            } else {
                lifecycleScope.launch {
                    loadingDialog.show()
                    val data = worksViewModel.myHead(true)
                    if (data.isSuccess()) {
                        adapter.setData(data.date ?: listOf())
                        // Clearing the no-more-data flag lets load-more fetch further pages again
                        // after the list was replaced.
                        view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                    } else {
                        toast(data.msg)
                    }
                    loadingDialog.dismiss()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!isFirst) {
            lifecycleScope.launch {
                // Passing true reloads from the start; onRefresh uses the same call, while
                // load-more calls myHead() without it. Paging starts over, so the footer may load
                // again.
                val data = worksViewModel.myHead(true)
                if (data.isSuccess()) {
                    adapter.setData(data.date ?: listOf())
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                }
            }
        }
        isFirst = false

        // The callback is reassigned on every resume, so it captures this fragment's adapter and
        // lifecycleScope. Because the field lives on the shared worksManager, the fragment that
        // resumed most recently handles deletions.
        worksViewModel.worksManager.headDeleteAction = {
            lifecycleScope.launch {
                loadingDialog.show()
                // Only the ids go to the server. On success the same item objects are removed from
                // the adapter instead of reloading the page.
                val deleteIdList = it.map { it.id }
                val data = worksViewModel.deleteHead(deleteIdList)
                if (data.isSuccess()) {
                    adapter.removeData(it)
                } else {
                    toast(data.msg)
                }
                loadingDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).run {
            setOnRefreshListener {
                lifecycleScope.launch {
                    val data = worksViewModel.myHead(true)
                    if (data.isSuccess()) {
                        // The pull animation is ended on both outcomes, with the flag telling the
                        // layout whether the refresh succeeded.
                        findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh(
                            true
                        )
                        adapter.setData(data.date ?: listOf())
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishRefresh(
                            false
                        )
                        toast(data.msg)
                    }
                    loadingDialog.dismiss()
                }
            }
            setOnLoadMoreListener {
                lifecycleScope.launch {
                    val data = worksViewModel.myHead()
                    if (data.isSuccess()) {
                        findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishLoadMore(
                            true
                        )
                        // An empty or null page marks the end of the list so the footer stops
                        // loading, yet the load itself still finishes as successful.
                        if (data.date.isNullOrEmpty()) {
                            findViewById<SmartRefreshLayout>(R.id.smartRefresh).setNoMoreData(
                                true
                            )
                        }
                        // The new page is appended to the existing list rather than replacing it
                        // as the refresh path does.
                        adapter.addData(data.date ?: listOf())
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.smartRefresh).finishLoadMore(
                            false
                        )
                        toast(data.msg)
                    }
                }
            }
        }

        //添加事件
        adapter.onAddAction = {
            toast("做头像")
        }

        //item事件
        adapter.itemOnClickAction = {
            HeadDetailsActivity.start(it)
        }
    }
}
