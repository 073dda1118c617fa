/*
 * Shows a progress screen for a drawing task whose id arrives in the intent. It polls the view
 * model every half second until the task reports status 1 or the response carries code 444. On
 * success it clears the running id held by AiDrawFragment, publishes a completion state and opens
 * the result screen; on code 444 it shows the message in a dialog. If the screen is destroyed
 * before either outcome, the companion restarts the same poll in GlobalScope, which posts a notice
 * or empty state instead of navigating.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.ixravo.app.R
import com.ixravo.app.bean.DrawState
import com.ixravo.app.model.AiDrawViewModel
import com.ixravo.app.ui.fragment.AiDrawFragment
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InProductionActivity : AppCompatActivity(R.layout.activity_in_production) {

    companion object {
        private const val TASK_ID_KEY = "task_id_k"

        /**
         * Uses the top activity as the launching context, so callers need no context of their own;
         * the task id is the only extra.
         */
        fun start(taskId: String) {
            topActivity.startActivity(
                Intent(
                    topActivity,
                    InProductionActivity::class.java
                ).putExtras(bundleOf(TASK_ID_KEY to taskId))
            )
        }

        /**
         * A single background poll shared by all instances: starting a new one cancels the
         * previous one, so at most one task is followed after its screen closes.
         */
        private var job: Job? = null
        private fun pollingTask(taskId: String) {
            job?.cancel()
            job = GlobalScope.launch {
                val aiDrawViewModel = AiDrawViewModel()
                var result = aiDrawViewModel.getDrawing(taskId)
                while (true) {
                    // Status is read before the half-second wait, so each decision applies to the
                    // response fetched in the previous pass; code 444 is checked only when the
                    // status is not 1.
                    val success = (result.date?.status == 1)
                    delay(500)
                    if (success) {
                        AiDrawFragment.removeRunDrawId()
                        // postValue is used because GlobalScope.launch without a dispatcher runs
                        // off the main thread.
                        AiDrawFragment.runDrawLiveData.postValue(DrawState.DrawCompleteNotice)
                        break
                    } else {
                        if (result.code == 444) {
                            AiDrawFragment.runDrawLiveData.postValue(DrawState.EmptyState)
                            break
                        }
                        result = aiDrawViewModel.getDrawing(taskId)
                    }

                }
            }
        }

    }


    private val aiDrawViewModel by lazy {
        ViewModelProvider(this)[AiDrawViewModel::class.java]
    }

    private val taskId by intentExtras<String?>(TASK_ID_KEY)
    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Glide.with(this).load(R.drawable.gif_in_production).into(findViewById<ImageView>(R.id.runDrawIcon))
        lifecycleScope.launch {
            // Without an id nothing is polled, and onDestroy also skips the background poll.
            if (taskId == null) {
                toast("未传入taskId")
                loadingDialog.dismiss()
                return@launch
            }
            AiDrawFragment.putRunDrawId(taskId ?: "")
            // Assigning value directly works because lifecycleScope runs this coroutine on the
            // main thread.
            AiDrawFragment.runDrawLiveData.value = DrawState.DrawRun
            var result = aiDrawViewModel.getDrawing(taskId ?: "")
            while (true) {
                val success = (result.date?.status == 1)
                delay(500)
                if (success) {
                    // Set before finish so that onDestroy does not start a background poll for a
                    // task that is already done.
                    isComplete = true
                    AiDrawFragment.removeRunDrawId()
                    AiDrawFragment.runDrawLiveData.value = DrawState.DrawCompleteState
                    result.date?.run {
                        DrawableResultActivity.start(this)
                        finish()
                    }
                    break
                } else {
                    if (result.code == 444) {
                        findViewById<TextView>(R.id.drawState).text = result.msg
                        AlertDialog.Builder(this@InProductionActivity)
                            .setTitle("提示")
                            .setMessage(result.msg)
                            .setPositiveButton("确定") { _, _ ->
                                isComplete = true
                                finish()
                            }.show()
                        // Returns rather than breaking, so the dialog stays up; isComplete stays
                        // false until the button is pressed, so closing the screen any other way
                        // still starts the background poll.
                        return@launch
                    }
                    result = aiDrawViewModel.getDrawing(taskId ?: "")
                }

            }
            loadingDialog.dismiss()
        }

    }

    private var isComplete = false

    override fun onDestroy() {
        // A task left unfinished when the screen closes keeps being polled in the background, so
        // the user can browse elsewhere and still be notified; a screen recreated for a
        // configuration change polls it itself.
        if (taskId != null && (!isComplete) && !isChangingConfigurations) {
            pollingTask(taskId ?: "")
        }
        super.onDestroy()
    }
}
