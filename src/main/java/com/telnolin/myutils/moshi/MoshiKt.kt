/*
 * Extension functions that turn objects into JSON and back with Moshi or Gson. Each Moshi function
 * builds a new Moshi instance on every call and registers the given adapter objects in order. It
 * then serializes or parses with an adapter for a plain class or for a parameterized type built
 * from a raw type and its arguments. The Gson functions share one instance.
 */
@file:JvmName("MoshiKt")

package com.telnolin.myutils.moshi

import com.google.gson.Gson
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * The adapter is looked up by the receiver's runtime class, which carries no generic arguments.
 * Generic values go through toJsonWithMoshiFromType instead.
 */
fun Any.toJsonWithMoshi(vararg adapter: Any): String {
    return Moshi.Builder().apply {
        for (o in adapter) add(o)
    }.build().adapter<Any>(this::class.java).toJson(this)
}

fun <T>String.fromJsonWithMoshi(jsonAdapter: Class<T>, vararg adapter: Any): T? {
    return Moshi.Builder().apply {
        for (o in adapter) add(o)
    }.build().adapter(jsonAdapter).fromJson(this)
}

fun <T>T.toJsonWithMoshiFromType(rawType: Type, typeArguments: Array<Type>, vararg adapter: Any): String {
    // Example: rawType List::class.java with typeArguments [User::class.java] gives List<User>.
    val type=Types.newParameterizedType(rawType, *typeArguments)
    return Moshi.Builder().apply {
        for (o in adapter) add(o)
    }.build().adapter<Any>(type).toJson(this)
}

fun <T>String.fromJsonWithMoshi(rawType: Type, typeArguments: Array<Type>, vararg adapter: Any): T? {
    val type=Types.newParameterizedType(rawType, *typeArguments)
    return Moshi.Builder().apply {
        for (o in adapter) add(o)
    }.build().adapter<T>(type).fromJson(this)
}

/**
 * This is the same as the overload above, for exactly one type argument.
 */
fun <T>String.fromJsonWithMoshi(rawType: Type, atype: Type, vararg adapter: Any): T? {
    val type=Types.newParameterizedType(rawType, atype)
    return Moshi.Builder().apply {
        for (o in adapter) add(o)
    }.build().adapter<T>(type).fromJson(this)
}

/**
 * The instance is created on first use of either Gson function and reused afterwards.
 */
private val gson by lazy { Gson() }

fun Any.toJsonWithGson(): String {
    return gson.toJson(this)
}

fun <T>String.fromJsonWithGson(jsonAdapter: Class<T>): T {
    return gson.fromJson(this,jsonAdapter)
}
