/*
 * Top bar view that inflates one of two layouts, chosen by the isBright attribute, then sets the
 * title text and size from XML attributes. When the context is an Activity, it also sets the
 * status bar font to match the layout and makes the back icon finish that Activity. setTitle
 * changes the title after creation.
 */
package com.telnolin.myutils.action

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.telnolin.myutils.R
import com.telnolin.myutils.utils.sp2px

/**
 * 顶部菜单栏
 */
class ActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The TypedArray is used all through init and recycled only after the last read, so any
        // new attribute reads must come before recycle.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        val styleBright = ta.getBoolean(R.styleable.ActionBar_isBright, true)
        // Both layouts must contain goBack and titleText, because the lookups below assume those
        // views exist.
        if (styleBright) {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar_myutils, this, true)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar2_myutils, this, true)
        }

        fitsSystemWindows = true

        if (context is Activity) {
            // The bright style, which is the default, gets dark status bar text.
            ImmersionBar.with(context).statusBarDarkFont(styleBright).init()

            findViewById<ImageView>(R.id.goBack)
                    .setOnClickListener {
                        context.finish()
                    }
        }

        findViewById<TextView>(R.id.titleText)
                .setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    ta.getDimension(R.styleable.ActionBar_titleTextSize, sp2px(19.0f).toFloat())
                )

        findViewById<TextView>(R.id.titleText)
                .text = ta.getString(R.styleable.ActionBar_title)

        ta.recycle()

    }

    fun setTitle(text: CharSequence) {
        findViewById<TextView>(R.id.titleText)
            .text = text
    }

}
