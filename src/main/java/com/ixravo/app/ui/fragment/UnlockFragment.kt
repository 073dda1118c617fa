/*
 * Shows the account's unlocked works in a two-column grid with pull-to-refresh and paging. Results
 * of WorksViewModel.unlockWorks go into MyWorksAdapter: first-page loads replace the grid through
 * setData, while load-more pages are appended through addData. The first load follows the
 * account's user info observer, and later resumes and pulls reload without a dialog. A first-page
 * success on the observer and resume paths clears the no-more-data flag that an empty load-more
 * page sets. Adapter callbacks open AiDrawActivity for creating and DrawDetailsActivity for
 * viewing.
 */
package com.ixravo.app.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.adapter.MyWorksAdapter
import com.ixravo.app.model.WorksViewModel
import com.ixravo.app.ui.activity.AiDrawActivity
import com.ixravo.app.ui.activity.DrawDetailsActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class UnlockFragment : Fragment(R.layout.fragment_unlock) {

    /**
     * Scoped to the host activity, so other screens of the same activity that ask for
     * WorksViewModel get this same instance.
     */
    private val worksViewModel by lazy {
        ViewModelProvider(requireActivity()).get(WorksViewModel::class.java)
    }

    /**
     * The create item's label is set once, when the adapter is first used in onViewCreated.
     */
    private val adapter by lazy {
        MyWorksAdapter().also {
            it.setCreateItemText("解锁更多")
        }
    }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }

    private var isFirst = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The isRunMake section is hidden on this screen.
        requireView().findViewById<LinearLayoutCompat>(R.id.isRunMake).isGone = true
        requireView().findViewById<RecyclerView>(R.id.worksList).layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.worksList).adapter = adapter
        initListener()
        // Each change of user info reloads the grid; a null value empties it without a request,
        // and any other value fetches the first page behind the loading dialog.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            if(it == null) {
                adapter.setData(listOf())
            }else{
                lifecycleScope.launch {
                    loadingDialog.show()
                    // Passing true loads the first page, as refresh and resume do, since the grid
                    // is replaced.
                    val bean = worksViewModel.unlockWorks(true)
                    if(bean.isSuccess()) {
                        adapter.setData(bean.date ?: listOf())
                        // The view is looked up with a safe call because it may be gone by the
                        // time the request returns; clearing the flag lets load-more work again
                        // after an earlier empty page.
                        view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                    }else {
                        toast(msg = bean.msg)
                    }
                    // Dismissed after both success and failure, so the dialog does not stay up
                    // after a rejected request.
                    loadingDialog.dismiss()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The first load is done by the user info observer; later resumes reload the list
        if(!isFirst) {
            lifecycleScope.launch {
                val bean = worksViewModel.unlockWorks(true)
                if(bean.isSuccess()) {
                    adapter.setData(bean.date ?: listOf())
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(false)
                }
            }
        }
        // Cleared on the first resume, so later resumes, such as returning from a detail screen,
        // fetch the first page again quietly, with no dialog or toast.
        isFirst = false
    }

    private fun initListener() {
        // A pull fetches the first page and ends the refresh animation as succeeded or failed to
        // match the result.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnRefreshListener {
            lifecycleScope.launch {
                val bean = worksViewModel.unlockWorks(true)

                if(bean.isSuccess()) {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(true)
                    adapter.setData(bean.date ?: listOf())
                }else {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(false)
                    toast(msg = bean.msg)
                }

                loadingDialog.dismiss()
            }
        }

        // Load-more calls unlockWorks without the first-page flag, and its results are appended to
        // the current grid instead of replacing it.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh).setOnLoadMoreListener {
            lifecycleScope.launch {
                val bean = worksViewModel.unlockWorks()

                if(bean.isSuccess()) {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishLoadMore(true)
                    // For example, if the grid holds two pages and a third comes back empty, the
                    // flag is set and load-more stays off until a first-page load clears it.
                    if(bean.date.isNullOrEmpty()) {
                        view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.setNoMoreData(true)
                    }
                    // On an empty or null page this appends nothing, so the grid stays the same.
                    adapter.addData(bean.date ?: listOf())
                }else {
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishLoadMore(false)
                    toast(msg = bean.msg)
                }

            }
        }

        // The adapter's create item starts the drawing screen.
        adapter.onAddAction = {
            AiDrawActivity.start()
        }

        // The detail screen gets the whole current list and the position of the clicked item.
        adapter.itemOnClickAction = { dataList, position ->
            DrawDetailsActivity.start(dataList, position)
        }
    }

}
