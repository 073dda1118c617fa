/*
 * Fills the about screen from the layout given to the constructor: the contact e-mail line, the
 * app name and the version name from BaseConstant, with "V" in front, so 1.2.0 shows as V1.2.0.
 */
package com.ixravo.app.ui.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.app.R
import com.telnolin.myutils.BaseConstant

class AboutActivity : AppCompatActivity(R.layout.activity_about) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.email).text = "联系我们:support@mail.example"
        findViewById<TextView>(R.id.aboutAppName).text = BaseConstant.appName
        findViewById<TextView>(R.id.version).text = "V${BaseConstant.versionName}"
    }
}
