/*
 * Parses the response data into an entry and style with the shared Gson on first read and caches
 * it; a null result is retried next read.
 */
package com.ixravo.app.bean

class RandomWordApiBean : ApiResult() {

    private var d: Data? = null

    val date: Data?
        get() {
            if (d == null) {
                return ApiResult.gson.fromJson<Data>(data, Data::class.java)?.also { d = it }
            } else
                return d
        }
    data class Data(val entry: String, val style: String)

}
