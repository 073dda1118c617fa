/*
 * Shows a preview of an image whose address comes in the intent and lets a member set it as the
 * device wallpaper. start puts the address into the extras and launches from the top activity.
 * onCreate loads the preview with Glide and changes the button labels as the observed account data
 * changes. A tap either opens the membership screen or downloads the file through downloadImage
 * and passes it to WallpaperManager, with the loading dialog open for the whole download-and-set
 * run. The downloaded file is kept in imageFile, so later taps reuse it.
 */
package com.ixravo.app.ui.activity

import android.app.WallpaperManager
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetWallpaperActivity : AppCompatActivity(R.layout.activity_set_wallpaper) {

    companion object {

        /**
         * Extras key used by both start and the imageUrl delegate, so the two must agree on it.
         */
        private const val IMAGE_URL_KEY = "image_url_k"

        fun start(imageUrl: String) {
            val bundle = bundleOf(
                IMAGE_URL_KEY to imageUrl
            )
            // Launches from whichever activity is on top, so callers need no Context of their own.
            val context = topActivity
            context.startActivity(
                Intent(
                    context,
                    SetWallpaperActivity::class.java
                ).putExtras(bundle)
            )
        }
    }

    /**
     * Read from the launching intent's extras under IMAGE_URL_KEY and passed unchanged to Glide
     * for both the preview and the download.
     */
    private val imageUrl by intentExtras<String>(IMAGE_URL_KEY)

    /**
     * Filled by downloadImage after the first successful fetch. It stays null after a failed
     * fetch, so the next tap tries the download again.
     */
    private var imageFile: File? = null

    private val wallpaperManager by lazy {
        WallpaperManager.getInstance(this)
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Glide.with(this).load(imageUrl).into(findViewById<ImageView>(R.id.wallpaperView))
        // The labels follow the observed user info, so they update if membership changes while the
        // screen is open. A null value is treated as a non-member.
        AccountManager.userInfoData.observe(this) {
            if (it?.isVip() == true) {
                findViewById<TextView>(R.id.openVipTitle).text = ""
                findViewById<TextView>(R.id.gotoOpenVip).text = "设置壁纸"
            } else {
                findViewById<TextView>(R.id.openVipTitle).text =
                    "设置壁纸需要先开通会员哟~\n绝美社区作品等你使用"
                findViewById<TextView>(R.id.gotoOpenVip).text = "立即开通会员"
            }
        }
        findViewById<TextView>(R.id.gotoOpenVip).setOnClickListener {
            // The click reads AccountManager.isVip at tap time instead of trusting the labels.
            // Non-members are sent to OpenVipActivity.
            if (AccountManager.isVip) {
                lifecycleScope.launch {
                    loadingDialog.show()
                    val file = downloadImage()
                    if (file != null) {
                        // Clears the current wallpaper before streaming the new file in, off the
                        // main thread; the stream is closed once set.
                        val set = withContext(Dispatchers.IO) {
                            runCatching {
                                wallpaperManager.clear()
                                FileInputStream(file).use { wallpaperManager.setStream(it) }
                            }
                        }
                        // Because of runCatching, an exception from clear or setStream shows the
                        // failure toast instead of escaping the coroutine.
                        toast(if (set.isSuccess) "设置壁纸成功" else "设置壁纸失败")
                    } else {
                        toast("文件下载失败")
                    }
                    // Reached after success, after a failed set and after a failed download, so
                    // the dialog closes in each of these cases.
                    loadingDialog.dismiss()
                }
            } else {
                OpenVipActivity.start()
            }
        }
    }

    // Downloads the image once and reuses the cached file afterwards
    private suspend fun downloadImage(): File? {
        if (imageFile != null) {
            return imageFile
        }
        imageFile = withContext(Dispatchers.IO) {
            // The blocking get waits for Glide to finish, which is why it runs on the IO
            // dispatcher and not the main thread; a failed load gives null.
            runCatching { Glide.with(this@SetWallpaperActivity).asFile().load(imageUrl).submit().get() }.getOrNull()
        }
        return imageFile
    }

}
