/*
 * Takes one image picked elsewhere and turns it into styled avatar variants. When the screen
 * opens, it reads the image path from the launch intent and encodes the image as base64. It shows
 * the original image in all four slots as a preview, then requests the pixar-style variant from
 * the view model to fill slot 2. The unlock buttons for slots 3 and 4 later send the same base64
 * string along with the stored picId, so each later request refers to the previous result. Tapping
 * a slot opens its full image only once that slot's image URL is known.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.dylanc.longan.topActivity
import com.ixravo.app.R
import com.ixravo.app.bean.AvatarType
import com.ixravo.app.model.MakeAvatarViewModel
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.utils.imageToBase64Str
import kotlinx.android.synthetic.main.activity_make_avatar.*
import kotlinx.coroutines.launch

class MakeAvatarActivity : AppCompatActivity(R.layout.activity_make_avatar) {

    /**
     * Read from the intent extras under PATH_KEY, so it is null if the activity was started
     * without a path.
     */
    private val imagePath by intentExtras<String>(PATH_KEY)

    /**
     * Created on first use and bound to this activity as its context.
     */
    internal val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * 原图的base64值
     */
    var base64Image: String? = null

    /**
     * Scoped to this activity, so the same view model instance serves the first request and both
     * unlock requests.
     */
    internal val makeAvatarViewModel: MakeAvatarViewModel by lazy {
        ViewModelProvider(this)[MakeAvatarViewModel::class.java]
    }

    /**
     * 生成图片的id
     */
    var picId: String? = null

    /**
     * 皮克斯风格对应的图片
     */
    private var generateImage2: String? = null

    /**
     * 3D卡通风格对应的图片
     */
    var generateImage3: String? = null

    /**
     * 天使风格对应的图片
     */
    var generateImage4: String? = null

    companion object {
        private const val PATH_KEY = "path_k"

        /**
         * Uses topActivity as the context, so the screen is launched from whichever activity is
         * currently in front, with the path carried in a bundle under PATH_KEY.
         */
        fun start(path: String) {
            topActivity.startActivity(
                Intent(
                    topActivity,
                    MakeAvatarActivity::class.java
                ).putExtras(
                    bundleOf(PATH_KEY to path)
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs in lifecycleScope, so the suspending request is cancelled when the activity is
        // destroyed and does not block the main thread.
        lifecycleScope.launch {
            loadingDialog.show()
            // With no path, the coroutine stops here and nothing is encoded, shown or requested.
            val path = imagePath ?: return@launch
            // Kept in a field because both unlock handlers resend this same string.
            base64Image = imageToBase64Str(path)

            Glide.with(originalPic).load(path)
                .placeholder(R.drawable.shape_make_avatar)
                .into(originalPic)
            // The generated slots show the original image as a preview until a result replaces it.
            Glide.with(generatePic2).load(path)
                .placeholder(R.drawable.shape_make_avatar)
                .into(generatePic2)
            Glide.with(generatePic3).load(path)
                .placeholder(R.drawable.shape_make_avatar)
                .into(generatePic3)
            Glide.with(generatePic4).load(path)
                .placeholder(R.drawable.shape_make_avatar)
                .into(generatePic4)

            // The first request passes no picId; its returned id is the one that later unlock
            // requests send.
            val result = makeAvatarViewModel.avatarGenera(base64Image!!, AvatarType.pixar)

            if (result.isSuccess()) {
                picId = result.getDate()?.id
                generateImage2 = result.getDate()?.img
                Glide.with(generatePic2)
                    .load(result.getDate()?.img)
                    .placeholder(R.drawable.shape_make_avatar)
                    .into(generatePic2)
                // Hiding the blur and VIP overlays marks slot 2 as generated.
                vague2.visibility = View.GONE
                vipFlag2.visibility = View.GONE
            } else {
                // An empty message is only logged, and the toast is still shown.
                if (result.msg.isEmpty()){
                    iLog("未返回错误信息")
                }
                toast(result.msg)
            }
            loadingDialog.dismiss()
        }

        initListener()
    }

    private fun initListener() {
        // The first slot opens the original file path rather than a generated URL.
        avatar1.setOnClickListener {
            SeePhotoActivity.start(imagePath!!)
        }
        avatar2.setOnClickListener {
            // A tap does nothing until this slot's image URL has been stored.
            generateImage2?.let { it1 ->
                SeePhotoActivity.start(it1)
            }
        }
        avatar3.setOnClickListener {
            generateImage3?.let { it1 ->
                SeePhotoActivity.start(it1)
            }
        }
        avatar4.setOnClickListener {
            generateImage4?.let { it1 ->
                SeePhotoActivity.start(it1)
            }
        }

        unlock3.setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                // Sends the picId from the most recent successful result together with the
                // original image.
                val m =
                    makeAvatarViewModel.avatarGenera(base64Image!!, AvatarType._3d_cartoon, picId)
                if (!m.isSuccess()) {
                    toast(m.msg)
                    loadingDialog.dismiss()
                    return@launch
                }
                // picId is replaced only when the response carries an id, so a missing id keeps
                // the previous value.
                m.getDate()?.id?.let {
                    picId = it
                }
                generateImage3 = m.getDate()?.img
                Glide.with(generatePic3)
                    .load(m.getDate()?.img)
                    .placeholder(R.drawable.shape_make_avatar)
                    .into(generatePic3)
                // Hiding the unlock button stops the same style from being requested again.
                unlock3.visibility = View.GONE
                vague3.visibility = View.GONE
                vipFlag3.visibility = View.GONE
                loadingDialog.dismiss()
            }
        }
        // Works the same way as unlock3, but for the angel style and slot 4.
        unlock4.setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                val m =
                    makeAvatarViewModel.avatarGenera(base64Image!!, AvatarType.angel, picId)
                if (!m.isSuccess()) {
                    toast(m.msg)
                    loadingDialog.dismiss()
                    return@launch
                }
                m.getDate()?.id?.let {
                    picId = it
                }
                generateImage4 = m.getDate()?.img
                Glide.with(generatePic4)
                    .load(m.getDate()?.img)
                    .placeholder(R.drawable.shape_make_avatar)
                    .into(generatePic4)
                unlock4.visibility = View.GONE
                vague4.visibility = View.GONE
                vipFlag4.visibility = View.GONE
                loadingDialog.dismiss()
            }
        }
        // Closes this screen and returns to the previous one.
        moreModel.setOnClickListener {
            finish()
        }
    }

}
