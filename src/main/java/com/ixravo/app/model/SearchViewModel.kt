/*
 * Looks up the logged-in user's works that match a keyword and returns only the first page of ten
 * items. The user id comes from AccountManager; when it is null, the call resumes at once with an
 * error bean and no request is sent. Otherwise the reply is parsed into a MyWorksApiBean.
 * Unparsable text or a transport error yields an error bean built from the raw text.
 */
package com.ixravo.app.model

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.ApiResult
import com.ixravo.app.bean.MyWorksApiBean
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SearchViewModel : ViewModel() {
    suspend fun searchList(keyWord: String): MyWorksApiBean {
        return suspendCoroutine { cont ->
            val userId = AccountManager.userId
            if (userId == null) {
                cont.resume(MyWorksApiBean().apply { error("请先登录") })
            } else {
                // The page is fixed at 1 and the size at 10, so results beyond the first ten
                // cannot be fetched through this method.
                NetworkUtil.sendPostSecret(
                    "https://api.server.example/drawing/index/getproducv2",
                    mapOf(
                        "user_id" to userId.toString(),
                        "page" to "1",
                        "size" to "10",
                        "search" to keyWord
                    ),
                    { result ->
                        val bean =
                            try {
                                ApiResult.gson.fromJson(result, MyWorksApiBean::class.java)
                            } catch (e: Exception) {
                                ApiResult.eLog(e.stackTraceToString())
                                null
                            }
                        if (bean != null) {
                            cont.resume(bean)
                        } else {
                            cont.resume(MyWorksApiBean().apply { error(result) })
                        }
                    },
                    { error -> cont.resume(MyWorksApiBean().apply { error(error) }) }
                )
            }
        }
    }
}
