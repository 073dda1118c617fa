/*
 * Signs in by phone number and verification code held in fields, so setPhone and setCode must be
 * called before sign; the ViewModel result is mapped the same way as device sign-in.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.LoginViewModel
import com.telnolin.myutils.bean.ResponseBean

class PhoneLoginImpl : ILogin {
    private var phone: String? = null
    private var code: String? = null
    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val model = ViewModelProvider(activity).get(LoginViewModel::class.java)
        // Copied into locals so the null check smart-casts them to non-null for phoneSign.
        val phone = phone
        val code = code
        if (phone == null || code == null) {
            return ResponseBean.error("手机号和验证码不能为空")
        }
        val phoneLogin = model.phoneSign(phone, code)
        return if (phoneLogin.isSuccess()) {
            phoneLogin.data?.let {
                return ResponseBean.okData(it)
            } ?: ResponseBean.error("数据为空")
        } else {
            return ResponseBean.error(phoneLogin.msg)
        }
    }

    fun setPhone(phone: String) {
        this.phone = phone
    }

    fun setCode(code: String) {
        this.code = code
    }
}
