/*
 * Posts a user's feedback and phone number to the server and suspends until the reply arrives. The
 * callback-based request is bridged with suspendCoroutine, and the reply is parsed as an
 * ApiResult. Unparsable text or a transport error becomes an error ApiResult, so the caller gets a
 * value rather than an exception.
 */
package com.ixravo.app.model

import androidx.lifecycle.ViewModel
import com.ixravo.app.bean.ApiResult
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FeedbackViewModel : ViewModel() {
    suspend fun sendFeedback(
        user_id: Int,
        phone: String,
        content: String
    ): ApiResult {
        // Each callback path resumes exactly once, since resuming a continuation a second time
        // throws.
        return suspendCoroutine { cont ->
            NetworkUtil.sendPostSecret(
                "https://api.server.example/drawing/index/feedback",
                mutableMapOf("user_id" to user_id.toString(), "phone" to phone, "content" to content),
                { result ->
                    val bean =
                        try {
                            ApiResult.gson.fromJson(result, ApiResult::class.java)
                        } catch (e: Exception) {
                            ApiResult.eLog(e.stackTraceToString())
                            null
                        }
                    if (bean != null) {
                        cont.resume(bean)
                    } else {
                        cont.resume(ApiResult.error(result))
                    }
                },
                { error -> cont.resume(ApiResult.error(error)) }
            )
        }
    }
}
