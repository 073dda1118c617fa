/*
 * Holds one item record read by Moshi, derives display text from it and converts it into a
 * DrawableResultBean.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DrawItemBean(
    var name: String? = null,
    var user_name: Any? = null,
    var img: String? = null,
    var id: Int? = null,
    var hight: String? = null,
    var width: String? = null,
    var cate_id: Int? = null,
    var describe: String? = null,
    var entry: String? = null,
    var unlock: String? = null,
    var user_id: Int? = null,
    var style: String? = null
) {
    var isSelector: Boolean = false

    /**
     * Uses entry when it is non-empty; otherwise describe, or empty text when both are missing.
     */
    val des get() = if (entry.isNullOrEmpty()) describe ?: ""  else entry ?: ""

    /**
     * The status is always set to 1.
     */
    fun toDrawableResultBean() = DrawableResultBean(
        style, img, width, hight, entry, id ?: 0,1
    )
}
