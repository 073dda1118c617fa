/*
 * Collects feedback text and a contact number from two input fields and submits them through
 * FeedbackViewModel.sendFeedback inside the activity's lifecycleScope. A tap on the submit view
 * first requires a non-null AccountManager.userId and opens LoginActivity otherwise. It then
 * rejects empty fields, checking feedback before phone. While the request runs, the lazily created
 * loading dialog is shown; a successful result closes the activity, otherwise the result's msg is
 * toasted.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.model.FeedbackViewModel
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {
    /**
     * Resolved on first tap, after the activity is attached; ViewModelProvider hands back the same
     * instance across configuration changes.
     */
    private val feedbackViewModel: FeedbackViewModel by lazy {
        ViewModelProvider(this)[FeedbackViewModel::class.java]
    }

    val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(context = this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.submitFeedback).setOnClickListener {
            val feedback = findViewById<EditText>(R.id.feedbackContent).text.toString()
            val phone = findViewById<EditText>(R.id.feedbackPhone).text.toString()
            val userId = AccountManager.userId
            // Checked before field validation, so a signed-out user goes to login even when both
            // fields are empty.
            if (userId == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }
            // isEmpty does not trim, so whitespace-only input passes; when both fields are empty
            // only the feedback prompt is shown.
            if (feedback.isEmpty() || phone.isEmpty()) {
                if (feedback.isEmpty()) {
                    toast("请输入反馈建议")
                    return@setOnClickListener
                }
                toast("请输入联系方式")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                feedbackViewModel.sendFeedback(userId, phone, feedback)
                    .let { res ->
                        if (res.isSuccess()) {
                            toast("提交成功")
                            finish()
                        } else {
                            toast(res.msg)
                        }
                    }
                // Reached on both branches; finish() only schedules closing, so the dialog is
                // still dismissed after a success.
                loadingDialog.dismiss()
            }
        }

    }
}
