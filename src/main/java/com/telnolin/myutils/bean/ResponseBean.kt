/*
 * okData and error are the only ways to build one, so a success always has a null msg and a
 * failure a null data.
 */
package com.telnolin.myutils.bean

/**
 * 通用结果，成功时携带data，失败时携带msg
 */
class ResponseBean<T> private constructor(
    private val success: Boolean,
    val data: T?,
    val msg: String?
) : NetWorkBean<T>() {

    override fun isSuccess(): Boolean = success

    companion object {
        val OK: ResponseBean<Unit>
            get() = okData(Unit)

        fun <T> okData(data: T): ResponseBean<T> = ResponseBean(true, data, null)

        fun <T> error(msg: String?): ResponseBean<T> = ResponseBean(false, null, msg)
    }
}
