package com.ixravo.app.bean

import com.telnolin.myutils.moshi.fromJsonWithMoshi

class RandomApiBean : ApiResult() {

    private var d: List<DrawItemBean>? = null

    /**
     * Parses data again on every read and keeps the last result in d.
     */
    val date: List<DrawItemBean>?
        get(){
            // The element type is passed in explicitly so Moshi builds a List of DrawItemBean
            // rather than raw maps.
            d = data?.toString()?.fromJsonWithMoshi<List<DrawItemBean>>(List::class.java, DrawItemBean::class.java)
            return d
        }

}
