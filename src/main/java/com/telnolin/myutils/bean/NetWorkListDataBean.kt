/*
 * Wraps a list response like the single-object wrapper, except that data is a list parsed element
 * by element with Gson or Moshi. Code 200 means success, and error builds a failure with code -1.
 * The cache helpers save and load the whole response as Moshi JSON under a key, with the reified
 * element class as the only type argument. A value reads back only when the same element type and
 * adapters are used.
 */
package com.telnolin.myutils.bean

import com.squareup.moshi.JsonClass
import com.telnolin.myutils.moshi.fromJsonWithGson
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.moshi.toJsonWithMoshiFromType
import com.telnolin.myutils.utils.SPUtil
import java.lang.reflect.Type
import org.json.JSONObject

/**
 * 网络请求回复
 */
@JsonClass(generateAdapter = true)
class NetWorkListDataBean<L> : NetWorkBean<L>() {

    var code: Int = 0
    var msg: String? = null
    var data: List<L>? = null

    override fun isSuccess(): Boolean {
        return code == 200
    }

    companion object {

        /**
         * 通过gson进行对象转换
         */
        inline fun <reified T> toNetWorkBean(string: String, clz: Class<T>): NetWorkListDataBean<T> {
            val json = JSONObject(string)
            return with(NetWorkListDataBean<T>()) {
                // A missing code or msg throws from getInt or getString before any list parsing.
                code = json.getInt("code")

                msg = json.getString("msg")

                try {
                    val jsonData = json.getJSONArray("data")

                    val list: MutableList<T> = ArrayList()
                    // Each element must be a JSON object: a primitive or nested array throws, and
                    // the catch then drops the whole list. Elements for which the converter
                    // returns null are skipped, so two objects with one such element yield a
                    // one-item list.
                    for (i in 0 until jsonData.length()) {
                        val obj = jsonData.getJSONObject(i).toString()
                        val o = obj.fromJsonWithGson(clz)
                        if (o != null) list.add(o)
                    }

                    data = list
                } catch (e: Exception) {
                    // A missing data field, or one that is not an array, also ends up here,
                    // leaving data null rather than empty.
                    data = null
                }

                this
            }
        }

        /**
         * 通过moshi进行对象转换
         */
        inline fun <reified T> toNetWorkBeanWithMoshi(string: String, clz: Class<T>): NetWorkListDataBean<T> {
            val json = JSONObject(string)
            return with(NetWorkListDataBean<T>()) {
                code = json.getInt("code")

                msg = json.getString("msg")

                try {
                    val jsonData = json.getJSONArray("data")

                    val list: MutableList<T> = ArrayList()
                    for (i in 0 until jsonData.length()) {
                        val obj = jsonData.getJSONObject(i).toString()
                        val o = obj.fromJsonWithMoshi(clz)
                        if (o != null) list.add(o)
                    }

                    data = list
                } catch (e: Exception) {
                    data = null
                }

                this
            }
        }

        /**
         * 错误回复
         */
        inline fun <reified T> error(msg: String): NetWorkListDataBean<T> {
            return with(NetWorkListDataBean<T>()) {
                code = -1
                this.msg = msg
                this
            }
        }

        /**
         * 读取本地缓存的网络返回数据
         * @param adapter 自定义Moshi的JsonAdapter
         */
        @Suppress("UNCHECKED_CAST")
        inline fun <reified T> getCache(key: String, vararg adapter: Any): NetWorkListDataBean<T>? {
            val cache = SPUtil.getInstance().getString(key)
            // T::class.java is the raw element class, so generic element types lose their own type
            // arguments here.
            return if (cache != null) cache.fromJsonWithMoshi(NetWorkListDataBean::class.java as Type, arrayOf<Type>(T::class.java), *adapter) as NetWorkListDataBean<T>?
            else null
        }

        /**
         * 将获得的网络数据存储到sharedPreferences
         * @param adapter 自定义Moshi的JsonAdapter
         */
        inline fun <reified T> putCache(key: String, value: NetWorkListDataBean<T>, vararg adapter: Any) {
            // A null serialisation result returns before writing, which keeps any previous cache.
            SPUtil.getInstance().putString(key, value.toJsonWithMoshiFromType(NetWorkListDataBean::class.java, arrayOf<Type>(T::class.java), *adapter) ?: return)
        }

    }

}
