/*
 * Base type for response wrappers that report whether a request succeeded.
 */
package com.telnolin.myutils.bean

abstract class NetWorkBean<DATA> {
    abstract fun isSuccess(): Boolean
}
