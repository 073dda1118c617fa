/*
 * Holds an account's profile from login, filling empty name fields from one another and deriving
 * VIP status from the expiry text, which vipExpire parses to epoch milliseconds on first read.
 */
package com.norritra.sign.bean

import com.norritra.sign.AccountManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserInfo {
    var user_id: Int = 0
    var mobile: String = ""
        get() {
            return if (field.isEmpty()) user_id.toString() else field
        }
    var user_name: String = ""
        get() {
            // An empty user_name falls back to mobile, which itself falls back to user_id, so with
            // both empty and user_id 42 this returns "42".
            return if (field.isEmpty()) mobile else field
        }
    var is_vip: String? = "0"

    var expira_time: String? = null

    private fun getVipDate(): Long {
        return try {
            // A null or malformed expira_time ends in 0, which both expiry comparisons treat as
            // already past.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(expira_time)?.time ?: 0
        } catch (e: Exception) {
            0
        }
    }
    var points: String = "0"
    val points_2: Int
        get() {
            return points.toIntOrNull() ?: 0
        }
    var vipExpire: Long = 0L
        get() {
            if (field == 0L) {
                // Only a nonzero result is cached, so while parsing gives 0 the string is parsed
                // again on every read.
                field = getVipDate()
            }
            return field
        }
        private set

    fun isPermanentVip(): Boolean {
        val instance = Calendar.getInstance()
        //传入年加一
        instance[Calendar.YEAR] = instance[Calendar.YEAR] + 1
        return vipExpire > instance.timeInMillis
    }
    fun isVip(): Boolean {
        return vipExpire > System.currentTimeMillis() || AccountManager.inTrialTime()
    }
}
