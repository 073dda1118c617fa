/*
 * Shows the splash screen with the app name and, from the agreement dialog's callback, fully
 * initializes Umeng. It then calls AccountManager.deviceSign or refreshInfo depending on the
 * channel, waits one second and opens HomeActivity2. The account work, delay and navigation run in
 * a coroutine tied to this activity's lifecycle.
 */
package com.ixravo.app

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.ixravo.app.ui.activity.HomeActivity2
import com.umeng.commonsdk.UMConfigure
import com.telnolin.myutils.AgreementDialog
import com.telnolin.myutils.BaseConstant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.splashAppName).text = BaseConstant.appName + " "

        // Umeng's full init and everything after it run only from this callback; if it is never
        // invoked, the splash stays open.
        AgreementDialog.showDialog(this) {
            UMConfigure.init(
                this,
                "YOUR_UMENG_APPKEY",
                BaseConstant.CHANNEL,
                UMConfigure.DEVICE_TYPE_PHONE,
                null
            )

            lifecycleScope.launch {
                // Only the "_huawei" channel skips deviceSign and calls refreshInfo instead.
                if (BaseConstant.CHANNEL != "_huawei") {
                    AccountManager.deviceSign(
                        this@SplashActivity
                    )
                } else {
                    AccountManager.refreshInfo()
                }

                // Keeps the splash visible for one second before navigating.
                delay(1000)

                // Both branches open HomeActivity2, so the userId check does not change the
                // destination.
                if (AccountManager.userId == null) {
                    startActivity(Intent(this@SplashActivity, HomeActivity2::class.java))
                } else {
                    // 正常跳转页面
                    startActivity(Intent(this@SplashActivity, HomeActivity2::class.java))
                }

                // Finishing removes the splash from the back stack, so Back from the home screen
                // does not return here.
                finish()
            }
        }
    }
}
