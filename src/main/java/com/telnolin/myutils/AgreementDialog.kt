/*
 * Shows the first-launch agreement dialog unless the user has already agreed. The title and body
 * are filled in, and the body gets two tappable links built by link. The yes button stores the
 * agreement flag before dismissing and calling onAgree, so later launches skip the dialog even if
 * onAgree fails. The dialog cannot be cancelled, so only its two buttons close it.
 */
package com.telnolin.myutils

import android.app.Activity
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import com.telnolin.myutils.utils.SPUtil

/**
 * 首次启动的用户协议与隐私政策弹窗
 */
object AgreementDialog {
    private const val AGREE_KEY = "agreement_agree_k"

    /**
     * Once agreed (remembered in SPUtil), onAgree runs at once and no dialog is shown. "No"
     * refuses: the dialog closes and the activity finishes.
     */
    fun showDialog(activity: Activity, onAgree: () -> Unit) {
        if (SPUtil.getInstance().getBoolean(AGREE_KEY, false)) {
            onAgree()
            return
        }
        createDialog(activity, R.layout.dialog_agreement_new).apply {
            setCancelable(false)
            findViewById<TextView>(R.id.agreementTitle).text = "欢迎使用${BaseConstant.appName}"
            findViewById<TextView>(R.id.agreementContent).apply {
                text = content(activity)
                // LinkMovementMethod is what makes the ClickableSpans in the text respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
            findViewById<View>(R.id.yes).setOnClickListener {
                SPUtil.getInstance().putBoolean(AGREE_KEY, true)
                dismiss()
                onAgree()
            }
            findViewById<View>(R.id.no).setOnClickListener {
                dismiss()
                activity.finish()
            }
        }.show()
    }

    private fun content(activity: Activity): CharSequence {
        val builder = SpannableStringBuilder()
        builder.append("感谢您使用${BaseConstant.appName}！我们依据相关法律制定了")
        // Each link opens its own page, using the given activity as the context.
        link(builder, "《用户协议》") { AgreementContentActivity.startAgreementActivity(activity) }
        builder.append("和")
        link(builder, "《隐私政策》") { WebViewActivity.goToPrivacyPolicy(activity) }
        builder.append("，请您在使用前仔细阅读并充分理解。点击“同意”即表示您已阅读并同意上述条款；点击“不同意”将退出应用。")
        return builder
    }

    private fun link(builder: SpannableStringBuilder, text: String, action: () -> Unit) {
        // start is taken before appending, so both spans cover exactly the appended text. For
        // example, appending a 6-character title after 20 characters spans 20 to 26.
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#FF338BFF")), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
