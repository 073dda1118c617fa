/*
 * Turns two callback-based secret POST requests into suspend functions: unlocking a work by id,
 * and checking whether the user may view it. Each reads AccountManager.userId first. With no
 * logged-in user it resumes at once with a login error. Otherwise the network success or error
 * callback resumes the coroutine with a result object, so callers always get a value and never an
 * exception.
 */
package com.ixravo.app.model

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.ApiResult
import com.ixravo.app.bean.IsUnlockApiResult
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WorksUnlockViewModel : ViewModel() {
    /**
     * 解锁作品
     * @param id 作品id
     * @return [ApiResult] 解锁结果
     */
    suspend fun unlockWorks(id: Int): ApiResult = suspendCoroutine {
        val userId = AccountManager.userId
        // Returning right after resume keeps the block from also sending the request, which would
        // resume the same continuation a second time.
        if (userId == null) {
            it.resume(ApiResult.error("请先登录"))
            return@suspendCoroutine
        }
        // This endpoint takes the work id under "id", while the access check below sends it as
        // "c_id".
        val map = mutableMapOf("id" to id.toString(), "user_id" to userId.toString())
        NetworkUtil.sendPostSecret(
            "https://position.app.example/drawing/index/unlockworks",
            postMap = map,
            success = { json -> it.resume(ApiResult.fromJsonResult(json)) },
            error = { msg -> it.resume(ApiResult.error(msg)) }
        )
    }

    /**
     * 检测作品是否有权限查看
     * @param id 作品id
     * @return [IsUnlockApiResult] 查看结果
     */
    suspend fun isUnlockWorks(id: Int): IsUnlockApiResult = suspendCoroutine {
        val userId = AccountManager.userId
        if (userId == null) {
            it.resume(IsUnlockApiResult().apply { error("请先登录") })
            return@suspendCoroutine
        }

        val map = mutableMapOf("c_id" to id.toString(), "user_id" to userId.toString())
        NetworkUtil.sendPostSecret(
            "https://position.app.example/drawing/index/isUserUnol",
            postMap = map,
            success = { json ->
                val apiResult = try {
                    // The reply is parsed straight into IsUnlockApiResult instead of going through
                    // ApiResult.fromJsonResult. A parse exception is logged and, like a null
                    // parse, falls back to an error result holding the raw JSON text.
                    ApiResult.gson.fromJson(json, IsUnlockApiResult::class.java)
                } catch (e: Exception) {
                    ApiResult.eLog(e.stackTraceToString())
                    null
                } ?: IsUnlockApiResult().apply { error(json) }
                it.resume(apiResult)
            },
            error = { msg ->
                it.resume(IsUnlockApiResult().apply { error(msg) })
            }
        )
    }
}
