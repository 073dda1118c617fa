/*
 * Converts HomeClassBean to and from a JSON object with "id" and "name" keys using Moshi. fromJson
 * reads each known key through a delegate adapter and clears one bit of mask0 per key seen. When
 * both keys appear, it calls the primary constructor. Otherwise it reflectively calls the defaults
 * constructor with the mask, so missing keys take their declared defaults. The looked-up
 * constructor is cached in a volatile field.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HomeClassBeanJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HomeClassBean>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * Two threads may both do the lookup; either result is usable, so the race is harmless.
   */
  @Volatile
  private var constructorRef: Constructor<HomeClassBean>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("HomeClassBean").append(')') }

  override fun fromJson(reader: JsonReader): HomeClassBean {
    var id: Int? = null
    var name: String? = null
    // All bits start set; bit 0 stands for id and bit 1 for name, and each is cleared when its key
    // is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This value means both keys were present, even with JSON null values; seeing only "id" leaves
    // 0xfffffffe and takes the defaults path.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return HomeClassBean(
        id = id,
        name = name
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<HomeClassBean> = this.constructorRef ?:
        HomeClassBean::class.java.getDeclaredConstructor(Int::class.javaObjectType,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    // mask0 tells the constructor which parameters to default, and the trailing null fills the
    // marker parameter.
    return localConstructor.newInstance(
      id,
      name,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: HomeClassBean?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableIntAdapter.toJson(writer, value_.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
