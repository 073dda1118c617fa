/*
 * Shows a web page under a title bar, both built in code. onCreate builds the ActionBar and
 * WebView and stacks them in a vertical LinearLayout. Back presses walk the page's history before
 * closing, and onDestroy releases the WebView. The title comes from the intent when one is given;
 * otherwise each title the page reports replaces the bar's text. Callers build the intent with
 * getIntent, which keeps the extra keys private.
 */
package com.telnolin.myutils.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.action.ActionBar

/**
 * 网页页面：顶部ActionBar显示标题（未传入时取网页标题），下方WebView加载url
 */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bar = ActionBar(this)
        intent.getStringExtra(TITLE_KEY)?.let { bar.setTitle(it) }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links open inside this page instead of an outside browser.
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // Checked on every title change, so a title given in the intent is never
                    // overwritten by the page's own title.
                    if (intent.getStringExtra(TITLE_KEY) == null) bar.setTitle(title ?: "")
                }
            }
            // A missing url extra loads an empty string instead of failing.
            loadUrl(intent.getStringExtra(URL_KEY) ?: "")
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Height 0 with weight 1 lets the page fill whatever space the bar leaves.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val URL_KEY = "url_k"
        private const val TITLE_KEY = "title_k"

        fun getIntent(context: Context, url: String, title: String? = null): Intent =
            Intent(context, WebViewActivity::class.java)
                .putExtra(URL_KEY, url)
                .putExtra(TITLE_KEY, title)

        fun goToPrivacyPolicy(context: Context) {
            context.startActivity(
                getIntent(
                    context,
                    "https://privacy.example/privacy_policy/aaa_jianbao/${context.packageName}/privacy_policy.html?appName=${BaseConstant.appName}",
                    "隐私政策"
                )
            )
        }
    }
}
