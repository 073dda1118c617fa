/*
 * Shows one drawing item passed in as a Moshi JSON argument: its image, its title and a prompt
 * text that stays blurred until unlocked. The lock state lives in the isUnlock LiveData, which is
 * set from the item's own flag or from a view-model check whenever the account's user info emits.
 * Its observer swaps the prompt text, the button label and the locked badge. The draw button
 * either opens the drawing screen with the prompt or asks the view model to unlock it, while
 * downloadAction and shareAction share downloadImage's cached file.
 */
package com.ixravo.app.ui.fragment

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
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.arguments
import com.dylanc.longan.shareImage
import com.dylanc.longan.withArguments
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.dialog.RechargeCoinDialog
import com.ixravo.app.huaweiShareImageBug
import com.ixravo.app.model.WorksUnlockViewModel
import com.ixravo.app.ui.activity.AiDrawActivity
import com.ixravo.app.ui.activity.LoginActivity
import com.ixravo.app.ui.activity.SetWallpaperActivity
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.moshi.toJsonWithMoshi
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawDetailsFragment : Fragment(R.layout.fragment_draw_details) {

    private val worksUnlockViewModel by lazy {
        ViewModelProvider(this)[WorksUnlockViewModel::class.java]
    }

    /**
     * Starts false, so the first render is the locked, blurred state; it turns true from the item
     * flag, the unlock check or a successful unlock, and goes back to false only when the check
     * returns null.
     */
    private val isUnlock = MutableLiveData<Boolean>(false)

    /**
     * Reverses the JSON encoding done in newInstance; it is null when the argument is missing,
     * which is why every use below goes through a safe call.
     */
    private val drawItem by lazy {
        arguments<String>(DRAW_ITEM_KEY).value?.fromJsonWithMoshi(DrawItemBean::class.java)
    }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }

    private val rechargeCoinDialog by lazy {
        RechargeCoinDialog(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Glide.with(this).load(drawItem?.img).into(requireView().findViewById<ImageView>(R.id.worksImg))
        requireView().findViewById<TextView>(R.id.worksTitle).text = drawItem?.name
        // Runs the check again on each user info emission, so logging in while this screen is open
        // refreshes the lock state.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            lifecycleScope.launch {
                // An item whose unlock field is "1" counts as unlocked without asking the view
                // model.
                if (drawItem?.unlock == "1") {
                    isUnlock.value = true
                } else {
                    // This is null either when the item has no id or when isUnlockWorks returns
                    // null, and both cases are treated as locked.
                    val ret = drawItem?.id?.run { worksUnlockViewModel.isUnlockWorks(this) }
                    if (ret == null) {
                        isUnlock.value = false
                        return@launch
                    }
                    if (ret.isUnlock) {
                        isUnlock.value = true
                    } else {
                        // A negative answer only logs and leaves isUnlock at its current value.
                        iLog("未被解锁")
                    }
                }
            }
        }
        isUnlock.observe(viewLifecycleOwner) {
            if (it == true) {
                requireView().findViewById<TextView>(R.id.worksDes).text = drawItem?.entry
                requireView().findViewById<TextView>(R.id.drawImg).text = "画同款"
                requireView().findViewById<TextView>(R.id.isUnlockLabel).visibility = View.GONE
            } else {
                // Blur the prompt text until it is unlocked
                val spannableString =
                    SpannableString(drawItem?.entry.toString())
                // The span covers index 0 up to the prompt's length, so a blur radius of 12 hides
                // the whole text while the words keep their layout.
                spannableString.setSpan(
                    MaskFilterSpan(BlurMaskFilter(12f, BlurMaskFilter.Blur.NORMAL)), 0,
                    drawItem?.entry?.length ?: 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                requireView().findViewById<TextView>(R.id.worksDes).run {
                    text = spannableString
                }
                requireView().findViewById<TextView>(R.id.drawImg).text = "解锁提示词"
                requireView().findViewById<TextView>(R.id.isUnlockLabel).visibility = View.VISIBLE
            }
        }
        initListener()
    }

    private fun initListener() {
        requireView().findViewById<TextView>(R.id.settingWallpaper).setOnClickListener {
            // Setting a wallpaper needs only the image URL and works whether or not the prompt is
            // unlocked.
            val img = drawItem?.img
            if (img == null) {
                toast("图片为空")
                return@setOnClickListener
            }
            SetWallpaperActivity.start(img)
        }
        requireView().findViewById<TextView>(R.id.drawImg).setOnClickListener {
            // The same button draws when unlocked and unlocks when locked, and its label is kept
            // in step by the isUnlock observer.
            if (isUnlock.value == true) {
                AiDrawActivity.start(drawItem?.entry)
                requireActivity().finish()
            } else {
                val id = drawItem?.id
                if (id == null) {
                    toast("获取id失败")
                    return@setOnClickListener
                }
                // A guest is sent to LoginActivity before any unlock request is made.
                if (AccountManager.userId == null) {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                    return@setOnClickListener
                }
                lifecycleScope.launch {
                    loadingDialog.show()
                    val ret = worksUnlockViewModel.unlockWorks(id)
                    // The dialog is dismissed before the result is checked, so it closes on both
                    // success and failure.
                    loadingDialog.dismiss()
                    if (ret.isSuccess()) {
                        // Setting true fires the observer, which reveals the prompt and relabels
                        // the button.
                        isUnlock.value = true
                        toast("解锁提示词成功")
                    } else {
                        toast(ret.msg)
                        // Every failed result shows its message and then offers the recharge
                        // dialog, whatever the reason for the failure.
                        rechargeCoinDialog.show()
                    }
                }
            }
        }
    }

    /**
     * Shared by downloadAction and shareAction, this stays null until a download succeeds, so a
     * failed download is retried on the next call.
     */
    private var imageFile: File? = null
    fun downloadAction() {
        lifecycleScope.launch {
            loadingDialog.show()
            val image = downloadImage()
            if (image == null) {
                toast("图片下载失败")
                loadingDialog.dismiss()
                return@launch
            }
            val folder = File(
                "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_DCIM}",
            )
            // The mkdirs result is not checked; if the folder cannot be made, copyTo throws and
            // the save is reported as failed.
            if (!folder.exists()) {
                folder.mkdirs()
            }
            // The timestamp file name keeps repeated saves from colliding. copyTo fails if the
            // target already exists.
            val saved = runCatching { image.copyTo(File(folder, "${System.currentTimeMillis()}.jpg")) }
            toast(if (saved.isSuccess) "保存成功" else "保存失败")
            loadingDialog.dismiss()
        }
    }

    fun shareAction() {
        lifecycleScope.launch {
            loadingDialog.show()
            downloadImage()?.let {
                // The cached file is turned into a content Uri through MyUtilFileProvider so
                // another app can read it.
                shareImage(MyUtilFileProvider.getFileUri(it.huaweiShareImageBug()))
                loadingDialog.dismiss()
            } ?: run {
                toast("图片下载失败")
                loadingDialog.dismiss()
            }
        }
    }

    // Downloads the image once and reuses the cached file afterwards
    private suspend fun downloadImage(): File? {
        // After the first success, later calls return the same file without touching the network.
        if (imageFile != null) return imageFile
        // Glide's submit().get() blocks until the file is ready, so it must run on the IO
        // dispatcher and not on the main thread. If the load fails, get() throws and this
        // returns null.
        imageFile = withContext(Dispatchers.IO) {
            runCatching {
                Glide
                    .with(this@DrawDetailsFragment)
                    .asFile()
                    .load(drawItem?.img)
                    .submit()
                    .get()
            }.getOrNull()
        }
        return imageFile
    }

    companion object {

        private const val DRAW_ITEM_KEY = "draw_item_k"

        /**
         * The item travels as a JSON string in the arguments bundle, and drawItem decodes it again
         * under the same key.
         */
        fun newInstance(drawItem: DrawItemBean): DrawDetailsFragment {
            return DrawDetailsFragment().withArguments(
                DRAW_ITEM_KEY to drawItem.toJsonWithMoshi()
            )
        }
    }
}
