/*
 * Runs the login screen, offering phone-plus-code login, guest login, QQ and WeChat one-tap login,
 * and a line with links to the user agreement and privacy policy. Every login entry point first
 * checks whether the agreement image is selected, and only then starts an AccountManager call in a
 * lifecycle-bound coroutine. None of the click handlers closes the screen on success. Instead,
 * onCreate observes AccountManager.userInfoData and finishes as soon as it holds a user. Text
 * watchers on both inputs keep the submit button enabled only while both fields have text, and
 * onActivityResult passes results on to AccountManager for the QQ flow.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.dylanc.longan.hideKeyboard
import com.ixravo.app.R
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录界面
 */
class LoginActivity : AppCompatActivity(R.layout.activity_login) {

    /**
     * Created on first use and bound to this activity. The verification-code request and the phone
     * login both show it around their network call and dismiss it when the call returns.
     */
    val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * Wires the input watchers, click listeners, login observer and agreement text. It then sets
     * the submit button's starting state, because the watchers only react to later edits.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.input_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The submit button is enabled only when both fields are non-empty. For example, phone
            // "138" with an empty code leaves it disabled, and typing one code character enables
            // it.
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.submit_login).isEnabled =
                    findViewById<EditText>(R.id.input_password).text.isNotEmpty() && findViewById<EditText>(
                        R.id.input_phone
                    ).text.isNotEmpty()
            }

        })
        findViewById<EditText>(R.id.input_password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.submit_login).isEnabled =
                    findViewById<EditText>(R.id.input_password).text.isNotEmpty() && findViewById<EditText>(
                        R.id.input_phone
                    ).text.isNotEmpty()
            }
        })
        initListener()
        // This observer is tied to the activity's lifecycle. Whichever path signs the user in, a
        // non-null user value closes this screen, which is why the click handlers never call
        // finish themselves.
        AccountManager.userInfoData.observe(this) {
            if (it != null) {
                finish()
            }
        }

        //创建 SpannableString
        val userAgreement = SpannableString("《用户服务协议》")
        val privacyPolicy = SpannableString("《隐私政策》")

        //获取点击事件
        val clickSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AgreementContentActivity.startAgreementActivity(this@LoginActivity)
            }
        }

        //userAgreement 是我设置span的文字，在这儿都是当做字符序列处理
        userAgreement.setSpan(clickSpan, 0, userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Like the agreement span, this covers the whole bracketed title. Tapping it opens the
        // privacy policy page instead of the agreement screen.
        privacyPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(p0: View) {
                WebViewActivity.goToPrivacyPolicy(this@LoginActivity)
            }
        }, 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.user_xieyi).run {
            val builder = SpannableStringBuilder()

            // The prefix is 10 characters, so the first colored range starts at index 10.
            builder.append("登录/注册即代表同意")
            // Kotlin evaluates the arguments left to right. The start is read before the append
            // and the end after it. With the 8-character agreement title, the color covers 10 to
            // 18, and the clickable span added earlier comes along with the appended text.
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF1BDAF7")),
                builder.length,
                builder.append(userAgreement).length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // After the single connector character the length is 19. The 6-character policy title
            // is then colored over 19 to 25.
            builder.append("和")
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF1BDAF7")),
                builder.length,
                builder.append(privacyPolicy).length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            // Freezes the built text with its spans into an immutable copy before it is shown.
            this.text = SpannedString(builder)
        }

        // Without a LinkMovementMethod, taps on the TextView never reach the ClickableSpans, so
        // neither link would open.
        findViewById<TextView>(R.id.user_xieyi).movementMethod = LinkMovementMethod.getInstance();

        findViewById<EditText>(R.id.input_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.submit_login).isEnabled =
                    !findViewById<EditText>(R.id.input_password).text.isNullOrEmpty() && !findViewById<EditText>(R.id.input_phone).text.isNullOrEmpty()
            }

        })
        findViewById<EditText>(R.id.input_password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(R.id.submit_login).isEnabled =
                    !findViewById<EditText>(R.id.input_password).text.isNullOrEmpty() && !findViewById<EditText>(R.id.input_phone).text.isNullOrEmpty()
            }
        })

        // Sets the starting state for text that is already present, for example restored after
        // recreation, which no watcher has seen yet.
        findViewById<TextView>(R.id.submit_login).isEnabled =
            !findViewById<EditText>(R.id.input_password).text.isNullOrEmpty() && !findViewById<EditText>(R.id.input_phone).text.isNullOrEmpty()
    }

    /**
     * The agreement image's isSelected flag is the only consent state. Each login or code button
     * checks it, shows a toast and hides the keyboard if consent is missing, and returns.
     */
    private fun initListener() {
        // On that channel the guest button is hidden, but its click listener below is still
        // attached.
        if (BaseConstant.CHANNEL == "_huawei") {
            findViewById<TextView>(R.id.youke).visibility = View.GONE
        }
        findViewById<TextView>(R.id.youke).setOnClickListener {
            if (!findViewById<ImageView>(R.id.agreement).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                findViewById<EditText>(R.id.input_password).hideKeyboard()
                return@setOnClickListener
            }
            //游客登录
            lifecycleScope.launch {
                AccountManager.deviceSign(this@LoginActivity)
            }
        }
        findViewById<ImageView>(R.id.qqLogin).setOnClickListener {
            if (!findViewById<ImageView>(R.id.agreement).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                findViewById<EditText>(R.id.input_password).hideKeyboard()
                return@setOnClickListener
            }

                //QQ第三方登录
                lifecycleScope.launch {
                    AccountManager.qqOneKeySign(this@LoginActivity)
                }

        }
        findViewById<ImageView>(R.id.wxLogin).setOnClickListener {
            if (!findViewById<ImageView>(R.id.agreement).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                findViewById<EditText>(R.id.input_password).hideKeyboard()
                return@setOnClickListener
            }
            //微信第三方登录
            lifecycleScope.launch {
                AccountManager.wechatOneKeySign(this@LoginActivity)
            }
        }
        // Each tap flips the selection, and the other handlers read this flag when they are
        // clicked.
        findViewById<ImageView>(R.id.agreement).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.get_verify_code).setOnClickListener {
            if (!findViewById<ImageView>(R.id.agreement).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                findViewById<EditText>(R.id.input_password).hideKeyboard()
                return@setOnClickListener
            }
            //获取手机验证码
            val phoneNumber = findViewById<EditText>(R.id.input_phone).text.toString()
            // Only the length is checked, so any 11-character input goes through.
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // The button stays disabled through the request and the countdown, so repeated taps
            // cannot send more requests. The countdown runs whether or not sending succeeded.
            it.isEnabled = false
            lifecycleScope.launch {
                loadingDialog.show()
                val baseBean = AccountManager.getCode(this@LoginActivity, phoneNumber)
                loadingDialog.dismiss()
                if (baseBean.isSuccess()) {
                    toast("验证码发送成功")
                }
                // The loop updates the label from 60s down to 1s about once per second, then
                // restores the label and re-enables the button. Because it runs in lifecycleScope,
                // it stops if the activity is destroyed.
                for (i in 60 downTo 1) {
                    findViewById<TextView>(R.id.get_verify_code).text = "${i}s"
                    delay(1000)
                }
                findViewById<TextView>(R.id.get_verify_code).text = "获取验证码"
                findViewById<TextView>(R.id.get_verify_code).isEnabled = true
            }
        }

        findViewById<TextView>(R.id.submit_login).setOnClickListener {
            if (!findViewById<ImageView>(R.id.agreement).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                findViewById<EditText>(R.id.input_password).hideKeyboard()

                return@setOnClickListener
            }
            //登录
            val phone = findViewById<EditText>(R.id.input_phone).text.toString()
            val code = findViewById<EditText>(R.id.input_password).text.toString()
            // Only failures are handled here, by showing the server message. Success reaches the
            // userInfoData observer, which closes the screen.
            lifecycleScope.launch {
                loadingDialog.show()
                val baseBean = AccountManager.phoneSign(this@LoginActivity, phone, code)
                loadingDialog.dismiss()
                if (!baseBean.isSuccess()) {
                    toast(baseBean.msg)
                }
            }
        }
    }

    /**
     * The QQ login flow's result arrives here and is handed to AccountManager to finish that
     * sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }
}
