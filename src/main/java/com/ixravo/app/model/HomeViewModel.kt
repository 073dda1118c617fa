/*
 * Holds the home screen's data: a banner list, a category list and per-category item pages, each
 * served by a NetWorkCacheDataModel object created lazily on first access. Each model's rawCall
 * turns a callback-based secret POST into a suspending call that resumes with a NetWorkDataBean,
 * either the parsed result or an error bean. Each model's onNextData then publishes the result
 * into its LiveData. When categories arrive from cache, each category's items are initialised
 * under the category id as a string, the same key form the paging calls use. Per-category page
 * numbers live in pageMap, which refreshClassItem, loadMoreClassItem and changeBatchClassItem all
 * read and advance.
 */
package com.ixravo.app.model

import android.util.SparseIntArray
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravo.app.bean.ClassItemBean
import com.ixravo.app.bean.DrawItemBean
import com.ixravo.app.bean.HomeClassBean
import com.squareup.moshi.Types
import com.telnolin.myutils.bean.NetWorkDataBean
import com.telnolin.myutils.moshi.fromJsonWithMoshi
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * As a DefaultLifecycleObserver it must be added to a lifecycle for onCreate to run; otherwise
 * init() is never called on the banner and category models.
 */
class HomeViewModel : ViewModel(), DefaultLifecycleObserver {
    var toDrawFragment:(()->Unit)?=null
    val homeBanner by lazy {
        object : NetWorkCacheDataModel<NetWorkDataBean<List<DrawItemBean>>, List<DrawItemBean>>(
            "http://server.example/drawing/index/slideshow"
        ) {
            /**
             * The success and failure callbacks each resume the continuation once. A second resume
             * would throw, and a missed one would leave the caller suspended forever.
             */
            override suspend fun rawCall(parameter: Map<String, String>): NetWorkDataBean<List<DrawItemBean>> =
                suspendCoroutine { continuation ->
                    NetworkUtil.sendPostSecret(url, parameter, { response ->
                        try {
                            // Generic type arguments are erased at runtime, so List<DrawItemBean>
                            // is described explicitly for Moshi and passed to the parser alongside
                            // the NetWorkDataBean class.
                            val type = Types.newParameterizedType(
                                List::class.java,
                                DrawItemBean::class.java
                            )
                            // Banner items are shown in reverse of the server order
                            val netWorkBean = response.fromJsonWithMoshi<NetWorkDataBean<List<DrawItemBean>>>(
                                NetWorkDataBean::class.java, type
                            )?.apply {
                                // The parsed list is copied into an ArrayList before reversing, so
                                // it is not mutated in place; for [a, b, c] the data becomes [c,
                                // b, a], and a null data stays null.
                                data = data?.run {
                                    val list = ArrayList(this)
                                    list.reverse()
                                    list
                                }
                            }
                            // A null parse result becomes an error bean, so callers never receive
                            // null.
                            continuation.resume(
                                netWorkBean ?: NetWorkDataBean.error("Moshi解析失败")
                            )
                        } catch (e: Exception) {
                            // Catching here keeps a malformed response from escaping the callback
                            // without resuming the coroutine.
                            continuation.resume(NetWorkDataBean.error("解析中出现异常"))
                        }
                    },
                        { response ->
                            continuation.resume(
                                NetWorkDataBean.error(response)
                            )
                        }
                    )
                }

            /**
             * The raw List class and its element class are passed separately; getCache below
             * passes the same pair for the same key, so keep them matching if the element type
             * changes.
             */
            override fun saveCache(key: String, data: NetWorkDataBean<List<DrawItemBean>>) {
                NetWorkDataBean.putCache(
                    key,
                    data,
                    List::class.java,
                    arrayOf(DrawItemBean::class.java)
                )
            }

            override fun getCache(key: String): NetWorkDataBean<List<DrawItemBean>>? =
                NetWorkDataBean.getCache(
                    key,
                    List::class.java,
                    arrayOf(DrawItemBean::class.java)
                )

            override fun onNextData(
                data: NetWorkDataBean<List<DrawItemBean>>,
                liveData: MutableLiveData<List<DrawItemBean>>,
                isFirstPage: Boolean,
                isCacheData: Boolean
            ) {
                // Replaces the whole list on every delivery, whether cached or fresh, since the
                // paging flags do not apply to a single banner list.
                liveData.value = data.data
            }
        }
    }

