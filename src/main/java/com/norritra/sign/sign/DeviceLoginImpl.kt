/*
 * Signs in by device through the activity's LoginViewModel: success with non-null data passes the
 * user through, success with null data becomes an error, and failure keeps the returned message.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.LoginViewModel
import com.telnolin.myutils.bean.ResponseBean

class DeviceLoginImpl : ILogin {
    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val model = ViewModelProvider(activity).get(LoginViewModel::class.java)
        val deviceLogin = model.deviceSign(null)
        return if (deviceLogin.isSuccess()) {
            deviceLogin.data?.let {
                return ResponseBean.okData(it)
            } ?: ResponseBean.error("数据为空")
        } else {
            return ResponseBean.error(deviceLogin.msg)
        }
    }
}
