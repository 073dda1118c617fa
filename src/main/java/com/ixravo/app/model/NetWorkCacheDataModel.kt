/*
 * Wraps one endpoint URL with a per-key cache and a per-key LiveData. Subclasses supply the
 * request, the cache storage and the way data is pushed to LiveData. call runs the request and
 * stores successful first pages; on failure it substitutes the cached first page when one exists.
 * Cache entries live under url + "_" + key, so url "u" with key "" uses "u_".
 */
package com.ixravo.app.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telnolin.myutils.bean.NetWorkDataBean

/**
 * 这个类是专门给网络数据做缓存的
 * 在init的时候会读取缓存中的数据，后续针对不同key的网络请求返回新的NetWorkBean时
 * 会自动解析其中的数据对应的liveData
 */
abstract class NetWorkCacheDataModel <T: NetWorkDataBean<D>, D> (val url: String) {
    abstract fun getCache(key: String): T?

    /**
     * 请求成功保存缓存
     */
    abstract fun saveCache(key: String, data: T)

    /**
     * 原始的网络请求
     */
    protected abstract suspend fun rawCall(parameter: Map<String, String>): T

    /**
     * 把数据反映到liveData上，isCacheData表示数据来自缓存
     */
    protected abstract fun onNextData(data: T, liveData: MutableLiveData<D>, isFirstPage: Boolean, isCacheData: Boolean)

    /**
     * Holds one LiveData per key, created lazily by getMutableLiveData. Repeated lookups with the
     * same key return the same instance that observers hold.
     */
    private val liveDataMap = hashMapOf<String, MutableLiveData<D>>()

    private fun getMutableLiveData(key: String = ""): MutableLiveData<D> {
        return liveDataMap[key] ?: MutableLiveData<D>().also { liveDataMap[key] = it }
    }

    suspend fun call(
        parameter: Map<String, String>,
        firstPage: Boolean = true,
        key: String = ""
    ): T {
        val result = rawCall(parameter)
        if (result.isSuccess()) {
            //成功了，缓存数据
            if (firstPage) {
                saveCache(url + "_" + key, result)
            }
            //直接解析数据反映出来
            onNextData(result, getMutableLiveData(key), firstPage, false)
            return result
        } else {
            //尝试找到缓存数据直接反映出来
            // Only a first page is cached, so a later page's failure is returned as it is.
            val cache = if (firstPage) getCache(url + "_" + key) else null
            return if (cache != null) {
                onNextData(cache, getMutableLiveData(key), firstPage, true)
                cache
            } else {
                onNextData(result, getMutableLiveData(key), firstPage, false)
                result
            }
        }
    }

    fun getLiveData(key: String = ""): LiveData<D> {
        return getMutableLiveData(key)
    }

    fun init(key: String = "") {
        getCache(url + "_" + key)?.let {
            // Only the data part is pushed here, and it goes through setValue, so this must run on
            // the main thread.
            getMutableLiveData(key).value = it.data
        }
    }
}
