/*
 * Parses the response data once with the shared Gson into a list plus total, caching only the
 * list.
 */
package com.ixravo.app.bean

class MyWorksApiBean : ApiResult() {

    private var d: List<DrawItemBean>? = null

    val date: List<DrawItemBean>?
        get() {
            // A parse with no list leaves d null, so the next read parses again.
            if (d == null) {
                val ret = ApiResult.gson.fromJson<Data>(data, Data::class.java)
                d = ret?.list
                return ret?.list
            } else
                return d
        }
    data class Data(val list: List<DrawItemBean>, val total: Int)
}
