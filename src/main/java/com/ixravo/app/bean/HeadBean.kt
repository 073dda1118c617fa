/*
 * Head image record; isSelector is declared in the body, so data-class equals, hashCode and copy
 * ignore it.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HeadBean(
    val id: Int,
    val imgurl: String,
    val height: String,
    val width: String,
    val type: String,
    val creation_time: String
) {
    var isSelector: Boolean = false
}
