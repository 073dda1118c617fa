/*
 * Shows the user agreement, filling the app name into the string resource's format argument when
 * the page is created.
 */
package com.telnolin.myutils.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.R

/**
 * 用户协议页面，内容为 string/userAgreement
 */
class AgreementContentActivity : AppCompatActivity(R.layout.activity_agreement_content) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.agreementContent).text =
            getString(R.string.userAgreement, BaseConstant.appName)
    }

    companion object {
        fun startAgreementActivity(context: Context) {
            // AgreementDialog passes its activity here, so the agreement page opens on top of it.
            context.startActivity(Intent(context, AgreementContentActivity::class.java))
        }
    }
}
