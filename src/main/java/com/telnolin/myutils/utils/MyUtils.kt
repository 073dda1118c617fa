/*
 * Holds the library's application; reading it before init throws, and gson is created once on
 * first use.
 */
package com.telnolin.myutils.utils

import android.app.Application
import com.google.gson.Gson

/**
 * 工具库入口，需在Application.onCreate中先调用init
 */
object MyUtils {

    lateinit var application: Application
        private set

    val gson: Gson by lazy { Gson() }

    fun init(application: Application) {
        this.application = application
    }
}
