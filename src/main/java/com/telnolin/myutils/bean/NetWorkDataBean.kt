/*
 * Wraps a single-object response as a status code, a message and a payload; a code of 200 counts
 * as success. The companion builds instances from raw JSON, converting the payload with Gson or
 * Moshi, and error creates failures with code -1. getCache and putCache read and write whole
 * responses as Moshi JSON strings under a key through SPUtil. Both calls must be given the same
 * type and adapters for a stored value to read back.
 */
package com.telnolin.myutils.bean

import com.google.gson.Gson
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Types
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.moshi.toJsonWithMoshiFromType
import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.SPUtil
import java.lang.reflect.Type
import org.json.JSONObject

/**
 * 网络请求回复
 */
@JsonClass(generateAdapter = true)
class NetWorkDataBean<T>: NetWorkBean<T>() {

    var code: Int = 0
    var msg: String? = null
    var data: T? = null

    override fun isSuccess(): Boolean {
        return code == 200
    }

    companion object {

        private val gson: Gson = MyUtils.gson

        /**
         * 通过gson进行对象转换
         */
        fun <T> toNetWorkBean(string: String, clz: Class<T>): NetWorkDataBean<T> {
            val json = JSONObject(string)
            return with(NetWorkDataBean<T>()) {
                // getInt and getString throw if code or msg is missing, so only the payload is
                // allowed to fail quietly.
                code = json.getInt("code")

                msg = json.getString("msg")

                try {
                    // A missing data field, a value that is not an object (such as an array) or a
                    // Gson failure all leave data null, while code and msg are kept.
                    val jsonData = json.getJSONObject("data")
                    data = gson.fromJson(jsonData.toString(), clz)
                } catch (e: Exception) {
                }

                this
            }
        }

        /**
         * 通过moshi进行对象转换
         */
        inline fun <reified T> toNetWorkBeanWithMoshi(string: String, clz: Class<T>): NetWorkDataBean<T> {
            val json = JSONObject(string)
            return with(NetWorkDataBean<T>()) {
                code = json.getInt("code")

                msg = json.getString("msg")

                try {
                    val jsonData = json.getJSONObject("data")
                    data = jsonData.toString().fromJsonWithMoshi(clz)
                } catch (e: Exception) {
                }

                this
            }
        }

        /**
         * 错误回复
         */
        inline fun <reified T> error(msg: String): NetWorkDataBean<T> {
            return with(NetWorkDataBean<T>()) {
                code = -1
                this.msg = msg
                this
            }
        }

        /**
         * 读取本地缓存的网络返回数据
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getCache(
                key: String,
                dataRawType: Type,
                dataTypeArguments: Array<Type>,
                adapter: Array<Any> = arrayOf()): NetWorkDataBean<T>? {
            // With dataRawType List and arguments [User] this yields List<User>; with no arguments
            // the raw type is used as it is.
            val type = if (dataTypeArguments.isNotEmpty()) Types.newParameterizedType(dataRawType, *dataTypeArguments) else {
                dataRawType
            }
            val cache = SPUtil.getInstance().getString(key)
            // If nothing is stored the result is null; otherwise the JSON is read as a
            // NetWorkDataBean of the built payload type.
            return if (cache != null) cache.fromJsonWithMoshi(
                NetWorkDataBean::class.java as Type,
                arrayOf(type),
                *adapter
            )
            as NetWorkDataBean<T>?
            else null
        }

        /**
         * 将获得的网络数据存储到sharedPreferences
         */
        fun <T> putCache(
                key: String,
                value: NetWorkDataBean<T>,
                dataRawType: Type,
                dataTypeArguments: Array<Type>,
                adapter: Array<Any> = arrayOf()
        ) {
            val type = if (dataTypeArguments.isNotEmpty()) Types.newParameterizedType(dataRawType, *dataTypeArguments) else {
                dataRawType
            }
            SPUtil.getInstance().putString(
                key,
                value.toJsonWithMoshiFromType(NetWorkDataBean::class.java, arrayOf(type), *adapter) ?: return
            )
        }

    }

}
