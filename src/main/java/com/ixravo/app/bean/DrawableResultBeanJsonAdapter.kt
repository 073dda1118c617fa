/*
 * Converts DrawableResultBean to and from JSON with Moshi. fromJson reads the seven keys in any
 * order and clears one bit in a mask for each key it sees. It then builds the bean with the
 * primary constructor when every key appeared. Otherwise it uses a reflectively found defaults
 * constructor that takes the mask, and that lookup is cached in constructorRef. toJson writes all
 * seven names every time, passing null values to the nullable adapters.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DrawableResultBeanJsonAdapter(moshi: Moshi) : JsonAdapter<DrawableResultBean>() {

    /**
     * Index order here must match the when branches in fromJson (0 is style through 6 is status),
     * and "hight" is the key as written in the JSON.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("style",
        "img", "width", "hight", "entry", "id", "status")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
        emptySet(), "style")

    /**
     * Non-nullable adapter, so an explicit JSON null for id is rejected with unexpectedNull rather
     * than stored.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
        emptySet(), "status")

    /**
     * Caches the reflective lookup; two threads racing may both look it up, which only repeats the
     * work.
     */
    @Volatile
    private var constructorRef: Constructor<DrawableResultBean>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("DrawableResultBean").append(')')
    }

    override fun fromJson(reader: JsonReader): DrawableResultBean {
        var style: String? = null
        var img: String? = null
        var width: String? = null
        var hight: String? = null
        var entry: String? = null
        // Starts at 0 rather than null so a primitive int can be passed to the defaults
        // constructor when id is absent.
        var id: Int? = 0
        var status: Int? = null
        // All bits start set, and key i clears bit i. For example, JSON with only style and id
        // gives -1 and ~0x1 and ~0x20 = 0xffffffde.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    style = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    img = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    width = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    hight = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    entry = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    status = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All properties present: use the primary constructor, otherwise the defaults constructor with the mask
        return if (mask0 == 0xffffff80.toInt()) {
            DrawableResultBean(
                style = style,
                img = img,
                width = width,
                hight = hight,
                entry = entry,
                id = id as Int,
                status = status
            )
        } else {
            // Parameters are five Strings, primitive int id, boxed status, the int mask and the
            // marker. Set mask bits tell Kotlin's defaults constructor to use the declared default
            // for that parameter.
            val localConstructor = this.constructorRef ?:
            DrawableResultBean::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                    Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
            localConstructor.newInstance(style, img, width, hight, entry, id, status, mask0, null)
        }
    }

    /**
     * Null is refused here, so nullable values need the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: DrawableResultBean?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("style")
        nullableStringAdapter.toJson(writer, value_.style)

        writer.name("img")
        nullableStringAdapter.toJson(writer, value_.img)

        writer.name("width")
        nullableStringAdapter.toJson(writer, value_.width)

        writer.name("hight")
        nullableStringAdapter.toJson(writer, value_.hight)

        writer.name("entry")
        nullableStringAdapter.toJson(writer, value_.entry)

        writer.name("id")
        intAdapter.toJson(writer, value_.id)

        writer.name("status")
        nullableIntAdapter.toJson(writer, value_.status)

        writer.endObject()
    }
}
