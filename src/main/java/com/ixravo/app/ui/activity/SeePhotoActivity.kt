/*
 * Shows one image, given as a local path or a URL, and lets VIP users share it or copy it into the
 * DCIM folder. start puts the path into the intent extras, and onCreate displays it with Glide and
 * caches it in oriFile when it names an existing local file. Share and save both reuse oriFile, or
 * else fetch the image as a file through Glide on the IO dispatcher and store it there, so
 * whichever runs first does the download. Non-VIP users are sent to OpenVipActivity instead.
 * Saving first needs storage permission, and a confirmation dialog is shown before the system
 * request.
 */
package com.ixravo.app.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.shareImage
import com.dylanc.longan.toast
import com.dylanc.longan.topActivity
import com.ixravo.app.R
import com.ixravo.app.dialog.MyAlertDialog
import com.ixravo.app.huaweiShareImageBug
import com.norritra.sign.AccountManager
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.makeramen.roundedimageview.RoundedImageView
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeePhotoActivity : AppCompatActivity(R.layout.activity_see_photo) {

    /**
     * Filled from the extra that start writes, so opening this screen any other way must supply
     * the same key.
     */
    private val imageUrl: String by intentExtras(IMAGE_PATH_KEY)

    /**
     * Built lazily, so the dialog is only created the first time saveImage shows it.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * Cache shared by share and save; it stays null until an existing local file is found or a
     * Glide fetch succeeds.
     */
    var oriFile: File? = null

    companion object {
        private const val IMAGE_PATH_KEY = "image_path_k"
        /**
         * Starts from topActivity, so callers need no Context of their own.
         */
        fun start(imagePath: String) {
            val bundle = bundleOf(IMAGE_PATH_KEY to imagePath)
            topActivity.startActivity(Intent(topActivity, SeePhotoActivity::class.java).putExtras(bundle))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Glide accepts the same string whether it is a remote URL or a file path, so display
        // works for both.
        Glide.with(this).load(imageUrl).into(findViewById<RoundedImageView>(R.id.photoSrc))

        initListener()

        // A URL never passes exists(), so for remote images oriFile stays null until the first
        // share or save fetches it.
        File(imageUrl).let {
            if (it.exists()) {
                oriFile = it
            }
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.sharePhoto).setOnClickListener {
            // The VIP check runs on every click, so a user who becomes VIP can share without
            // reopening the screen.
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
            } else {
                lifecycleScope.launch {
                    // The file is resolved lazily on the first share, because imageUrl may be a
                    // remote URL rather than a local path. Glide's blocking get() must run off the
                    // main thread, hence withContext(Dispatchers.IO); a failed load ends the share.
                    val file = oriFile ?: let {
                        val f = withContext(Dispatchers.IO) {
                            runCatching {
                                Glide.with(this@SeePhotoActivity)
                                    .asFile()
                                    .load(imageUrl)
                                    .submit()
                                    .get()
                            }.getOrNull()
                        } ?: run {
                            toast("图片下载失败")
                            return@launch
                        }
                        oriFile = f
                        f
                    }
                    // The file goes through huaweiShareImageBug, and MyUtilFileProvider then turns
                    // the result into a Uri that shareImage passes to other apps.
                    val fileProvider = MyUtilFileProvider.getFileUri(file.huaweiShareImageBug())
                    shareImage(fileProvider)
                }
            }
        }
        // Closes only this screen and returns to the previous activity.
        findViewById<TextView>(R.id.moreMake).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.savePhoto).setOnClickListener {
            if (!AccountManager.isVip) {
                OpenVipActivity.start()
            } else {
                // If the permission is already granted, the image is saved at once; otherwise
                // XXPermissions runs the request flow below.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    saveImage()
                } else {
                    XXPermissions.with(this)
                        .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                        .interceptor(object : IPermissionInterceptor {
                            // Ask the user first; the system request only starts after "allow"
                            override fun launchPermissionRequest(
                                activity: Activity,
                                allPermissions: MutableList<String>,
                                callback: OnPermissionCallback?
                            ) {
                                // Only the positive button calls the default request. The empty
                                // negative action never does, so refusing here requests nothing
                                // and saves nothing.
                                MyAlertDialog(activity)
                                    .setTitle("请求权限")
                                    .setMessage("下载该文件需要授予存储权限，是否允许应用获取存储权限？")
                                    .setPositiveButton("允许") {
                                        super.launchPermissionRequest(
                                            activity, allPermissions, callback
                                        )
                                    }
                                    .setNegativeButton("不允许") {
                                    }
                                    .show()
                            }
                        })
                        .request { permissions, all ->
                            if (all) {
                                // Saves only when every requested permission is granted; a refusal
                                // ends silently without any message.
                                saveImage()
                            }
                        }
                }
            }
        }
    }

    private fun saveImage() {
        lifecycleScope.launch {
            // Shown before any fetch, and dismissed on both exit paths: after a failed fetch and
            // after the copy.
            loadingDialog.show()
            // Uses the cached file when one exists; otherwise Glide downloads or resolves the
            // image on the IO dispatcher, and the result is cached in oriFile so later saves and
            // shares skip the fetch. A failed fetch ends the save.
            val file = oriFile ?: let {
                val f = withContext(Dispatchers.IO) {
                    runCatching {
                        Glide.with(this@SeePhotoActivity)
                            .asFile()
                            .load(imageUrl)
                            .submit()
                            .get()
                    }.getOrNull()
                } ?: run {
                    toast("图片下载失败")
                    loadingDialog.dismiss()
                    return@launch
                }
                oriFile = f
                f
            }
            // The target folder is the external storage root joined with DCIM; the result of
            // mkdirs is ignored, so if the folder cannot be created the failure surfaces when the
            // copy fails.
            val cameraDir =
                "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_DCIM}"
            val cameraDirFile = File(cameraDir)
            if (!cameraDirFile.exists()) {
                cameraDirFile.mkdirs()
            }
            // The name is the current time in milliseconds plus .jpg, so the extension is .jpg
            // whatever format the source image has.
            val savePath = File(
                cameraDirFile, "${
                    System.currentTimeMillis()
                }.jpg"
            )
            // copyTo has no overwrite flag here, so it fails if the target already exists; the
            // millisecond timestamp name makes a clash unlikely.
            val saved = runCatching { file.copyTo(savePath) }
            // The message reports only whether the copy succeeded; the fetch has already succeeded
            // by this point.
            toast(if (saved.isSuccess) "保存成功" else "保存失败")
            loadingDialog.dismiss()
        }
    }
}
