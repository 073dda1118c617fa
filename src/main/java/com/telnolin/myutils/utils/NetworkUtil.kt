package com.telnolin.myutils.utils

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * 网络请求
 */
object NetworkUtil {

    /**
     * When set (e.g. "http://127.0.0.1:8080"), this replaces the scheme, host and port of every
     * request URL; the path and query are kept.
     */
    private const val BASE_PROPERTY = "networkutil.base"

    /**
     * Created on first use; every callback is posted through it, so success and error always run
     * on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * POSTs postMap as UTF-8 form fields on a background thread. Exactly one of the callbacks
     * runs, on the main thread: success with the response body, or error with a message.
     */
    fun sendPostSecret(
        url: String,
        postMap: Map<String, String>,
        success: (String) -> Unit,
        error: (String) -> Unit
    ) {
        // A daemon thread, so a request still in flight never keeps the process alive once all
        // other threads have ended.
        thread(isDaemon = true) {
            val result = try {
                Result.success(post(url, postMap))
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post {
                // An exception with no message reports its toString(), so the error callback never
                // receives null.
                result.fold(success) { error.invoke(it.message ?: it.toString()) }
            }
        }
    }

    private fun post(url: String, postMap: Map<String, String>): String {
        val body = postMap.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        val connection = URL(target(url)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Any non-2xx status fails the request. For example, 404 reaches the error callback as
            // "网络错误(404)", and the body is never read.
            if (code !in 200..299) throw IllegalStateException("网络错误($code)")
            return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            // Runs on failure too, so a thrown status error or timeout still releases the
            // connection.
            connection.disconnect()
        }
    }

    private fun target(url: String): String {
        val base = System.getProperty(BASE_PROPERTY)?.trimEnd('/')
        // An unset or empty property leaves the URL untouched.
        if (base.isNullOrEmpty()) return url
        // URL.file is the path plus "?query".
        return base + URL(url).file
    }
}
