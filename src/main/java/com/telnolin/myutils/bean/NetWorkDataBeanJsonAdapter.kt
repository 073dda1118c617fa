/*
 * Moshi adapter for NetWorkDataBean that reads and writes the code, data and msg fields, handing
 * the payload to an adapter built for the single type argument it is given.
 */
package com.telnolin.myutils.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

internal class NetWorkDataBeanJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<NetWorkDataBean<T>>() {
  init {
    // NetWorkDataBean has one type parameter, so the payload adapter is built from types[0].
    require(types.size == 1) {
        "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  /**
   * The order here fixes the when branches below: 0 is code, 1 is data and 2 is msg.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "data", "msg")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "code")
  private val nullableTNullableAnyAdapter: JsonAdapter<T?> = moshi.adapter(types[0], emptySet(),
      "data")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "msg")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("NetWorkDataBean").append(')')
    }

  override fun fromJson(reader: JsonReader): NetWorkDataBean<T> {
    var code: Int? = null
    var data: T? = null
    var msg: String? = null
    var code_set = false
    var data_set = false
    var msg_set = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An explicit null code is an error, but an absent code is not.
            code = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code", reader)
            code_set = true
        }
        1 -> {
            data = nullableTNullableAnyAdapter.fromJson(reader)
            data_set = true
        }
        2 -> {
            msg = nullableStringAdapter.fromJson(reader)
            msg_set = true
        }
        -1 -> {
            // Unknown name, skip it.
            reader.skipName()
            // Unknown fields are skipped so that extra fields in the JSON do not fail parsing.
            reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = NetWorkDataBean<T>()
    // Fields absent from the JSON keep the defaults of a new bean, so a response without code ends
    // with 0 and isSuccess false.
    if (code_set) {
        result.code = code ?: result.code
    }
    if (data_set) {
        result.data = data
    }
    if (msg_set) {
        result.msg = msg
    }
    return result
  }

  /**
   * All three names are written in a fixed order, and the payload goes through the same
   * type-argument adapter used for reading.
   */
  override fun toJson(writer: JsonWriter, value_: NetWorkDataBean<T>?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("data")
    nullableTNullableAnyAdapter.toJson(writer, value_.`data`)
    writer.name("msg")
    nullableStringAdapter.toJson(writer, value_.msg)
    writer.endObject()
  }
}
