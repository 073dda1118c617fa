/*
 * Shows drawing details in a vertical pager, one DrawDetailsFragment per item decoded from a JSON
 * list extra, and opens it at the index extra. The download and share buttons first send non-VIP
 * users to OpenVipActivity. Download then asks for storage-management permission behind a confirm
 * dialog, and only after a grant does it call downloadAction on the fragment shown. Share calls
 * shareAction directly.
 */
package com.ixravo.app.ui.activity

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dylanc.longan.intentExtras
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.dialog.MyAlertDialog
import com.ixravo.app.ui.fragment.DrawDetailsFragment
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.telnolin.myutils.moshi.fromJsonWithMoshi

class DrawDetailsActivity : AppCompatActivity(R.layout.activity_draw_details) {
    /**
     * Decoded once, on first access. A missing extra or a null parse gives an empty list, so the
     * pager has no pages.
     */
    private val listData by lazy {
        intentExtras<String>(LIST_DATA_KEY).value
            ?.fromJsonWithMoshi<List<DrawItemBean>>(List::class.java, DrawItemBean::class.java)
            ?: emptyList()
    }
    /**
     * Defaults to 0 when the extra is absent.
     */
    private val index by intentExtras(INDEX_KEY, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ViewPager2>(R.id.viewPager).orientation = ViewPager2.ORIENTATION_VERTICAL
        // The pager builds and restores its own fragments, tagged "f" + position; the download and
        // share buttons call the one the pager shows.
        fun shown() = supportFragmentManager.findFragmentByTag("f" + findViewById<ViewPager2>(R.id.viewPager).currentItem) as? DrawDetailsFragment
        findViewById<ViewPager2>(R.id.viewPager).adapter = object : FragmentStateAdapter(this@DrawDetailsActivity) {
            // The page count follows listData, so createFragment only ever gets positions inside
            // the list.
            override fun getItemCount(): Int = listData.size

            override fun createFragment(position: Int): Fragment = DrawDetailsFragment.newInstance(listData[position])
        }
        // Passing false skips the scroll animation, so the pager opens right on the requested
        // item.
        findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(index, false)

        findViewById<ImageView>(R.id.downloadImg).setOnClickListener {
            // For non-VIP users the tap only opens the VIP page, and no permission is requested.
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
                return@setOnClickListener
            }
            XXPermissions.with(this).permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .interceptor(object : IPermissionInterceptor {

                    // Replaces the library's default request with a confirm dialog. Only "allow"
                    // hands off to the default behaviour through super. "Don't allow" does
                    // nothing, so the request callback is never reached.
                    override fun launchPermissionRequest(
                        activity: Activity,
                        allPermissions: MutableList<String>,
                        callback: OnPermissionCallback?
                    ) {
                        MyAlertDialog(activity)
                            .setTitle("请求权限")
                            .setMessage("下载该文件需要授予存储权限，是否允许应用申请？")
                            .setPositiveButton("允许") {
                                super.launchPermissionRequest(
                                    activity,
                                    allPermissions,
                                    callback
                                )
                            }
                            .setNegativeButton("不允许") {
                                // 拒绝授权
                            }
                            .show()
                    }
                })
                .request { _, allGranted ->
                    if (allGranted) {
                        // This runs only when every requested permission was granted. If no
                        // fragment is found under the current page's tag, the tap does nothing.
                        shown()?.downloadAction()
                    }
                }
        }

        findViewById<ImageView>(R.id.shareImg).setOnClickListener {
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
                return@setOnClickListener
            }
            shown()?.shareAction()
        }
    }

    companion object {
        private const val LIST_DATA_KEY = "list_data_k"
        private const val INDEX_KEY = "index_k"

        fun start(list: List<DrawItemBean>, index: Int) {
            // This does not launch DrawDetailsActivity or use the keys above. It opens
            // DrawDetailsActivity2 with only the item at index, and an index outside the list
            // throws IndexOutOfBoundsException.
            DrawDetailsActivity2.start(list[index])
        }
    }
}
