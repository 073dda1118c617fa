/*
 * Collects a text prompt, a style, a size pair, a standard-or-big choice, an optional artist and
 * an optional reference image, then submits a drawing request. Each SelectorGroup maps its option
 * views to values, and its liveData holds the chosen (view, value) pair, which is read only when
 * the user taps startMake. The view model holds the reference image file and the similarity value,
 * and the observers in onCreate keep the image switcher, the preview and the seek label in step
 * with them. A picked gallery image is copied into the external cache first, and then that file is
 * stored in the view model.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.startActivity
import com.ixravo.app.R
import com.ixravo.app.bean.DrawSizeEnum
import com.ixravo.app.dialog.UserTryDialog
import com.ixravo.app.model.AiDrawViewModel
import com.ixravo.app.view.SelectorGroup
import com.norritra.sign.AccountManager
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.android.synthetic.main.activity_ai_draw.*
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

/**
 * AI 绘画主页面, 包含输入栏-比例设置-风格设置-图片设置
 */

class AiDrawActivity : AppCompatActivity(R.layout.activity_ai_draw) {
    /**
     * Read from the TEXT_KEY extra, so it is null when the screen is opened without text.
     */
    private val preText by intentExtras<String?>(TEXT_KEY)
    private val selectorStyleGroup by lazy { SelectorGroup<String>() }
    /**
     * Each option holds two sizes: the first is sent for a standard image and the last for a big
     * image.
     */
    private val selectorSizeGroup by lazy { SelectorGroup<List<DrawSizeEnum>>() }
    private val selectorIsBigGroup by lazy { SelectorGroup<Boolean>() }
    private val selectorArtistGroup by lazy { SelectorGroup<String>() }
    private val aiDrawViewModel by lazy { ViewModelProvider(this).get(AiDrawViewModel::class.java) }
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    companion object {
        private const val PICK_IMAGE_CODE = 22
        private const val TEXT_KEY = "text_k"
        /**
         * Without text the screen opens directly. With text, only VIP accounts open it, and any
         * other account is sent to OpenVipActivity instead.
         */
        fun start(text: String? = null) {
            if (text == null) {
                startActivity<AiDrawActivity>()
            } else if (AccountManager.isVip) {
                startActivity<AiDrawActivity>(TEXT_KEY to text)
            } else OpenVipActivity.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        aiDrawStandard.isSelected = true
        preText?.let { aiDrawWords.setText(it) }
        // Style values come from each view's tag through toString(), so a view without a tag would
        // yield the string "null".
        selectorStyleGroup.initSelector(
            style1 to style1.tag.toString(),
            style2 to style2.tag.toString(),
            style3 to style3.tag.toString(),
            style4 to style4.tag.toString(),
            style5 to style5.tag.toString(),
            style6 to style6.tag.toString(),
            style7 to style7.tag.toString(),
            style8 to style8.tag.toString(),
            style9 to style9.tag.toString(),
            style10 to style10.tag.toString(),
            style11 to style11.tag.toString(),
            style12 to style12.tag.toString(),
            style13 to style13.tag.toString(),
            style14 to style14.tag.toString(),
            style15 to style15.tag.toString(),
            style16 to style16.tag.toString(),
            style17 to style17.tag.toString(),
        )
        selectorSizeGroup.initSelector(
            drawSize1 to listOf(DrawSizeEnum.square512s, DrawSizeEnum.square1024m),
            drawSize2 to listOf(DrawSizeEnum.phone360s, DrawSizeEnum.phone720m),
            drawSize3 to listOf(DrawSizeEnum.computer360s, DrawSizeEnum.computer720m),
        )
        selectorIsBigGroup.initSelector(
            standardImg to false,
            bigImg to true,
        )
        // An artist value is added to the prompt only when it is not empty, so an option whose tag
        // is empty adds nothing.
        selectorArtistGroup.initSelector(
            artistNot to artistNot.tag.toString(),
            artist1 to artist1.tag.toString(),
            artist2 to artist2.tag.toString(),
            artist3 to artist3.tag.toString(),
            artist4 to artist4.tag.toString(),
            artist5 to artist5.tag.toString(),
            artist6 to artist6.tag.toString(),
            artist7 to artist7.tag.toString(),
            artist8 to artist8.tag.toString(),
            artist9 to artist9.tag.toString(),
            artist10 to artist10.tag.toString(),
        )
        initListener()

        // The switcher advances only when what it shows disagrees with whether a file exists. For
        // example, if referenceImageView is showing and file is null, true xor false is true and
        // it flips. If a file exists, true xor true is false and it stays.
        aiDrawViewModel.choiceImageFile.observe(this) { file ->
            if ((referenceImageSwitcher.currentView == referenceImageView) xor (file != null)) referenceImageSwitcher.showNext()
            if (file == null) {
                referenceImage.setImageDrawable(null)
            } else {
                Glide.with(this).load(file).into(referenceImage)
            }
        }
        aiDrawViewModel.similar.observe(this) { seekValue.text = "$it" }
    }


    private fun initListener() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for every progress change, including changes not made by the user, so
                // similar always follows the bar.
                aiDrawViewModel.similar.value = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Set once here because preText may already have filled the field before the watcher below
        // is registered.
        textCount.text = "${aiDrawWords.text?.length?:0}/300"
        aiDrawWords.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                textCount.text = "${s?.length?:0}/300"
            }
        })

        cleanText.setOnClickListener { aiDrawWords.setText("") }
        // Clearing the file fires the observer, which switches back and empties the preview.
        referenceImageClose.setOnClickListener { aiDrawViewModel.choiceImageFile.value = null }
        addReferenceImage.setOnClickListener {
            startActivityForResult(
                Intent(
                    Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ), PICK_IMAGE_CODE
            )
        }
        generate_avatar_des.setOnClickListener { startActivity(Intent(this, UseTutorialActivity::class.java)) }
        randomWords.setOnClickListener {
            lifecycleScope.launch {
                // Suspends inside lifecycleScope, so the result is dropped if the activity is
                // destroyed first.
                val response = aiDrawViewModel.getRandomWord()
                if (response.isSuccess()) {
                    aiDrawWords.setText(response.date?.entry)
                    aiDrawWords.requestLayout()
                } else toast(response.msg)
            }
        }
        startMake.setOnClickListener {
            // A user who is not logged in goes to login before any validation or request happens.
            if (AccountManager.user == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            var words = aiDrawWords.text.toString()
            // Appends the artist after a comma, so "cat" with artist "X" becomes "cat,X".
            selectorArtistGroup.liveData.value?.second?.let { if (it.isNotEmpty()) words += ",$it" }
            val promptType = selectorStyleGroup.liveData.value?.second
            val size = selectorSizeGroup.liveData.value?.second

            if (promptType == null) {
                toast("请选择风格")
                return@setOnClickListener
            }
            if (size == null) {
                toast("请选择大小")
                return@setOnClickListener
            }
            // The request runs only inside the callback that UserTryDialog.showTryUseDialog
            // invokes.
            UserTryDialog.showTryUseDialog(this@AiDrawActivity) {
                lifecycleScope.launch {
                    loadingDialog.show()
                    //判断是否最高分辨率还是最低分辨率
                    val isBigSize = selectorIsBigGroup.liveData.value?.second ?: false
                    // Picks from the size pair. With drawSize1 and the big option it sends
                    // square1024m, and otherwise square512s; when nothing is chosen the isBigGroup
                    // defaults to false.
                    val bean = aiDrawViewModel.drawing(words, promptType, if (isBigSize) size.last() else size.first())
                    if (bean.isSuccess()) {
                        // The production screen opens only when a task id comes back. A success
                        // without a taskId just closes the loading dialog.
                        bean.date?.taskId?.let { taskId -> InProductionActivity.start(taskId) }
                    } else toast(bean.msg)
                    // Reached after both the success and the failure branch, so the dialog closes
                    // either way.
                    loadingDialog.dismiss()
                }
            }
        }
    }

    /**
     * Only the PICK_IMAGE_CODE request is handled. When no image comes back, data is null and
     * nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_IMAGE_CODE -> {
                data?.data?.let { uri ->
                    //创建本地缓存目录
                    val file = File(externalCacheDir, System.currentTimeMillis().toString() + ".jpg")
                    // Creates the cache directory only when it is not already a directory.
                    if (file.parentFile?.isDirectory != true) file.parentFile?.mkdirs()

                    // Copies the whole image into memory with readBytes and then writes it out;
                    // both streams are closed by use.
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        FileOutputStream(file).use { outputStream -> outputStream.write(inputStream.readBytes()) }
                    }
                    // Setting the value fires the observer, which shows the image panel and loads
                    // the file with Glide.
                    aiDrawViewModel.choiceImageFile.value = file
                }
            }
        }
    }
}
