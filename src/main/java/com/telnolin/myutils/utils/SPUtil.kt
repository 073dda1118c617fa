/*
 * Reads and writes string, long, boolean and int values in one app-private preferences file,
 * reached through a single shared instance that is built lazily on the first getInstance() call.
 */
package com.telnolin.myutils.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences读写，文件名为 my_utils_sp
 */
class SPUtil private constructor() {

    /**
     * The SharedPreferences object is fetched again on every access through MyUtils.application,
     * so that field must be set before any read or write.
     */
    private val sp: SharedPreferences
        get() = MyUtils.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    // A missing key reads as null, so callers can tell "never written" from an empty string.
    fun getString(key: String): String? = sp.getString(key, null)

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a put already sees the new value.
     */
    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int = 0): Int = sp.getInt(key, default)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    companion object {
        private const val SP_NAME = "my_utils_sp"
        // by lazy builds the one instance on first use and is synchronized by default, so
        // concurrent first calls share it.
        private val shared by lazy { SPUtil() }

        fun getInstance(): SPUtil = shared
    }
}