    val homeClass by lazy {
        object : NetWorkCacheDataModel<NetWorkDataBean<List<HomeClassBean>>, List<HomeClassBean>>(
            "http://server.example/drawing/index/getCateList"
        ) {
            /**
             * The parameter map is ignored here: the request always posts an empty map.
             */
            override suspend fun rawCall(parameter: Map<String, String>): NetWorkDataBean<List<HomeClassBean>> =
                suspendCoroutine { continuation ->
                    NetworkUtil.sendPostSecret(
                        url,
                        mapOf(),
                        { response ->
                            try {
                                val type = Types.newParameterizedType(
                                    List::class.java,
                                    HomeClassBean::class.java
                                )
                                val netWorkBean =
                                    response.fromJsonWithMoshi<NetWorkDataBean<List<HomeClassBean>>>(
                                        NetWorkDataBean::class.java, type
                                    )
                                continuation.resume(
                                    netWorkBean ?: NetWorkDataBean.error("Moshi解析失败")
                                )
                            } catch (e: Exception) {
                                continuation.resume(NetWorkDataBean.error("解析中出现异常"))
                            }
                        },
                        { response ->
                            continuation.resume(
                                NetWorkDataBean.error(response)
                            )
                        }
                    )
                }

            override fun saveCache(key: String, data: NetWorkDataBean<List<HomeClassBean>>) {
                NetWorkDataBean.putCache(
                    key,
                    data,
                    List::class.java,
                    arrayOf(HomeClassBean::class.java)
                )
            }

            override fun getCache(key: String): NetWorkDataBean<List<HomeClassBean>>? =
                NetWorkDataBean.getCache(
                    key,
                    List::class.java,
                    arrayOf(HomeClassBean::class.java)
                )

            override fun onNextData(
                data: NetWorkDataBean<List<HomeClassBean>>,
                liveData: MutableLiveData<List<HomeClassBean>>,
                isFirstPage: Boolean,
                isCacheData: Boolean
            ) {
                liveData.value = data.data
                // Cached categories also load the cached items of each category
                if (isCacheData){
                    data.data?.forEach {
                        // A category with a null id is initialised under key "0". The key has the
                        // same form as the c_id.toString() key passed by loadMoreClassItem and
                        // changeBatchClassItem.
                        classItemInit(it.id?:0)
                    }
                }
            }
        }
    }

