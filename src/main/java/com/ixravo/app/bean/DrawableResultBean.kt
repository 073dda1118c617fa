/*
 * Result record read by Moshi; id falls back to 0 when absent, and every other field falls back to
 * null.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DrawableResultBean(
    var style: String? = null, var img: String? = null,
    var width: String? = null,
    var hight: String? = null, var entry: String? = null,
    var id: Int=0, var status: Int? = null
)
