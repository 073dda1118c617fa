/*
 * Builds the home screen as one RecyclerView whose ConcatAdapter stacks three sections in the
 * order they are added: a banner row, the drawing list from HomeNewAdapter, and a fixed blank
 * spacer row. onViewCreated calls initBanner and then initContent, and only after that attaches a
 * two-column grid that makes global position 0, the banner, full width. The activity-scoped
 * HomeViewModel supplies the data: homeBanner live data rebuilds the banner pager and tabs, and
 * classItem live data under key "-1" fills the list. Initial loads, pull-to-refresh and load-more
 * run the view model's suspend calls in lifecycleScope, and clicks in the banner and in the list
 * both open DrawDetailsActivity with the list and an index.
 */
package com.ixravo.app.ui.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.ixravo.app.R
import com.ixravo.app.adapter.HomeNewAdapter
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.model.HomeViewModel
import com.ixravo.app.ui.activity.DrawDetailsActivity
import com.ixravo.app.ui.activity.SearchActivity
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.telnolin.myutils.base.BaseViewHolder
import kotlinx.coroutines.launch

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Scoped to the hosting activity through requireActivity, so any code asking that activity's
     * ViewModelProvider for HomeViewModel gets this instance. Being lazy, it is first resolved in
     * onViewCreated, when the activity is attached.
     */
    internal val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    // 首页所有 ConcatAdapter
    private val homeConcatAdapter by lazy {
        // Positions in a ConcatAdapter run across all added sections, so the span lookup and the
        // click indexes below depend on the order in which sections are added.
        ConcatAdapter()
    }

    /**
     * 首页列表 适配器
     */
    private val homeNewAdapter by lazy {
        // Added to the concat adapter in initContent; its rows are replaced by setData on each
        // classItem emission.
        HomeNewAdapter()
    }

    /**
     * initBanner must run before initContent so that the banner becomes concat position 0, which
     * is the only position the span lookup widens.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //创建顶部轮播条
        initBanner()
        // 创建首页内容
        initContent()

        // 添加 adapter, 绑定 layoutManager
        requireView().findViewById<RecyclerView>(R.id.homeRecyclerView).run {
            layoutManager =
                GridLayoutManager(requireContext(), 2).apply {
                    // With two spans, position 0 takes both columns and every later position takes
                    // one, so list items 1 and 2 share the second row.
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return if (position == 0) {  //第一个item 占满
                                2
                            } else {
                                1
                            }
                        }
                    }
                }
            adapter = homeConcatAdapter
        }
        // lifecycleScope belongs to the fragment, not its view, so this call can finish after the
        // view is gone; its result reaches the screen only through the live data observed below.
        lifecycleScope.launch {
            viewModel.refresh()
        }
        // The spacer section goes last, after the list, and is added while the adapter is already
        // attached, so the RecyclerView is notified of the insertion.
        homeConcatAdapter.addAdapter(
            object : RecyclerView.Adapter<BaseViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseViewHolder {
                    return BaseViewHolder(View(parent.context).apply {
                        // Width 0 with a height of 150dp converted using the system display
                        // metrics; at density 3.0 that is 450 pixels. The row has nothing to bind.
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

                override fun onBindViewHolder(
                    holder: BaseViewHolder,
                    position: Int
                ) {

                }
            }
        )
    }

    /**
     * 顶部轮播条内容
     */
    private fun initBanner() {
        // Maps banner pager positions to the item views bound at them, so onPageScrolled can scale
        // the current and next page. Entries are added on bind and never removed.
        val subViews = SparseArray<View>()
        homeConcatAdapter.addAdapter(
            object : RecyclerView.Adapter<BaseViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): BaseViewHolder {
                    return BaseViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_home_concat1, parent, false)
                    )
                }

                override fun onBindViewHolder(
                    holder: BaseViewHolder,
                    position: Int
                ) {
                    // Each bind of this row drops the observer of an earlier bind, so one observer
                    // for the bound holder stays; each emission rebuilds the pager adapter and the
                    // tabs for the new list.
                    viewModel.homeBanner.getLiveData().removeObservers(viewLifecycleOwner)
                    // Observing with viewLifecycleOwner ends the observation when the fragment's
                    // view is destroyed.
                    viewModel.homeBanner.getLiveData()
                        .observe(viewLifecycleOwner) { list ->
                            if (list == null) return@observe

                            holder.itemView.run {
                                // 搜索按钮
                                findViewById<ImageView>(R.id.searchBg)
                                    .setOnClickListener {
                                        startActivity(
                                            Intent(
                                                requireContext(),
                                                SearchActivity::class.java
                                            )
                                        )
                                    }

                                //设置顶部 viewpager
                                findViewById<ViewPager2>(R.id.top_banner_viewpager)
                                    .run viewPager2@{
                                        // A fresh pager adapter is built for every emission and
                                        // captures that emission's list, so positions and clicks
                                        // always use the current data.
                                        adapter =
                                            object : RecyclerView.Adapter<BaseViewHolder>() {
                                                override fun onCreateViewHolder(
                                                    parent: ViewGroup,
                                                    viewType: Int
                                                ): BaseViewHolder {
                                                    return BaseViewHolder(
                                                        LayoutInflater.from(parent.context)
                                                            .inflate(
                                                                R.layout.item_top_banner,
                                                                parent,
                                                                false
                                                            )
                                                    )
                                                }

                                                override fun onBindViewHolder(
                                                    holder: BaseViewHolder,
                                                    position: Int
                                                ) {
                                                    subViews.put(position, holder.itemView)
                                                    // The pager reports near-endless positions that are
                                                    // folded onto the real list; with 4 banners,
                                                    // position 9 gives p = 1.
                                                    val p = position % list.size
                                                    val data = list[p]
                                                    // 绑定 图片
                                                    holder.getView<ImageView>(R.id.banner_image)
                                                        .run {
                                                            Glide.with(this)
                                                                .load(data.img)
                                                                .placeholder(R.mipmap.ic_home_def_pic)
                                                                .into(this)
                                                        }
                                                    // 介绍文字
                                                    holder.getView<TextView>(R.id.banner_des)
                                                        .run {
                                                            // Two lines: the style, then "@" followed by the
                                                            // name.
                                                            text =
                                                                data.style + "\n@" + data.name;
                                                        }
                                                    holder.itemView.setOnClickListener {
                                                        // Passes the whole banner list and the folded index
                                                        // p, not the raw pager position.
                                                        DrawDetailsActivity.start(list, p)
                                                    }
                                                }

                                                override fun getItemCount(): Int {
                                                    // An empty list yields no pages, which also keeps
                                                    // the modulo in onBindViewHolder from dividing by
                                                    // zero; otherwise Int.MAX_VALUE pages allow
                                                    // scrolling on and on.
                                                    return if (list.isEmpty()) 0 else Int.MAX_VALUE
                                                }
                                            }

                                        // 切换下面对应的tabLayout; the callback of an earlier
                                        // emission, kept in the pager's tag, is replaced.
                                        (getTag(R.id.top_banner_viewpager) as? ViewPager2.OnPageChangeCallback)
                                            ?.let { unregisterOnPageChangeCallback(it) }
                                        // The new callback is stored in the pager's tag so the
                                        // next emission can find it and unregister it.
                                        registerOnPageChangeCallback(
                                            object :
                                                ViewPager2.OnPageChangeCallback() {
                                                override fun onPageScrolled(
                                                    position: Int,
                                                    positionOffset: Float,
                                                    positionOffsetPixels: Int
                                                ) {
                                                    // The page leaving shrinks from 1.0 toward 0.85 as
                                                    // positionOffset goes from 0 to 1; at offset 0.4 its
                                                    // scale is 0.94.
                                                    subViews.get(position)?.run {
                                                        scaleX = 1 - (positionOffset * 0.15f)
                                                        scaleY = scaleX
                                                    }
                                                    val nextPosition = position + 1
                                                    // The next page is scaled only when nextPosition is
                                                    // below the number of recorded entries. It grows
                                                    // from 0.85 toward 1.0, so at offset 0.4 it is 0.91.
                                                    if (nextPosition < subViews.size()) {
                                                        subViews.get(nextPosition)?.run {
                                                            scaleX = (positionOffset * 0.15f) + 0.85f
                                                            scaleY = scaleX
                                                        }
                                                    }

                                                }

                                                override fun onPageSelected(position: Int) {
                                                    // Folds the pager position onto the tab index the
                                                    // same way as the binding does; with 4 tabs, page 9
                                                    // selects tab 1.
                                                    holder.itemView.findViewById<TabLayout>(R.id.top_banner_tablelayout).selectTab(
                                                        holder.itemView.findViewById<TabLayout>(R.id.top_banner_tablelayout).getTabAt(
                                                            position % list.size
                                                        )
                                                    )
                                                }
                                            }.also { setTag(R.id.top_banner_viewpager, it) }
                                        )
                                        // Keeps three pages on each side bound, so the
                                        // neighbouring views are already in subViews when a scroll
                                        // starts.
                                        offscreenPageLimit = 3
                                    }

                                // 绑定 tabLayout
                                findViewById<TabLayout>(R.id.top_banner_tablelayout)
                                    .run {
                                        // Clearing first keeps repeated emissions from piling up
                                        // tabs, leaving exactly one tab per banner.
                                        removeAllTabs()
                                        for (i in 0 until list.size) {
                                            val tab = newTab()
                                            // Inflated without attaching; addTab then places the
                                            // custom view in the tab.
                                            tab.customView =
                                                LayoutInflater.from(requireContext()).inflate(
                                                    R.layout.item_banner_tab,
                                                    findViewById<TabLayout>(R.id.top_banner_tablelayout),
                                                    false
                                                )
                                            addTab(tab)
                                        }
                                    }
                            }
                        }
                }

                // The banner section is always a single row; its content comes entirely from the
                // observer.
                override fun getItemCount(): Int {
                    return 1
                }
            }
        )
    }

    /**
     * 首页列表内容
     */
    private fun initContent() {
        // Added after the banner, so list items begin at concat position 1 and take one column
        // each.
        homeConcatAdapter.addAdapter(homeNewAdapter)

        lifecycleScope.launch {
            // Starts the first load for key -1; the rows arrive through the classItem live data
            // observed below, not through this call's result.
            viewModel.refreshClassItem(-1)
        }

        //设置成item的点击事件
        homeNewAdapter.itemOnClickAction = { list: List<DrawItemBean>, position: Int ->
            DrawDetailsActivity.start(list, position)
        }
        // 设置数据
        viewModel.classItem.getLiveData("-1")
            .observe(viewLifecycleOwner) { it ->
                if (it == null) return@observe

                // A response without a list clears the adapter instead of keeping the old rows.
                homeNewAdapter.setData(it.list ?: emptyList())
            }

        //设置刷新事件
        requireView().findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
            .setOnRefreshListener {
                // The refresh indicator is closed only after the suspend call returns. view is
                // read as nullable because the fragment's view may be destroyed by then.
                lifecycleScope.launch {
                    viewModel.refreshClassItem(-1)
                    view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
                        ?.finishRefresh()
                }
            }
        //加载更多
        requireView().findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
            .setOnLoadMoreListener {
                lifecycleScope.launch {
                    // A successful but empty page stops further load-more through setNoMoreData, a
                    // non-empty page ends the load as successful, and a failed result ends it as
                    // failed.
                    val result = viewModel.loadMoreClassItem(-1)
                    if (result.isSuccess()) {
                        if (result.data?.list.isNullOrEmpty()) {
                            view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
                                ?.setNoMoreData(true)
                        } else {
                            view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
                                ?.finishLoadMore(true)
                        }
                    } else {
                        view?.findViewById<SmartRefreshLayout>(R.id.homeClassRefresh)
                            ?.finishLoadMore(false)
                    }
                }
            }
    }
}
