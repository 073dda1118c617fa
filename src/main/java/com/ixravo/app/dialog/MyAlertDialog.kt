/*
 * Shows a centered, full-width confirmation dialog with a title, a message and two buttons from
 * R.layout.dialog_myalert. Each setter stores its text and also writes it to the view if found,
 * then returns the dialog for chaining. onCreate copies the stored values into the views and wires
 * both buttons to run their optional action and then dismiss.
 */
package com.ixravo.app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.ixravo.app.R

class MyAlertDialog constructor(context: Context) : Dialog(context) {

    /**
     * A transparent, unpadded decor view lets the layout's own background and margins define the
     * look.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_myalert)
    }

    /**
     * These defaults show until the setters replace them.
     */
    private  var title :String="标题"
    private var content="内容"
    private var positiveText="确定"
    private var negativeText="取消"
    private var okAction:(()->Unit ) ?= null

    private var cancelAction:(()->Unit ) ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.myAlertTitle)?.text = title
        findViewById<TextView>(R.id.myAlertContent)?.text = content
        // The ok and cancel views must exist in the layout, since they are looked up without null
        // checks, unlike title and content.
        findViewById<TextView>(R.id.myAlertOk).text = positiveText
        findViewById<TextView>(R.id.myAlertCancel).text = negativeText
        findViewById<TextView>(R.id.myAlertCancel).setOnClickListener {
            cancelAction?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.myAlertOk).setOnClickListener {
            okAction?.invoke()
            dismiss()
        }
    }

    fun setTitle(title: String):MyAlertDialog {
        this.title=title
        findViewById<TextView>(R.id.myAlertTitle)?.text = title
        return this
    }


    fun setMessage(content: String):MyAlertDialog {
        this.content=content
        findViewById<TextView>(R.id.myAlertContent)?.text = content
        return this
    }

    fun setPositiveButton(text: String, action:(() -> Unit)):MyAlertDialog {
        positiveText=text
        findViewById<TextView>(R.id.myAlertOk).text = positiveText
        okAction = action
        return this
    }

    /**
     * With no action, cancel only dismisses the dialog.
     */
    fun setNegativeButton(text: String,action:(()->Unit)?=null):MyAlertDialog {
        negativeText = text
        findViewById<TextView>(R.id.myAlertCancel)?.text = text
        cancelAction = action
        return this
    }



}
