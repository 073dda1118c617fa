/*
 * Shows one drawing item passed in as JSON, and gates its prompt text, the draw-alike action and
 * the image download on the account's VIP state. The companion start serializes the bean into the
 * intent, drawItem lazily parses it back, and onCreate fills the views while observing user info
 * to switch between clear and blurred prompt text. Click handlers send non-VIP users to login, a
 * one-time trial or the VIP screen. Downloads pass a permission prompt, then fetch the image
 * through Glide on the IO dispatcher, cache it in imageFile and copy it into DCIM.
 */
package com.ixravo.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BlurMaskFilter
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.Spanned
import android.text.style.MaskFilterSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.UserInfo
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.dialog.MyAlertDialog
import com.ixravo.app.dialog.ReportDialog
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.moshi.toJsonWithMoshi
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawDetailsActivity2 : AppCompatActivity(R.layout.activity_draw_details2) {

    companion object {

        private const val DATA_KEY = "list_data_k"

        /**
         * Uses topActivity as the context instead of one from the caller, so it can be called from
         * anywhere while an activity is on top; the bean travels as a Moshi JSON string under
         * DATA_KEY.
         */
        fun start(drawItemBean: DrawItemBean) {
            val intent = Intent(topActivity, DrawDetailsActivity2::class.java)
                .putExtras(bundleOf(DATA_KEY to drawItemBean.toJsonWithMoshi()))
            topActivity.startActivity(intent)
        }
    }

    /**
     * Parsed once, on first access; it is null if the extra is absent or the JSON yields no bean,
     * and each use below reads it through a null-safe call.
     */
    private val drawItem: DrawItemBean? by lazy {
        intentExtras<String>(DATA_KEY).value?.fromJsonWithMoshi(DrawItemBean::class.java)
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val reportDialog: ReportDialog by lazy {
        ReportDialog(this)
    }

    /**
     * Holds the downloaded Glide file for the activity's lifetime; only downloadImage writes it.
     */
    private var imageFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()


        // The observer gets the current value and then each later change while the activity is at
        // least started, so the prompt switches between clear and blurred as VIP status changes
        // without reopening the screen.
        AccountManager.userInfoData.observe(this) { info: UserInfo? ->
            if (info?.isVip() == true) {
                findViewById<ImageView>(R.id.tipOpenVip).visibility = View.GONE
                findViewById<TextView>(R.id.worksDes).text = drawItem?.des
                findViewById<TextView>(R.id.drawImg).text = "画同款"
            } else {
                findViewById<ImageView>(R.id.tipOpenVip).visibility = View.VISIBLE
                // Non-VIP users see the prompt blurred
                val spanString = SpannableString(drawItem?.des.toString())
                // Blur radius 12 is applied from index 0 to the full length, so every character of
                // the prompt is masked.
                spanString.setSpan(
                    MaskFilterSpan(BlurMaskFilter(12f, BlurMaskFilter.Blur.NORMAL)),
                    0,
                    spanString.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                findViewById<TextView>(R.id.worksDes).text = spanString
                findViewById<TextView>(R.id.drawImg).text = "解锁提示词"
            }
        }

        // Listeners are set before the item views are filled; the handlers read drawItem only when
        // clicked.
        initListener()

        drawItem?.also {
            Glide.with(this)
                .load(it.img)
                .error(R.mipmap.ic_home_def_pic)
                .into(findViewById(R.id.worksImg))

            findViewById<TextView>(R.id.imgStyle).text = it.style
            findViewById<TextView>(R.id.author).text = it.name
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.tipOpenVip).setOnClickListener {
            OpenVipActivity.start()
        }

        findViewById<LinearLayoutCompat>(R.id.report).setOnClickListener {
            reportDialog.show()
        }

        findViewById<TextView>(R.id.drawImg).setOnClickListener {

            // Branches on AccountManager.isVip at click time, not on the value the observer above
            // last received.
            if (AccountManager.isVip) {
                AiDrawActivity.start(drawItem?.des).also {
                    finish()
                }
            } else {
                // The checks run in order: a missing item id stops with a toast, a missing user id
                // opens login, and only a logged-in user reaches the trial or VIP offer.
                drawItem?.id ?: run {
                    toast("获取id失败")
                    return@setOnClickListener
                }
                AccountManager.userId ?: run {
                    startActivity(Intent(this,LoginActivity::class.java))
                    return@setOnClickListener
                }

                // With a trial left, a confirm dialog's positive button starts the trial and
                // toasts the message it returns; otherwise the VIP purchase screen opens.
                if (AccountManager.isHaveTryTrial()) {
                    MyAlertDialog(this).setTitle("提示")
                        .setMessage("该功能需要开通会员才能使用，您还有一次试用会员的机会，是否立即试用？")
                        .setPositiveButton("试用") {
                            AccountManager.tryTrial { _, msg ->
                                toast(msg)
                            }
                        }.setNegativeButton("取消").show()
                } else {
                    OpenVipActivity.start()
                }
            }

        }

        findViewById<TextView>(R.id.downloadImg).setOnClickListener {
            if (AccountManager.isVip) {
                // Non-VIP users never reach the permission prompt.
                XXPermissions.with(this)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .interceptor(object : IPermissionInterceptor {
                        // Shows an explanation dialog first; the library's default request runs
                        // only when the user presses the positive button, and the negative button
                        // just closes the dialog.
                        override fun launchPermissionRequest(
                            activity: Activity,
                            allPermissions: MutableList<String>,
                            callback: OnPermissionCallback?
                        ) {
                            MyAlertDialog(activity).setTitle("请求权限")
                                .setMessage("下载该文件需要授予存储权限，是否允许应用申请？")
                                .setPositiveButton("允许") {
                                    super.launchPermissionRequest(
                                        activity,
                                        allPermissions,
                                        callback
                                    )
                                }
                                .setNegativeButton("不允许") {}.show()
                        }

                    })
                    .request { permissions, allGranted ->
                        if (allGranted) {
                            // The download starts only when every requested permission was
                            // granted; a partial or denied result does nothing here.
                            downloadAction()
                        }
                    }
            } else {
                OpenVipActivity.start()
            }
        }

    }

    private fun downloadAction() {
        // Runs on the main thread inside lifecycleScope, so the coroutine is cancelled when the
        // activity is destroyed; only downloadImage switches to IO.
        lifecycleScope.launch {
            loadingDialog.show()
            // On failure the loading dialog is dismissed before returning, as it is at the end of
            // the success path.
            val imgFile = downloadImage() ?: run {
                toast("图片下载失败")
                loadingDialog.dismiss()
                return@launch
            }

            // Builds the DCIM folder under the external storage root, as root plus "/DCIM", and
            // creates it and any missing parents if absent.
            val path: String =
                Environment.getExternalStorageDirectory().absolutePath + '/' + Environment.DIRECTORY_DCIM
            val fPath = File(path)
            if (!fPath.exists()) {
                fPath.mkdirs()
            }

            // Names the copy with the current millisecond time, so repeated saves of the one
            // cached file normally produce distinct files.
            val targetFile = File(fPath, "${System.currentTimeMillis()}.jpg")
            // copyTo keeps its default of no overwrite, so an existing target file fails the save.
            val saved = runCatching { imgFile.copyTo(targetFile) }
            toast(if (saved.isSuccess) "保存成功" else "保存失败")
            loadingDialog.dismiss()
        }

    }

    /**
     * Caches the Glide file in imageFile so later saves reuse it without downloading again; a failed
     * load gives null, which is not cached, so it is tried again next time.
     */
    private suspend fun downloadImage(): File? {
        // A cached file returns at once, without switching to the IO dispatcher.
        imageFile?.let {
            return it
        }

        imageFile = withContext(Dispatchers.IO) {
            // submit returns a future and get blocks until Glide finishes, which is why this runs
            // on the IO dispatcher; any exception from the load becomes null through runCatching.
            val fileFuture =
                Glide.with(this@DrawDetailsActivity2).asFile().load(drawItem?.img).submit()
            runCatching { fileFuture.get() }.getOrNull()
        }

        return imageFile
    }


}
