/*
 * Uploads a Base64 image to the avatar generation endpoint for the logged-in user and suspends
 * until an AvatarGeneraApiBean comes back. The user id is read from AccountManager before any
 * request is made; without it, the call ends at once with an error bean. Parsing and transport
 * failures also return an error bean built from the raw text, so callers never see an exception
 * from this path.
 */
package com.ixravo.app.model

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.ApiResult
import com.ixravo.app.bean.AvatarGeneraApiBean
import com.ixravo.app.bean.AvatarType
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MakeAvatarViewModel : ViewModel() {
    suspend fun avatarGenera(imgBase64: String, type: AvatarType, id: String? = null): AvatarGeneraApiBean {
        return suspendCoroutine { cont ->
            val userId = AccountManager.userId ?: run {
                // Resuming and then returning from the lambda means no request is sent.
                return@suspendCoroutine cont.resume(AvatarGeneraApiBean().apply { error("用户未登录") })
            }
            NetworkUtil.sendPostSecret(
                "https://api.server.example/drawing/index/avatarGenera",
                mutableMapOf("img" to imgBase64, "type" to type.code, "user_id" to userId.toString()).apply {
                    // The optional id is added only when given, so a null id leaves the field out
                    // of the request.
                    if (id != null) {
                        this["id"] = id
                    }
                },
                { result ->
                    val bean =
                        try {
                            ApiResult.gson.fromJson(result, AvatarGeneraApiBean::class.java)
                        } catch (e: Exception) {
                            ApiResult.eLog(e.stackTraceToString())
                            null
                        }
                    if (bean != null) {
                        cont.resume(bean)
                    } else {
                        cont.resume(AvatarGeneraApiBean().apply { error(result) })
                    }
                },
                { error -> cont.resume(AvatarGeneraApiBean().apply { error(error) })}
            )
        }
    }
}
