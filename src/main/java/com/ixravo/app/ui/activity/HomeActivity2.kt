/*
 * Shows two fragments in a ViewPager2 with swiping turned off, so pages change only through a
 * SelectorGroup of two tab containers; a separate image button opens AiDrawActivity. Pager and
 * selector are synced both ways: a selected page is passed to the selector, and the selector's
 * liveData moves the pager to the chosen fragment's index unless that fragment is already shown.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.app.R
import com.ixravo.app.ui.fragment.HomeFragment
import com.ixravo.app.ui.fragment.MyFragment
import com.ixravo.app.view.SelectorGroup
import com.gyf.immersionbar.ImmersionBar

class HomeActivity2 : AppCompatActivity(R.layout.activity_home2) {

    /**
     * Index order is the page order, and the same instances go to both the adapter and the
     * selector, so the identity lookups in the observer match.
     */
    internal val fragments by lazy {
        listOf(
            HomeFragment(),
            MyFragment()
        )
    }

    /**
     * Lazy so the views are looked up on first use, which happens after super.onCreate has
     * inflated the layout passed to the constructor.
     */
    private val selectorGroup by lazy {
        SelectorGroup<Fragment>().apply {
            initSelector(
                findViewById<FrameLayout>(R.id.fragmentHome) to fragments[0],
                findViewById<FrameLayout>(R.id.fragmentMy) to fragments[1],
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(false)
            .init()
        findViewById<ViewPager2>(R.id.home_view_pager).adapter =
            object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return fragments.size
                }

                override fun createFragment(position: Int): Fragment {
                    return fragments[position]
                }

            }
        findViewById<ViewPager2>(R.id.home_view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectorGroup.selector(fragments[position])
            }
        })
        //禁止手势滑动
        findViewById<ViewPager2>(R.id.home_view_pager).isUserInputEnabled = false

        selectorGroup.selector(fragments.first())

        selectorGroup.liveData.observe(this) {
            it ?: return@observe
            // Moving the pager only when the shown fragment differs stops the two callbacks from
            // bouncing; for example, choosing the second tab while page 0 shows gives index 1, and
            // the resulting onPageSelected(1) selects a fragment that is already selected.
            if (fragments[findViewById<ViewPager2>(R.id.home_view_pager).currentItem]
                != it.second
            ) {
                val indexOf =
                    fragments.indexOf(it.second)
                findViewById<ViewPager2>(R.id.home_view_pager).currentItem =
                    indexOf
            }
        }
        initListener()
    }



    private fun initListener() {
        findViewById<ImageView>(R.id.fragmentAdd).setOnClickListener {
            startActivity(Intent(this, AiDrawActivity::class.java))
        }
    }

}
