/*
 * Both fields are nullable with null defaults, so either can be omitted.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeClassBean(var id: Int? = null, var name: String? = null)
