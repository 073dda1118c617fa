/*
 * Exposes the response payload as a DrawableResultBean by re-parsing the text of data on every
 * read of date.
 */
package com.ixravo.app.bean

import com.telnolin.myutils.moshi.fromJsonWithMoshi

class DrawableResultApiBean : ApiResult() {
    private var d: DrawableResultBean? = null

    val date: DrawableResultBean?
        get() {
            d = data?.let { data ->
                data.toString().fromJsonWithMoshi(DrawableResultBean::class.java)
            }
            return d
        }

}
