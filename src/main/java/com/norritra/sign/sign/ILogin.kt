/*
 * Common contract for each sign-in method, producing the signed-in user or an error.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import com.norritra.sign.bean.UserInfo
import com.telnolin.myutils.bean.ResponseBean

interface ILogin {
    //登录
    suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo>
}
