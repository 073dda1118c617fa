/*
 * Centered dialog that collects report text and, on confirm, closes itself, then shows a loading
 * indicator for 500 ms followed by a success toast.
 */
package com.ixravo.app.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ixravo.app.R
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReportDialog(private val context: ComponentActivity) : Dialog(context) {

    /**
     * Built from the host activity rather than from this dialog, on first access.
     */
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(context) }

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_report)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.cancelReport).setOnClickListener { dismiss() }
        val reportText = findViewById<EditText>(R.id.reportText)
        // Only an empty string is rejected, so text made of spaces alone passes the check.
        findViewById<View>(R.id.sureReport).setOnClickListener {
            // An empty entry shows the toast and keeps the dialog open for the user to fill in.
            if (reportText.text.toString().isEmpty()) {
                toast("请输入举报内容")
                return@setOnClickListener
            }
            dismiss()
            // The dialog is already dismissed here; the coroutine runs on the activity's
            // lifecycleScope, so the half-second loading display and toast happen after the dialog
            // is gone and are cancelled if the activity is destroyed.
            context.lifecycleScope.launch {
                loadingDialog.show("提交中...")
                delay(500)
                toast("提交成功")
                loadingDialog.dismiss()
            }
        }
    }

}
