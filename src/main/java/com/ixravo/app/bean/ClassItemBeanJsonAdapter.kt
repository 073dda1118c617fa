/*
 * A Moshi adapter for ClassItemBean that reads the "list" and "total" keys by option index and
 * records in a bitmask which of them appeared. When both keys appeared, it calls the primary
 * constructor directly. Otherwise it uses the defaults-aware constructor, looked up once and
 * cached, so the missing properties take their declared defaults. Writing always emits both names,
 * even when their values are null.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ClassItemBeanJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ClassItemBean>() {
    private val options: JsonReader.Options = JsonReader.Options.of("list", "total")

    private val nullableListOfDrawItemBeanAdapter: JsonAdapter<List<DrawItemBean>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DrawItemBean::class.java),
            emptySet(), "list")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "total")

    @Volatile
    private var constructorRef: Constructor<ClassItemBean>? = null

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("ClassItemBean").append(')')
    }

    override fun fromJson(reader: JsonReader): ClassItemBean {
        var list: List<DrawItemBean>? = null
        var total: Int? = null
        // All bits start set; bit 0 is cleared when "list" is read and bit 1 when "total" is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    list= nullableListOfDrawItemBeanAdapter.fromJson(reader)
                    mask0 = mask0 and (1.inv())
                    }

                1 -> {
                    total = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 is all ones with bits 0 and 1 cleared, meaning both keys were present; if only "list"
        // was seen the mask is -2 and the else branch runs.
        if (mask0 == -4) {
            return ClassItemBean(
                list = list,
                total = total
            )
        } else {
            // The reflective lookup runs only while the cache field is null and then stores its
            // result.
            val localConstructor: Constructor<ClassItemBean> = this.constructorRef ?:
            ClassItemBean::class.java.getDeclaredConstructor(MutableList::class.java, Integer::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            // The mask tells the constructor which parameters to default, and the trailing null
            // fills the marker parameter.
            return localConstructor.newInstance(
                list,
                total,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ClassItemBean?) {
        // A null value is rejected here rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("list")
        nullableListOfDrawItemBeanAdapter.toJson(writer, value_.list)
        writer.name("total")
        nullableIntAdapter.toJson(writer, value_.total)
        writer.endObject()
    }
}
