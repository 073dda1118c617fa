/*
 * Shows one generated drawing and lets the user go back, save it to the DCIM folder, share it,
 * draw again from its text, or delete it. `start` serializes a `DrawableResultBean` to JSON in the
 * intent, and the lazy `drawableResult` parses it back on first access in `onCreate`. Saving and
 * sharing are both gated on `AccountManager.isVip` and both go through `downloadImage`, which
 * caches the fetched `File` in `imageFile`, so the second action skips the reload. Each async
 * action runs in `lifecycleScope`, with the shared loading dialog shown before the work and
 * dismissed on every exit path.
 */
package com.ixravo.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.shareImage
import com.dylanc.longan.topActivity
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.bean.DrawableResultBean
import com.ixravo.app.dialog.MyAlertDialog
import com.ixravo.app.huaweiShareImageBug
import com.ixravo.app.model.WorksViewModel
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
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

class DrawableResultActivity : AppCompatActivity(R.layout.activity_my_works) {

    companion object {
        /**
         * Intent extra key shared by `start` and `drawableResult`; the bean travels as a Moshi
         * JSON string.
         */
        private const val DATA_KEY = "data_key"
        /**
         * Uses `topActivity` as the launching context, so callers need no `Context` of their own.
         */
        fun start(drawable: DrawableResultBean) {
            topActivity.startActivity(
                Intent(topActivity, DrawableResultActivity::class.java).putExtras(
                    bundleOf(DATA_KEY to drawable.toJsonWithMoshi())
                )
            )
        }
    }

    /**
     * Filled only by a successful `downloadImage`; it stays null after a failed load, so the next
     * click tries again.
     */
    private var imageFile: File? = null
    private val worksViewModel by lazy { ViewModelProvider(this)[WorksViewModel::class.java] }
    /**
     * Parsed once on first access; it is null when the extra is absent, and every use below goes
     * through `?.`.
     */
    private val drawableResult: DrawableResultBean? by lazy {
        intentExtras<String>(DATA_KEY).value?.fromJsonWithMoshi(DrawableResultBean::class.java)
    }
    /**
     * One dialog instance, reused by save, share and delete.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()
        // A null bean gives Glide a null model, which also ends in the error placeholder.
        Glide.with(this).load(drawableResult?.img).error(R.mipmap.ic_home_def_pic)
            .into(findViewById<ImageView>(R.id.drawableImg))
        findViewById<TextView>(R.id.worksDes).text = drawableResult?.entry
        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.downloadImg).setOnClickListener {
            // Non-VIP users are sent to the purchase screen, and no permission request or download
            // happens.
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
                return@setOnClickListener
            }
            // The copy below writes straight to a path under the external storage root, which is
            // why this permission is requested.
            XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .interceptor(object : IPermissionInterceptor {
                    // Puts a confirmation dialog in front of the system request; the default
                    // request starts only from the positive button, and the negative button just
                    // closes the dialog.
                    override fun launchPermissionRequest(
                        activity: Activity,
                        allPermissions: MutableList<String>,
                        callback: OnPermissionCallback?
                    ) {
                        MyAlertDialog(activity)
                            .setTitle("请求权限")
                            .setMessage("下载该文件需要授予存储权限，是否允许应用申请？")
                            .setPositiveButton("允许") {
                                super.launchPermissionRequest(activity, allPermissions, callback)
                            }
                            .setNegativeButton("不允许") {}
                            .show()
                    }
                })
                .request { _, allGranted ->
                    if (allGranted) {
                        // Runs on the main dispatcher; `downloadImage` moves the blocking Glide
                        // call to IO itself.
                        lifecycleScope.launch {
                            loadingDialog.show()
                            val file = downloadImage()
                            if (file == null) {
                                toast("图片下载失败")
                                loadingDialog.dismiss()
                                return@launch
                            }
                            val picFileDir = File(
                                Environment.getExternalStorageDirectory().absolutePath +
                                        "/" + Environment.DIRECTORY_DCIM
                            )
                            // Creates the folder on demand so `copyTo` has a parent directory.
                            if (!picFileDir.exists()) {
                                picFileDir.mkdirs()
                            }
                            // `copyTo` throws if the target already exists, so millisecond
                            // timestamp names keep repeated saves apart. `runCatching` turns that
                            // error, or any IO error, into the failure toast.
                            val saved = runCatching { file.copyTo(File(picFileDir, "${System.currentTimeMillis()}.jpg")) }
                            toast(if (saved.isSuccess) "保存成功" else "保存失败")
                            loadingDialog.dismiss()
                        }
                    }
                }
        }
        // Hands the description text to the drawing screen and closes this one.
        findViewById<TextView>(R.id.drawImg).setOnClickListener {
            AiDrawActivity.start(drawableResult?.entry)
            finish()
        }
        findViewById<ImageView>(R.id.shareImg).setOnClickListener {
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
                return@setOnClickListener
            }
            // Same download path as saving, so after either action the cached file is reused.
            lifecycleScope.launch {
                loadingDialog.show()
                val file = downloadImage()
                if (file == null) {
                    toast("图片下载失败")
                    loadingDialog.dismiss()
                    return@launch
                }
                // Shares a content URI from the file provider rather than a raw file path.
                shareImage(MyUtilFileProvider.getFileUri(file.huaweiShareImageBug()))
                loadingDialog.dismiss()
            }
        }
        findViewById<ImageView>(R.id.deleteWorks).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show("删除中...")
                val response = worksViewModel.deleteWorks(listOf(drawableResult?.id!!))
                // Dismissed before the result is checked, so the dialog closes on both outcomes.
                loadingDialog.dismiss()
                if (response.isSuccess()) {
                    toast("删除成功")
                    finish()
                } else {
                    toast("删除失败")
                }
            }
        }
    }

    // Downloads the image once and reuses the cached file afterwards
    private suspend fun downloadImage(): File? {
        // A cache hit returns at once, without a second Glide load.
        if (imageFile != null) {
            return imageFile
        }
        // Glide's submit().get() blocks until the load finishes, so it must run off the main
        // thread; a failed load throws there and gives null here.
        imageFile = withContext(Dispatchers.IO) {
            // Besides load failures, this also catches the interruption and execution exceptions
            // that `get()` can throw, so callers only need to check for null.
            return@withContext runCatching {
                Glide.with(this@DrawableResultActivity).asFile()
                    .load(drawableResult?.img)
                    .submit()
                    .get()
            }.getOrNull()
        }
        return imageFile
    }
}
