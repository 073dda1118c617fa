package com.norritra.sign.bean

/**
 * 第三方（QQ、微信）登录得到的用户信息，提交给后台的 loginTencet
 */
data class ThirdSignBean(
    val openId: String,
    val nick: String? = null,
    val avatar: String? = null
)
