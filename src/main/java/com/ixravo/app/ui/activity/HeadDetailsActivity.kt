/*
 * Shows one avatar image passed in as a HeadBean serialized to a JSON string, and lets VIP users
 * save it under DCIM or share it. start() puts that JSON into the intent under HEAD_KEY; headBean
 * parses it back lazily, so a missing extra leaves it null. Save and share both call
 * downloadImage, which fetches the full file through Glide and keeps it in imageFile for later
 * taps. Users who are not VIP are sent to OpenVipActivity instead.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.shareImage
import com.dylanc.longan.topActivity
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.bean.HeadBean
import com.ixravo.app.dialog.ReportDialog
import com.ixravo.app.huaweiShareImageBug
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.moshi.toJsonWithMoshi
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HeadDetailsActivity : AppCompatActivity(R.layout.activity_head_details) {
    /**
     * Parsed once on first access; the safe call yields null when the extra is absent.
     */
    private val headBean: HeadBean? by lazy {
        intentExtras<String>(HEAD_KEY).value?.fromJsonWithMoshi(HeadBean::class.java)
    }

    val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val reportDialog: ReportDialog by lazy {
        ReportDialog(this)
    }

    companion object {
        private const val HEAD_KEY = "list_data_k"

        /**
         * Uses topActivity as the context and launcher, so callers need no Activity reference of
         * their own.
         */
        fun start(head : HeadBean) {
            val bundle = bundleOf(HEAD_KEY to head.toJsonWithMoshi())
            val intent = Intent(topActivity, HeadDetailsActivity::class.java)
                .putExtras(bundle)
            topActivity.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Glide.with the ImageView ties this request to that view's lifecycle.
        Glide.with(findViewById<ImageView>(R.id.worksHead))
            .load(headBean?.imgurl)
            .into(findViewById<ImageView>(R.id.worksHead))

        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.downloadHead).setOnClickListener {
            if (!AccountManager.isVip){
                OpenVipActivity.start()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                //先下载图片
                val file = downloadImage()
                // The dialog is dismissed here because returning skips the dismiss at the end of
                // the block.
                if (file == null) {
                    toast("头像下载失败")
                    loadingDialog.dismiss()
                    return@launch
                }
                //保存到相册
                val albumDir =
                    File(Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DCIM)
                if (!albumDir.exists()) {
                    albumDir.mkdirs()
                }
                val outFile = File(albumDir, "${System.currentTimeMillis()}.jpg")
                // Kotlin's copyTo throws when outFile already exists (overwrite defaults to false)
                // or on any I/O error; runCatching turns either into the failure toast.
                val saved = runCatching { file.copyTo(outFile) }
                toast(if (saved.isSuccess) "保存成功" else "保存失败")
                loadingDialog.dismiss()
            }

        }
        findViewById<ImageView>(R.id.shareHead).setOnClickListener {
            if (!AccountManager.isVip){
                OpenVipActivity.start()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                //先下载图片
                val file = downloadImage()
                if (file == null) {
                    toast("头像下载失败")
                    loadingDialog.dismiss()
                    return@launch
                }
                // The downloaded file goes through huaweiShareImageBug, and the result is turned
                // into a content URI by MyUtilFileProvider before being handed to shareImage.
                shareImage(MyUtilFileProvider.getFileUri(file.huaweiShareImageBug()))

                loadingDialog.dismiss()
            }
        }

        findViewById<TextView>(R.id.moreHead).setOnClickListener {
            toast("更多")
        }

    }


    /**
     * Shared by both buttons. It holds a file only after a successful download; a failed load
     * stores null, so the next tap tries again.
     */
    private var imageFile: File? = null

    //    下载整张图片
    private suspend fun downloadImage(): File? {
        // Copied to a local so the null check can smart-cast a mutable property.
        val curImageFile = imageFile
        if (curImageFile != null) {
            return curImageFile
        }
        // submit().get() blocks until Glide finishes, so it runs on the IO dispatcher to keep the
        // main thread free; a failed load gives null.
        imageFile = withContext(Dispatchers.IO) {
            runCatching { Glide.with(this@HeadDetailsActivity).asFile().load(headBean?.imgurl).submit().get() }.getOrNull()
        }
        return imageFile
    }
}
