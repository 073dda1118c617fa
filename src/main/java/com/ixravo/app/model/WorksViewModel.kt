/*
 * Loads the signed-in user's works, unlocked works and head items page by page from the server,
 * and sends delete requests for them. Each load turns a NetworkUtil callback pair into a suspend
 * result. Every outcome becomes a bean, with failures carried through its error method rather than
 * thrown. Each list keeps its own page counter, so refreshing one list does not move the others.
 * The nested WorksManager collects the items selected across screens and passes snapshots of them
 * to delete callbacks that callers install.
 */
package com.ixravo.app.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.ApiResult
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.bean.HeadApiBean
import com.ixravo.app.bean.HeadBean
import com.ixravo.app.bean.MyWorksApiBean
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WorksViewModel : ViewModel() {
    /**
     * The three counters start at 0, so a first call without refresh asks for page 1, the same as
     * a refresh. Example: the counter is at 0, a load-more call sends page 1 and the next sends
     * page 2; a refresh then sends page 1 again.
     */
    private var myWorksPage = 0
    private var unlockPage = 0
    private var headPage = 0
    val worksManager = WorksManager()

    /**
     * Requests the user's works with unlock set to "0". A parsed response has every item's unlock
     * field set to "1" before it is returned. Unparsable text becomes an error bean holding the
     * raw response, and a network failure becomes an error bean holding the failure value.
     */
    suspend fun myWorks(isRefresh: Boolean = false): MyWorksApiBean =
        suspendCoroutine {
            // When there is no user id, the coroutine resumes at once with an error bean. No
            // request is sent and the page counter is left as it was.
            val userId = AccountManager.userId ?: run {
                return@suspendCoroutine it.resume(MyWorksApiBean().apply { error("用户未登录") })
            }
            // The counter moves before the request is sent, whatever the request's outcome.
            if (isRefresh) myWorksPage = 1 else myWorksPage++
            NetworkUtil.sendPostSecret(
                "http://server.example/drawing/index/getUserproduc",
                mutableMapOf("user_id" to userId.toString(),
                    "page" to myWorksPage.toString(),
                    "size" to "20",
                    "unlock" to "0"
                ),
                { res ->
                    (try {
                        // A malformed body throws, is logged, and maps to null. Gson also returns
                        // null for empty input. Both cases fall through to the error bean built
                        // from the raw response.
                        ApiResult.gson.fromJson(res, MyWorksApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    })
                        ?.also { apiBean ->
                            // the user's own works are always shown as unlocked
                            apiBean.date?.forEach { works ->
                                works.unlock = "1"
                            }
                        }?.let { bean ->
                            it.resume(bean)
                        } ?: let { _ ->
                        it.resume(MyWorksApiBean().apply {
                            error(res)
                        })
                    }
                }, { error ->
                    it.resume(MyWorksApiBean().also { r ->
                        r.error(error)
                    })
                })
        }

    /**
     * Uses the same endpoint as myWorks but sends unlock "1" and its own counter. The items are
     * returned exactly as the server sent them.
     */
    suspend fun unlockWorks(isRefresh: Boolean = false): MyWorksApiBean =
        suspendCoroutine {
            val userId = AccountManager.userId ?: run {
                return@suspendCoroutine it.resume(MyWorksApiBean().apply { error("用户未登录") })
            }
            if (isRefresh) unlockPage = 1 else unlockPage++
            NetworkUtil.sendPostSecret(
                "http://server.example/drawing/index/getUserproduc",
                mutableMapOf("user_id" to userId.toString(),
                    "page" to unlockPage.toString(),
                    "size" to "20",
                    "unlock" to "1"
                ),
                { res ->
                    (try {
                        ApiResult.gson.fromJson(res, MyWorksApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    })
                        ?.let { bean ->
                            it.resume(bean)
                        } ?: let { _ ->
                        it.resume(MyWorksApiBean().apply {
                            error(res)
                        })
                    }
                }, { error ->
                    it.resume(MyWorksApiBean().also { r ->
                        r.error(error)
                    })
                })
        }

    /**
     * Uses a different endpoint and headPage, and sends no unlock field.
     */
    suspend fun myHead(isRefresh: Boolean = false): HeadApiBean =
        suspendCoroutine {
            val userId = AccountManager.userId ?: run {
                return@suspendCoroutine it.resume(HeadApiBean().apply { error("用户未登录") })
            }
            if (isRefresh) headPage = 1 else headPage++
            NetworkUtil.sendPostSecret(
                "http://server.example/drawing/index/getUserAcatar",
                mutableMapOf("user_id" to userId.toString(),
                    "page" to headPage.toString(),
                    "size" to "20",
            ),
                { res ->
                    (try {
                        ApiResult.gson.fromJson(res, HeadApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    })?.let { r ->
                        it.resume(r)
                    } ?: let { _ ->
                        it.resume(HeadApiBean().apply {
                            error(res)
                        })
                    }
                }, { error ->
                    it.resume(HeadApiBean().also { r ->
                        r.error(error)
                    })
                })
        }

    /**
     * The ids are sent as a JSON array, so [3, 7] becomes the string "[3,7]". The reply is read by
     * ApiResult.fromJsonResult, and a network failure goes through ApiResult.error. Unlike the
     * loaders, this method does not check the login first.
     */
    suspend fun deleteWorks(ids: List<Int>): ApiResult = suspendCoroutine {
        NetworkUtil.sendPostSecret(
            "http://server.example/drawing/index/delUserproduc",
            mutableMapOf(
                "user_id" to AccountManager.userId.toString(),
                "p_id" to ApiResult.gson.toJson(ids)
            ),
            { r ->
                it.resume(ApiResult.fromJsonResult(r))
            }, { r -> it.resume(ApiResult.error(r)) })
    }

    suspend fun deleteHead(ids: List<Int>): ApiResult = suspendCoroutine {
        NetworkUtil.sendPostSecret(
            "http://server.example/drawing/index/delAcatar",
            mutableMapOf(
                "user_id" to AccountManager.userId.toString(),
                "p_id" to ApiResult.gson.toJson(ids)
            ),
            { r ->
                it.resume(ApiResult.fromJsonResult(r))
            }, { r -> it.resume(ApiResult.error(r)) })
    }

    /**
     * Holds the current multi-selection for both kinds of item. Nothing is deleted here: delete
     * only hands copies to whichever callbacks are set, and each callback receives its list even
     * when that list is empty.
     */
    class WorksManager {
        private val worksList = ArrayList<DrawItemBean>()
        private val headList = ArrayList<HeadBean>()
        var selectorEnabled = MutableLiveData<Boolean>()
        var deleteAction: ((List<DrawItemBean>) -> Unit)? = null
        var headDeleteAction: ((List<HeadBean>) -> Unit)? = null

        fun delete() {
            // toList makes copies, so the clean() call that follows cannot empty the lists the
            // callbacks received.
            deleteAction?.invoke(worksList.toList())
            headDeleteAction?.invoke(headList.toList())
            clean()
        }

        /**
         * Duplicates are not checked. removeItem removes only the first equal element.
         */
        fun addItem(item: DrawItemBean) {
            worksList.add(item)
        }

        fun removeItem(item: DrawItemBean) {
            worksList.remove(item)
        }

        fun addItem(item: HeadBean) {
            headList.add(item)
        }

        fun removeItem(item: HeadBean) {
            headList.remove(item)
        }

        fun clean() {
            worksList.clear()
            headList.clear()
            // LiveData's value setter has to run on the main thread. This step also turns
            // selection mode off for anything that observes it.
            selectorEnabled.value = false
        }
    }
}
