/*
 * Toast and log helpers that accept any owner. Toasts use the application context and skip null or
 * empty text, and logs take their tag from tagOf.
 */
package com.telnolin.myutils.show

import android.util.Log
import android.widget.Toast
import com.telnolin.myutils.utils.MyUtils

/**
 * 短提示，使用Application的context，所以在Dialog、ViewModel中也能调用；需在主线程调用
 */
@JvmName("toastSelf")
fun Any.toast(msg: String?) = toast(this, msg)

fun toast(owner: Any?, msg: String?) {
    if (msg.isNullOrEmpty()) return
    Toast.makeText(MyUtils.application, msg, Toast.LENGTH_SHORT).show()
}

/**
 * 日志的tag：字符串直接作为tag，其它对象取其类名
 */
private fun tagOf(tag: Any?): String = tag as? String ?: tag?.javaClass?.simpleName ?: "MyUtils"

@JvmName("eLogSelf")
fun Any.eLog(msg: String?) = eLog(this, msg)

fun eLog(tag: Any?, msg: String?) {
    // msg.toString() turns a null message into the text "null" rather than failing.
    Log.e(tagOf(tag), msg.toString())
}

@JvmName("iLogSelf")
fun Any.iLog(msg: String?) = iLog(this, msg)

fun iLog(tag: Any?, msg: String?) {
    Log.i(tagOf(tag), msg.toString())
}

@JvmName("wLogSelf")
fun Any.wLog(msg: String?) = wLog(this, msg)

fun wLog(tag: Any?, msg: String?) {
    Log.w(tagOf(tag), msg.toString())
}
