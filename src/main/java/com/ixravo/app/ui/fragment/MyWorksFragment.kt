/*
 * Shows the user's drawings in a two-column grid backed by the activity-scoped WorksViewModel.
 * Loads that call myWorks(true) replace the grid, and pull-up calls myWorks() and appends. The
 * first-page load runs when the signed-in user changes, when a draw completes, on manual refresh
 * and on every resume after the first. Selection toggles flow into worksManager, which calls back
 * through the deleteAction set here. A ViewSwitcher banner tracks AiDrawFragment.runDrawLiveData,
 * showing isRunMake while drawing and isComMake once a completion reload succeeds.
 */
package com.ixravo.app.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ViewSwitcher
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.adapter.MyWorksAdapter
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.bean.DrawState
import com.ixravo.app.model.WorksViewModel
import com.ixravo.app.ui.activity.AiDrawActivity
import com.ixravo.app.ui.activity.DrawDetailsActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class MyWorksFragment : Fragment(R.layout.fragment_my_works) {
    /**
     * Scoped to the activity, so its worksManager selection state is shared with anything else
     * using the same activity's WorksViewModel.
     */
    private val worksViewModel by lazy {
        ViewModelProvider(requireActivity())[WorksViewModel::class.java]
    }
    private val adapter by lazy {
        MyWorksAdapter()
    }
    /**
     * Built on first use and reused for the account load and for deletion, each of which shows it
     * before and dismisses it after its request.
     */
    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }
    /**
     * Lets the first onResume skip its reload, since the user observer in onViewCreated already
     * loads the grid; every later resume reloads.
     */
    private var isFirst = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The running banner starts hidden and appears only through the draw-state observer below.
        requireView().findViewById<LinearLayoutCompat>(R.id.isRunMake).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.worksList).layoutManager =
            GridLayoutManager(requireContext(), 2)
        initListener()
        // A null selector state is treated as off.
        worksViewModel.worksManager.selectorEnabled.observe(viewLifecycleOwner) {
            adapter.setState(it ?: false)
        }
        // Each check or uncheck is mirrored into worksManager, which holds the set that
        // deleteAction later receives.
        adapter.itemSelectorAction = { item, isSelect ->
            if (isSelect) {
                worksViewModel.worksManager.addItem(item)
            } else {
                worksViewModel.worksManager.removeItem(item)
            }
        }
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            // Signed out: the grid is emptied. The adapter is attached here because the signed-in
            // branch attaches it only after its load finishes.
            if (it == null) {
                requireView().findViewById<RecyclerView>(R.id.worksList).adapter = adapter
                adapter.setData(listOf())
            } else {
                lifecycleScope.launch {
                    loadingDialog.show()
                    val result = worksViewModel.myWorks(true)
                    if (result.isSuccess()) {
                        // Each non-null user emission reloads the first page and replaces the grid,
                        // so no items of an earlier account stay.
                        adapter.setData(result.date ?: listOf())
                        view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                    } else {
                        toast(this@MyWorksFragment, result.msg)
                    }
                    // Attached even when the load fails, so the grid then shows whatever the
                    // adapter already holds.
                    view?.findViewById<RecyclerView>(R.id.worksList)?.adapter = adapter
                    loadingDialog.dismiss()
                }
            }

        }
        AiDrawFragment.runDrawLiveData.observe(viewLifecycleOwner) {
            when (it) {
                DrawState.DrawRun -> {
                    requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher).visibility =
                        View.VISIBLE
                    // A ViewSwitcher holds at most two children, so showNext from the other child
                    // lands on isRunMake. The check keeps repeated DrawRun emissions from flipping
                    // it back.
                    if (requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher).currentView != requireView().findViewById<LinearLayoutCompat>(
                            R.id.isRunMake
                        )
                    ) {
                        requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher)
                            .showNext()
                    }
                }

                DrawState.DrawCompleteNotice -> {
                    requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher).visibility =
                        View.VISIBLE
                    lifecycleScope.launch {
                        // This plays the header animation without firing the refresh listener, so
                        // the list is fetched only once, by the call below. finishRefresh then
                        // ends the animation.
                        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefreshAnimationOnly()
                        val result = worksViewModel.myWorks(true)
                        if (result.isSuccess()) {
                            view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(
                                true
                            )
                            adapter.setData(result.date ?: listOf())
                            // Switches to the completed banner only after a successful reload. On
                            // failure the banner stays as it was.
                            if (view?.findViewById<ViewSwitcher>(R.id.makeStateSwitcher)?.currentView != view?.findViewById<LinearLayoutCompat>(
                                    R.id.isComMake
                                )
                            ) {
                                view?.findViewById<ViewSwitcher>(R.id.makeStateSwitcher)
                                    ?.showNext()
                            }
                        } else {
                            view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(
                                false
                            )
                        }
                    }

                }

                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The banner shows only while a draw runs or a completion notice is pending.
        requireView().findViewById<ViewSwitcher>(R.id.makeStateSwitcher).visibility =
            if (AiDrawFragment.runDrawLiveData.value == DrawState.DrawRun || AiDrawFragment.runDrawLiveData.value == DrawState.DrawCompleteNotice) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // The visibility above is read before this reset. So after a finished draw the banner
        // stays visible for this resume, the observer receives EmptyState and does nothing, and
        // the next resume hides the banner.
        if (!AiDrawFragment.isRunDraw()){
            AiDrawFragment.runDrawLiveData.value = DrawState.EmptyState
        }
        if (!isFirst) {
            lifecycleScope.launch {
                val result = worksViewModel.myWorks(true)
                if (result.isSuccess()) {
                    adapter.setData(result.date ?: listOf())
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                }
            }

        }
        isFirst = false

        // Installed again on each resume. Only the non-null ids are sent, and on success the same
        // items are removed from the adapter locally instead of reloading the list.
        worksViewModel.worksManager.deleteAction = {
            lifecycleScope.launch {
                loadingDialog.show()
                val result = worksViewModel.deleteWorks(it.map { works -> works.id }.filterNotNull())
                if (result.isSuccess()) {
                    adapter.removeData(it)
                } else {
                    toast(this@MyWorksFragment, result.msg)
                }
                loadingDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            lifecycleScope.launch {
                val result = worksViewModel.myWorks(true)
                if (result.isSuccess()) {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(true)
                    adapter.setData(result.date ?: listOf())
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(false)
                    toast(this@MyWorksFragment, result.msg)
                }
            }
        }
        // An empty page marks the end with setNoMoreData(true). The first-page reloads in onResume
        // and in the account observer clear that mark again.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            lifecycleScope.launch {
                val result = worksViewModel.myWorks()
                if (result.isSuccess()) {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishLoadMore(true)
                    if (result.date.isNullOrEmpty()) {
                        view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(true)
                    }
                    adapter.addData(result.date ?: listOf())
                } else {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishLoadMore(false)
                    toast(this@MyWorksFragment, result.msg)
                }
            }
        }
        // The adapter's add entry opens the drawing screen.
        adapter.onAddAction = {
            AiDrawActivity.start()
        }
        // Tapping the "completed" banner opens the newest work
        requireView().findViewById<LinearLayoutCompat>(R.id.isComMake)
            .setOnClickListener {
                // Opens the first item, the newest work, through itemOnClickAction. That handler
                // is assigned below this line, but it is only read when the banner is clicked, by
                // which time it is set.
                if (adapter.getData().isNotEmpty()) {
                    adapter.itemOnClickAction?.invoke(adapter.getData(), 0)
                }
            }
        adapter.itemOnClickAction = { list, i ->
            DrawDetailsActivity.start(list, i)
        }
    }
}
