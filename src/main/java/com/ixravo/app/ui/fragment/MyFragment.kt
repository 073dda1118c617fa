/*
 * Shows the user's account header above a two-column grid of their works, and reloads the first
 * page of works whenever the account data changes, the screen resumes or the user pulls to
 * refresh. Each of those paths calls loadMyWork(true), which replaces the grid's data and flips
 * the empty-state switcher; load-more calls loadMyWork(false), which appends and marks the end of
 * data when a page comes back empty. Listeners and list setup look up views with requireView, so
 * they only work from onViewCreated onward. Taps open settings, login, a logout prompt, the
 * membership screen, the drawing screen or a work's result screen.
 */
package com.ixravo.app.ui.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.adapter.HomeNewAdapter
import com.ixravo.app.bean.MyWorksApiBean
import com.ixravo.app.dialog.MyAlertDialog
import com.ixravo.app.dialog.RechargeCoinDialog
import com.ixravo.app.model.WorksViewModel
import com.ixravo.app.ui.activity.AiDrawActivity
import com.ixravo.app.ui.activity.DrawableResultActivity
import com.ixravo.app.ui.activity.LoginActivity
import com.ixravo.app.ui.activity.OpenVipActivity
import com.ixravo.app.ui.activity.SettingActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.base.BaseViewHolder
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class MyFragment : Fragment(R.layout.fragment_my) {
    /**
     * Scoped to the hosting activity, so any other fragment of that activity asking for
     * WorksViewModel gets this same instance.
     */
    private val worksViewModel by lazy {
        ViewModelProvider(requireActivity())[WorksViewModel::class.java]
    }
    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }
    private val worksFragments by lazy {
        arrayOf(
            MyWorksFragment(),
            UnlockFragment(),
            HeadImageFragment(),
        )
    }
    private val rechargeCoinDialog by lazy {
        RechargeCoinDialog(requireActivity())
    }

    private val homeNewAdapter by lazy {
        HomeNewAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the RecyclerView gets its adapter; it only sets callbacks, so the order does
        // not affect the first load.
        initListener()
        requireView().findViewById<RecyclerView>(R.id.worksList).layoutManager =
            GridLayoutManager(requireContext(), 2)
        // ConcatAdapter places the single spacer after the last work, so the bottom of the list
        // can scroll clear of whatever overlaps it.
        requireView().findViewById<RecyclerView>(R.id.worksList).adapter = ConcatAdapter().apply {
            addAdapter(homeNewAdapter)
            // Single trailing 150dp spacer item after the works list
            addAdapter(object : RecyclerView.Adapter<BaseViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseViewHolder {
                    return BaseViewHolder(View(parent.context).apply {
                        // The height converts 150dp to pixels with the system display metrics, so
                        // at density 2.0 it becomes 300 px.
                        layoutParams = ViewGroup.LayoutParams(
                            0,
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                150f,
                                Resources.getSystem().displayMetrics
                            ).toInt()
                        )
                    })
                }

                override fun getItemCount(): Int {
                    return 1
                }

                // Nothing to bind, because the spacer is a plain empty View.
                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

                }
            })
        }
        // Called with null when no user is present; userInfo is selected only while a user exists.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            requireView().findViewById<LinearLayoutCompat>(R.id.userInfo).isSelected =
                it != null
            if (it != null) {
                if (it.isVip()) {
                    // A permanent member is checked first, so they get the permanent label rather
                    // than the ordinary member one.
                    if (it.isPermanentVip()) {
                        requireView().findViewById<TextView>(R.id.userName).text =
                            "永久会员用户:${it.mobile}"
                        requireView().findViewById<TextView>(R.id.vipType).text = "永久会员"
                    } else if (it.isVip()) {
                        requireView().findViewById<TextView>(R.id.userName).text =
                            "会员用户:${it.mobile}"
                        requireView().findViewById<TextView>(R.id.vipType).text = "会员用户"
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.userName).text =
                        "用户:${it.mobile}"
                    requireView().findViewById<TextView>(R.id.vipType).text = "开通会员"
                }
            } else {
                requireView().findViewById<TextView>(R.id.userName).text =
                    "点击登录"
                requireView().findViewById<TextView>(R.id.vipType).text = "开通会员"
            }
            // Any account change reloads page one, so signing in or out refreshes the grid.
            lifecycleScope.launch {
                loadMyWork(true)
            }
        }
    }

    /**
     * Fetches through the shared view model and returns the response, so callers can await it
     * before ending the refresh or load-more animation. It uses view?. lookups because the view
     * may be gone by the time the fetch returns.
     */
    suspend fun loadMyWork(isRef: Boolean): MyWorksApiBean {
        val loadData = worksViewModel.myWorks(isRef)
        if (isRef) {
            homeNewAdapter.setData(loadData.date ?: listOf())
            view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.resetNoMoreData()
            // Flips the switcher only when emptiness and the visible child disagree. For example,
            // with empty data while the content child is showing, true != false, so showNext
            // brings up notContentView; with data while notContentView is showing, false != true,
            // so it switches back.
            if (loadData.date.isNullOrEmpty() != (view?.findViewById<ViewSwitcher>(R.id.emptyContentViewSwitcher)?.currentView == view?.findViewById<FrameLayout>(
                    R.id.notContentView
                ))
            ) {
                view?.findViewById<ViewSwitcher>(R.id.emptyContentViewSwitcher)?.showNext()
            }
        } else {
            homeNewAdapter.addData(loadData.date ?: listOf())
            // An empty page marks the end, and load-more stops firing until the next refresh calls
            // resetNoMoreData.
            if (loadData.date.isNullOrEmpty()) {
                view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)
                    ?.setNoMoreData(true)
            }
        }
        // The failure message is shown after the data from the response has already been applied.
        if (!loadData.isSuccess()) {
            toast(loadData.msg)
        }
        return loadData
    }

    override fun onResume() {
        super.onResume()
        // Reloads page one each time the fragment returns to the foreground, for example after
        // coming back from another screen.
        lifecycleScope.launch {
            loadMyWork(true)
        }

    }

    private fun initListener() {
        // Receives the list and the tapped position, then opens the result screen for that item.
        homeNewAdapter.itemOnClickAction = { data, index ->
            DrawableResultActivity.start(
                data.get(index).toDrawableResultBean()
            )
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnRefreshListener {
                lifecycleScope.launch {
                    // finishRefresh waits for the load to finish, so the refresh indicator stays
                    // up until the data arrives.
                    loadMyWork(true)
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishRefresh(true)
                }
            }
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefresh)
            .setOnLoadMoreListener {
                lifecycleScope.launch {
                    loadMyWork(false)
                    view?.findViewById<SmartRefreshLayout>(R.id.smartRefresh)?.finishLoadMore(true)
                }
            }


        requireView().findViewById<ImageView>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }


        requireView().findViewById<LinearLayoutCompat>(R.id.userInfo).setOnClickListener {
            // With no user this opens login; otherwise it asks for confirmation, and only the
            // positive button calls logout.
            if (AccountManager.user == null) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else {
                MyAlertDialog(requireContext())
                    .setTitle("提示")
                    .setMessage("是否要退出登录？")
                    .setPositiveButton(
                        "确定",
                    ) { AccountManager.logout() }
                    .setNegativeButton("取消")
                    .show()
            }
        }

        requireView().findViewById<RelativeLayout>(R.id.openVip).setOnClickListener {
            OpenVipActivity.start()
        }

        // The empty-state content opens the drawing screen, so the user can create a first work
        // from there.
        requireView().findViewById<LinearLayoutCompat>(R.id.notContentViewContent).setOnClickListener {
            AiDrawActivity.start()
        }

    }
}
