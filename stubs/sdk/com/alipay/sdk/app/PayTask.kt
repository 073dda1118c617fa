// Stand-in for the Alipay SDK: only the members this app calls. It answers unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * orderInfo is ignored here, unlike Alipay's payV2, which pays the given order.
     */
    fun payV2(orderInfo: String?, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to resultStatus, "memo" to if (resultStatus == "9000") "" else "cancelled")

    companion object {
        /**
         * "6001" (cancelled by the user) unless a test sets "9000".
         */
        var resultStatus = "6001"
    }
}
