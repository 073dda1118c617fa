/*
 * Parses `data` with `gson` on the first read of `date` and caches the list, but a null result is
 * parsed again next time.
 */
package com.ixravo.app.bean

class HeadApiBean : ApiResult() {
    private var cachedDate: List<HeadBean>? = null
    val date: List<HeadBean>?
        get() {
            if (cachedDate == null) {
                cachedDate = gson.fromJson(data, Data::class.java)?.list
            }
            return cachedDate
        }

    data class Data(val list: List<HeadBean>, val total: Int)
}
