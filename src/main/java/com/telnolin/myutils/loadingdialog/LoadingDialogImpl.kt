/*
 * Holds one Dialog built from a layout, and create(Context) must run before either show. The
 * setters return this for chaining and do nothing if no dialog exists yet. Both show methods throw
 * IllegalStateException in that case.
 */
package com.telnolin.myutils.loadingdialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.telnolin.myutils.R
import com.telnolin.myutils.createDialog

class LoadingDialogImpl : ILoadingDialog {
    private var mProgressDialog: Dialog? = null


    override fun create(context: Context): ILoadingDialog {
        mProgressDialog = createDialog(context, R.layout.dialog_loading_myutils)
        return this
    }

    override fun setMessage(text: String): ILoadingDialog {
        mProgressDialog?.findViewById<TextView>(R.id.dialogMsg)?.text = text
        return this
    }

    override fun setCancelable(cancelable: Boolean): ILoadingDialog {
        mProgressDialog?.setCancelable(cancelable)
        return this
    }

    override fun show() {
        // The text resets to a fixed default on every call, so a message from an earlier show(msg)
        // does not carry over.
        setMessage("请稍后...")
        mProgressDialog?.show() ?: throw IllegalStateException("请先调用 create(Context) 方法创建对话框")
    }

    override fun show(msg: String) {
        setMessage(msg)
        mProgressDialog?.show() ?: throw IllegalStateException("请先调用 create(Context) 方法创建对话框")
    }

    override fun dismiss() {
        // Calling this before create is a no-op.
        mProgressDialog?.dismiss()
    }
}