    val classItem by lazy {
        object :
            NetWorkCacheDataModel<NetWorkDataBean<ClassItemBean>, ClassItemBean>(
                "http://server.example/drawing/index/getproducv2"
            ) {
            /**
             * Unlike the list models, success is checked here: a bean that is not successful is
             * replaced by an error bean carrying its msg, or an empty message when msg is null.
             */
            override suspend fun rawCall(parameter: Map<String, String>): NetWorkDataBean<ClassItemBean> =
                suspendCoroutine { continuation ->
                    NetworkUtil.sendPostSecret(url, parameter, { response ->
                        val bean =
                            NetWorkDataBean.toNetWorkBeanWithMoshi<ClassItemBean>(
                                response,
                                ClassItemBean::class.java
                            )
                        if (bean.isSuccess()) {
                            continuation.resume(bean)
                        } else {
                            continuation.resume(NetWorkDataBean.error(bean.msg ?: ""))
                        }
                    },
                        { response ->
                            continuation.resume(
                                NetWorkDataBean.error(response)
                            )
                        }
                    )
                }

            override fun saveCache(key: String, data: NetWorkDataBean<ClassItemBean>) {
                // ClassItemBean has no type arguments, so the array is empty, and getCache below
                // matches it.
                NetWorkDataBean.putCache(
                    key,
                    data,
                    ClassItemBean::class.java,
                    arrayOf()
                )
            }

            override fun getCache(key: String): NetWorkDataBean<ClassItemBean>? {
                return NetWorkDataBean.getCache(
                    key,
                    ClassItemBean::class.java,
                    arrayOf()
                )
            }

            override fun onNextData(
                data: NetWorkDataBean<ClassItemBean>,
                liveData: MutableLiveData<ClassItemBean>,
                isFirstPage: Boolean,
                isCacheData: Boolean
            ) {
                // changeBatchClassItem always passes firstPage as true, so its result replaces the
                // shown items instead of being appended.
                if (isFirstPage) {
                    liveData.value = data.data
                } else
                    // Later pages are appended to the items already shown
                    data.data?.apply newData@{
                        // If nothing is shown yet, or the shown list is null or empty, the new
                        // page replaces the value outright; otherwise the new items are appended
                        // after the old ones. A page with null data changes nothing.
                        liveData.value?.apply {
                            if (list.isNullOrEmpty()) {
                                liveData.value = this@newData
                            } else {
                                // Inside this apply, list is the shown value's list, while
                                // data.data?.list is the new page; for example, shown [a, b] plus
                                // page [c] gives [a, b, c].
                                val list =
                                    ArrayList(list ?: arrayListOf()).apply {
                                        addAll(
                                            data.data?.list ?: arrayListOf()
                                        )
                                    }
                                liveData.value?.list = list
                                // The list was changed inside the same object, so reassigning the
                                // value is what makes LiveData notify its observers.
                                liveData.value = liveData.value
                            }
                        } ?: kotlin.run {
                            liveData.value = this
                        }
                    }
            }
        }
    }

    /**
     * Maps a category id to the last page requested for it. SparseIntArray returns the default 0
     * for an id never seen, so the first load asks for page 1.
     */
    private val pageMap = SparseIntArray()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        homeBanner.init()
        homeClass.init()
    }

    private fun classItemInit(c_id: Int) {
        classItem.init(c_id.toString())
    }

    suspend fun refresh() {
        // The calls run in sequence: the category request starts only after the banner call
        // returns.
        homeBanner.call(mapOf())
        homeClass.call(mapOf())
    }

    suspend fun refreshClassItem(c_id: Int): NetWorkDataBean<ClassItemBean> {
        // Resetting to 0 makes the following load request page 1, which counts as a first page and
        // replaces the shown items.
        pageMap.put(c_id, 0)
        return loadMoreClassItem(c_id)
    }

    suspend fun loadMoreClassItem(c_id: Int): NetWorkDataBean<ClassItemBean> {
        // The counter is advanced before the request. For example, after refreshClassItem leaves
        // 1, this sends page 2, and since page is not 1 the result is appended.
        val page = pageMap.get(c_id, 0) + 1
        pageMap.put(c_id, page)
        return classItem.call(
            mapOf("c_id" to c_id.toString(), "user_id" to "1", "page" to page.toString(), "size" to "10"),
            page == 1,
            c_id.toString()
        )
    }

    suspend fun changeBatchClassItem(c_id: Int): NetWorkDataBean<ClassItemBean> {
        // Advances the same counter as loadMoreClassItem, so after a refresh at page 1 this
        // fetches page 2. With firstPage forced to true, the new batch replaces the shown items
        // rather than extending them.
        val page = pageMap.get(c_id, 0) + 1
        pageMap.put(c_id, page)
        return classItem.call(
            mapOf("c_id" to c_id.toString(), "user_id" to "1", "page" to page.toString(), "size" to "10"),
            firstPage = true,
            key = c_id.toString()
        )
    }
}
