/*
 * A Gson-mapped response envelope holding a raw data element, a status code and a message, where
 * success means code 200. The companion's shared Gson instance parses typed objects, logging and
 * returning null when parsing throws. fromJsonResult falls back to an error result whose code is
 * -1 and whose message is the raw input text.
 */
package com.ixravo.app.bean

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.telnolin.myutils.show.eLog

open class ApiResult {
    @SerializedName("data")
    var data: JsonElement? = null

    @SerializedName("code")
    var code: Int = -1

    @SerializedName("msg")
    var msg: String = ""

    inline fun <reified T> fromJson(json: String): T? = Companion.fromJson<T>(json)

    /**
     * Open so subclasses can redefine what counts as success.
     */
    open fun isSuccess(): Boolean = code == 200
    fun error(msg: String) {
        code = -1
        this.msg = msg
    }

    companion object {
        val gson by lazy { Gson() }

        inline fun <reified T> fromJson(json: String): T? {
            return try {
                gson.fromJson(json, T::class.java)
            } catch (e: Exception) {
                eLog(e.stackTraceToString())
                null
            }
        }

        fun error(msg: String): ApiResult {
            return ApiResult().apply {
                this.code = -1
                this.msg = msg
            }
        }

        fun fromJsonResult(json: String): ApiResult {
            val result: ApiResult? = try {
                gson.fromJson(json, ApiResult::class.java)
            } catch (e: Exception) {
                eLog(e.stackTraceToString())
                null
            }
            // When parsing fails or yields null, the unparsed text is kept as the message.
            return result ?: error(json)
        }


    }
}
