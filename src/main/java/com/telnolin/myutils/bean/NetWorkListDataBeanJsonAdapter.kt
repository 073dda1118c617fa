/*
 * Converts NetWorkListDataBean<T> to and from a JSON object with the keys code, data and msg. The
 * constructor builds one Moshi adapter per field, and the data adapter uses the single type
 * argument for T. fromJson reads the keys in any order into locals. It then copies them onto a
 * fresh default instance, so keys missing from the JSON keep that instance's defaults. toJson
 * always writes all three keys in a fixed order.
 */
package com.telnolin.myutils.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class NetWorkListDataBeanJsonAdapter<T>(moshi: Moshi,
    types: Array<out Type>) : JsonAdapter<NetWorkListDataBean<T>>() {
  init {
    // types must hold exactly one entry, the argument for T, because types[0] builds the List<T>
    // adapter below.
    require(types.size == 1) {
      "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  /**
   * selectName returns the index into this list: 0 for code, 1 for data, 2 for msg, and -1 for any
   * other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "data", "msg")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "code")

  private val listAdapter: JsonAdapter<List<T>> = moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, types[0]), emptySet(), "data")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "msg")

  override fun toString(): String {
    return buildString(41) {
      append("GeneratedJsonAdapter(").append("NetWorkListDataBean").append(')')
    }
  }

  override fun fromJson(reader: JsonReader): NetWorkListDataBean<T> {
    reader.beginObject()
    var code: Int? = null
    var data: List<T>? = null
    var msg: String? = null
    var dataSet = false
    var msgSet = false
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for code fails here instead of falling back to the default.
          code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
        }
        1 -> {
          data = listAdapter.fromJson(reader)
          // dataSet tells "key absent" apart from "key present with null", so an explicit null
          // still overwrites the default.
          dataSet = true
        }
        2 -> {
          msg = stringAdapter.fromJson(reader)
          msgSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue drops the whole value of an unknown key, including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NetWorkListDataBean<T>().let{
      // code is null only when the key never appeared. For example, {"msg":"ok"} keeps the default
      // code and data and sets msg to "ok".
      it.code = code ?: it.code
      if (dataSet) it.data = data
      if (msgSet) it.msg = msg
      it
    }
  }

  override fun toJson(writer: JsonWriter, value_: NetWorkListDataBean<T>?) {
    if (value_ == null) {
      // Callers that need null output must wrap this adapter with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("data")
    listAdapter.toJson(writer, value_.data)
    writer.name("msg")
    stringAdapter.toJson(writer, value_.msg)
    writer.endObject()
  }
}
