/*
 * Settings screen where each row, when tapped, opens another screen or runs an account action.
 * onCreate only wires the listeners through initListener. The tutorial, feedback and about rows
 * start activities directly, the privacy and agreement rows go through helper calls, and the
 * support row opens a web address. Logout and account removal both ask for confirmation through
 * MyAlertDialog first. Removal then runs in lifecycleScope with the lazily created loading dialog
 * shown around AccountManager.logOff.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.ixravo.app.R
import com.ixravo.app.dialog.MyAlertDialog
import com.norritra.sign.AccountManager
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.launch

class SettingActivity : AppCompatActivity(R.layout.activity_setting) {

    /**
     * Created on the first confirmed account removal and reused for any later ones.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.useTutorial).setOnClickListener {
            startActivity(Intent(this, UseTutorialActivity::class.java))
        }
        findViewById<LinearLayoutCompat>(R.id.customerService).setOnClickListener {
            // Falls back to the in-app web view when no browser can handle the link
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://YOUR_TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID")
                    )
                )
            } catch (exception: Exception) {
                // Same address as above, opened inside the app so the support page still appears.
                startActivity(WebViewActivity.getIntent(this, "https://YOUR_TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID"))
            }
        }
        findViewById<LinearLayoutCompat>(R.id.feedback).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        findViewById<LinearLayoutCompat>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        findViewById<LinearLayoutCompat>(R.id.yinsi).setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }
        findViewById<LinearLayoutCompat>(R.id.yonghu).setOnClickListener {
            AgreementContentActivity.startAgreementActivity(this)
        }
        findViewById<LinearLayoutCompat>(R.id.logout).setOnClickListener {
            MyAlertDialog(this)
                .setTitle("提示")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定") {
                    // Runs only from the confirm button's callback, so nothing happens until the
                    // user agrees.
                    AccountManager.logout()
                    toast("退出登录成功")
                }
                .show()
        }
        findViewById<LinearLayoutCompat>(R.id.writeOff).setOnClickListener {
            MyAlertDialog(this)
                .setTitle("提示")
                .setMessage("确定要注销该账号吗？注销后将不可恢复")
                .setPositiveButton("确定") {
                    // Because the call runs in lifecycleScope, it is cancelled if the activity is
                    // destroyed while it is still pending.
                    lifecycleScope.launch {
                        loadingDialog.show()
                        val response = AccountManager.logOff(this@SettingActivity)
                        // Only success shows a toast. On a failed response the dialog is dismissed
                        // with no message.
                        if (response.isSuccess()) {
                            toast("注销成功")
                        }
                        loadingDialog.dismiss()
                    }
                }
                .show()

        }
    }

}
