/*
 * Carries one payment order and turns it into a string map keyed by the property names, adding an
 * app-name mark.
 */
package com.norritra.pay

import com.telnolin.myutils.BaseConstant

data class PayBean(
    val buy_order_number: String,
    val fee: Float,
    val body: String,
    val user_package: String,
    val user_pkg_chn:String,
    val user_system:Int
) {
    fun toMap(): Map<String, String> {
        return mapOf(
            "buy_order_number" to buy_order_number,
            "fee" to fee.toString(),
            "body" to body,
            "user_package" to user_package,
            "user_pkg_chn" to user_pkg_chn,
            "user_system" to user_system.toString(),
            "mark" to BaseConstant.appName
        )
    }
}
