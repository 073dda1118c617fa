/*
 * A Moshi-mapped page of draw items with an optional total count.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClassItemBean(
    var list: List<DrawItemBean>? = null,
    var total: Int? = null,
)
