/*
 * Builds dialogs from a layout; the extension form only passes its receiver as the context to the
 * top-level function.
 */
package com.telnolin.myutils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

/**
 * 用布局创建一个无标题、透明背景的对话框，未show
 */
fun createDialog(context: Context, layoutId: Int): Dialog {
    return Dialog(context).apply {
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
        // The layout draws its own background and corners.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}

@JvmName("createDialogSelf")
fun Context.createDialog(layoutId: Int): Dialog = createDialog(this, layoutId)
