/*
 * Contract for a loading dialog whose setters return the dialog itself, so calls can be chained.
 */
package com.telnolin.myutils.loadingdialog

import android.content.Context

/**
 * 加载对话框，先create再show
 */
interface ILoadingDialog {
    fun create(context: Context): ILoadingDialog

    fun setMessage(text: String): ILoadingDialog

    fun setCancelable(cancelable: Boolean): ILoadingDialog

    fun show()

    fun show(msg: String)

    fun dismiss()
}
