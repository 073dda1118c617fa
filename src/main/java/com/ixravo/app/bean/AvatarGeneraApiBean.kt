/*
 * A response whose data element is decoded once into ImageBean, then cached in a field.
 */
package com.ixravo.app.bean

class AvatarGeneraApiBean : ApiResult() {
    data class ImageBean(
        val img: String,
        val id: String,
    )

    private var d: ImageBean? = null
    fun getDate(): ImageBean? {
        return d ?: ApiResult.gson.fromJson(data, ImageBean::class.java).also { d = it }
    }
}
