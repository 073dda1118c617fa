/*
 * Turns callback-based POST requests to the drawing service into suspend functions that return
 * result beans. Parse failures and request failures come back as a bean with error set instead of
 * being thrown. Each function wraps its request in suspendCoroutine and resumes from the success
 * or failure callback. drawing also reads the two LiveData fields, so an image chosen in the UI is
 * sent only when the similarity value is nonzero. getDrawing looks up a result by a task id given
 * by the caller.
 */
package com.ixravo.app.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.bean.ApiResult
import com.ixravo.app.bean.DrawSizeEnum
import com.ixravo.app.bean.DrawableResultApiBean
import com.ixravo.app.bean.RandomApiBean
import com.ixravo.app.bean.RandomWordApiBean
import com.ixravo.app.bean.RequestDrawApiBean
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.utils.NetworkUtil
import com.telnolin.myutils.utils.imageToBase64Str
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AiDrawViewModel : ViewModel() {

    /**
     * Optional reference image; drawing base64-encodes it and sends it only if similar is nonzero.
     */
    val choiceImageFile = MutableLiveData<File?>(null)

    /**
     * Starts at 5 and is sent as change_degree only with an image; 0 or null turns the image
     * reference off.
     */
    val similar = MutableLiveData(5)

    suspend fun getRandomWord(): RandomWordApiBean {
        // The continuation is resumed from inside a NetworkUtil callback; resuming it a second
        // time would throw IllegalStateException.
        return suspendCoroutine {
            NetworkUtil.sendPostSecret(
                "http://api.example/drawing/index/randomEntry",
                mutableMapOf(),
                { s ->
                    val parsed: RandomWordApiBean? = try {
                        // Gson throws on malformed JSON and returns null for empty input; both
                        // cases fall through to the error bean below.
                        ApiResult.gson.fromJson(s, RandomWordApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    }
                    // A null parse result still resumes, with an empty bean that carries the raw
                    // response text as its error.
                    parsed?.let { apiBean ->
                        it.resume(apiBean)
                    } ?: kotlin.run {
                        val apiBean = RandomWordApiBean()
                        apiBean.error(s)
                        it.resume(apiBean)
                    }
                },
                { s ->
                    val apiBean = RandomWordApiBean()
                    // The failure callback's message becomes the bean's error, so callers check
                    // the bean rather than catch exceptions.
                    apiBean.error(s)
                    it.resume(apiBean)
                }
            )
        }
    }

    /**
     * Same parse-or-error flow as getRandomWord, with no request parameters.
     */
    suspend fun getRandomWorks(): RandomApiBean {
        return suspendCoroutine {
            NetworkUtil.sendPostSecret(
                "http://api.example/drawing/index/randomPortfolio",
                emptyMap(),
                { s ->
                    val parsed: RandomApiBean? = try {
                        ApiResult.gson.fromJson(s, RandomApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    }
                    parsed?.let { apiBean ->
                        it.resume(apiBean)
                    } ?: kotlin.run {
                        val apiBean = RandomApiBean()
                        apiBean.error(s)
                        it.resume(apiBean)
                    }
                },
                { s ->
                    val apiBean = RandomApiBean()
                    apiBean.error(s)
                    it.resume(apiBean)
                }
            )
        }
    }

    suspend fun drawing(
        text: String,
        style: String,
        drawSizeEnum: DrawSizeEnum,
    ): RequestDrawApiBean {
        return suspendCoroutine {
            // Without a user id, the function resumes at once with an error bean and sends no
            // request.
            val userId = AccountManager.userId
            if (userId == null) {
                val apiBean = RequestDrawApiBean()
                apiBean.error("请先登录")
                it.resume(apiBean)
                return@suspendCoroutine
            }
            // The map is mutable because the image keys may be added below; num is fixed at "1",
            // and the size comes from the enum's width and height.
            val map = mutableMapOf(
                Pair("text", text),
                Pair("style", style),
                Pair("num", "1"),
                Pair("user_id", userId.toString()),
                Pair("width", drawSizeEnum.width.toString()),
                Pair("height", drawSizeEnum.height.toString()),
            )
            // Reads the whole chosen file into a base64 string on the calling thread before the
            // request is sent.
            val image = choiceImageFile.value?.let {
                imageToBase64Str(it.inputStream())
            }
            // A null similarity is treated as 0, which sends a text-only request.
            val changeDegree = similar.value ?: 0
            // Both conditions must hold to attach the image: with an image and similar=5, image
            // and change_degree="5" are added; with an image and similar=0, only a log line is
            // written and the request stays text-only.
            if (image == null || changeDegree == 0) {
                if (image == null) {
                    iLog("base64图片为空")
                }
                if (changeDegree == 0) {
                    iLog("change_degree=0")
                }
            } else {
                map["image"] = image
                map["change_degree"] = changeDegree.toString()
            }
            // The request posts the built map, including any image fields, and is then parsed the
            // same way as the other calls.
            NetworkUtil.sendPostSecret(
                "http://api.example/drawing/index2/VolcanoPainting",
                map,
                { s ->
                    val parsed: RequestDrawApiBean? = try {
                        ApiResult.gson.fromJson(s, RequestDrawApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    }
                    parsed?.let { apiBean ->
                        it.resume(apiBean)
                    } ?: kotlin.run {
                        val apiBean = RequestDrawApiBean()
                        apiBean.error(s)
                        it.resume(apiBean)
                    }
                },
                { s ->
                    val apiBean = RequestDrawApiBean()
                    apiBean.error(s)
                    it.resume(apiBean)
                }
            )
        }
    }

    /**
     * Needs a logged-in user like drawing; the task id and user id are the only parameters.
     */
    suspend fun getDrawing(taskId: String): DrawableResultApiBean {
        return suspendCoroutine {
            val userId = AccountManager.userId
            if (userId == null) {
                val apiBean = DrawableResultApiBean()
                apiBean.error("请先登录")
                it.resume(apiBean)
                return@suspendCoroutine
            }
            // Both the success and failure callbacks resume with a DrawableResultApiBean, so the
            // caller gets a bean on every path.
            NetworkUtil.sendPostSecret(
                "http://api.example/drawing/index/getdranimg",
                mapOf(
                    Pair("taskId", taskId),
                    Pair("user_id", userId.toString()),
                ),
                { s ->
                    val parsed: DrawableResultApiBean? = try {
                        ApiResult.gson.fromJson(s, DrawableResultApiBean::class.java)
                    } catch (e: Exception) {
                        ApiResult.eLog(e.stackTraceToString())
                        null
                    }
                    parsed?.let { apiBean ->
                        it.resume(apiBean)
                    } ?: kotlin.run {
                        val apiBean = DrawableResultApiBean()
                        apiBean.error(s)
                        it.resume(apiBean)
                    }
                },
                { s ->
                    val apiBean = DrawableResultApiBean()
                    apiBean.error(s)
                    it.resume(apiBean)
                }
            )
        }
    }

}
