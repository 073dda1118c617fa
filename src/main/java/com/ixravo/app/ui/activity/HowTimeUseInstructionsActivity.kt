/*
 * Fills one TextView with text that mixes plain and bold runs, by building a styled string and
 * then setting an immutable copy of it.
 */
package com.ixravo.app.ui.activity

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.app.R

class HowTimeUseInstructionsActivity :
    AppCompatActivity(R.layout.activity_how_time_use_instructions) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val htmlText = findViewById<TextView>(R.id.howTimeText2)
        val spannableBuilder = SpannableStringBuilder()
        spannableBuilder.append("为此我们提供了")
        // Each bold run gets its own StyleSpan covering only the text appended with it; the
        // inclusive-exclusive flag matters only if text is later inserted at the span's edges.
        spannableBuilder.append("后台制作功能",StyleSpan(Typeface.BOLD),Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableBuilder.append("，您可以点击“返回”按钮，浏览其他作品，")
        spannableBuilder.append("制作完app会给你提示！",StyleSpan(Typeface.BOLD),Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        htmlText.text = SpannedString(spannableBuilder)
    }
}
