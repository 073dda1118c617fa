/*
 * Parses the response data into a task id with the shared Gson on every read, storing the latest
 * result in d.
 */
package com.ixravo.app.bean

class RequestDrawApiBean : ApiResult() {

    private var d: Data? = null

    val date: Data?
        get() {
            return ApiResult.gson.fromJson<Data>(data, Data::class.java)
                    ?.also { d = it }
        }

    data class Data(val taskId: String)
}
