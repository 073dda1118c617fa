/*
 * Reads and writes DrawItemBean JSON without reflection on the properties. fromJson matches each
 * key to an index in options, stores its value in a local variable and clears that key's bit in a
 * mask. It then builds the bean with the plain constructor when all twelve constructor keys
 * appeared, or through the cached defaults constructor otherwise. isSelector is not a constructor
 * parameter, so it is applied afterwards. toJson writes every property in a fixed order.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DrawItemBeanJsonAdapter(moshi: Moshi) : JsonAdapter<DrawItemBean>() {
    /**
     * The index order here must match the when branches in fromJson and the bit each branch
     * clears; isSelector is index 12 and has no mask bit.
     */
    private val options = JsonReader.Options.of(
        "name", "user_name", "img",
        "id", "hight", "width", "cate_id",
        "describe", "entry", "unlock",
        "user_id", "style", "isSelector"
    )
    /**
     * There is one adapter per value type, reused by every field of that type in both directions.
     */
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "name")
    private val nullableAnyAdapter = moshi.adapter<Any?>(Any::class.java, emptySet(), "user_name")
    private val nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "id")
    /**
     * This adapter is for a non-null boolean, and fromJson rejects an explicit null for
     * isSelector.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "isSelector")
    /**
     * The defaults constructor is looked up on the first partial object and cached; the field is
     * volatile so other threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<DrawItemBean>? = null

    override fun toString() = "GeneratedJsonAdapter(DrawItemBean)"

    override fun fromJson(reader: JsonReader): DrawItemBean? {
        var isSelector: Boolean? = null
        var name: String? = null
        var user_name: Any? = null
        var img: String? = null
        var id: Int? = null
        var hight: String? = null
        var width: String? = null
        var cate_id: Int? = null
        var describe: String? = null
        var entry: String? = null
        var unlock: String? = null
        var user_id: Int? = null
        var style: String? = null
        // All bits start set, and each key read clears its own bit, so any bit still set at the
        // end marks a parameter to take from its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            val value = when (reader.selectName(this.options)) {
                -1 -> { reader.skipName(); reader.skipValue(); continue }
                // -2 clears bit 0 for name; each later branch clears the next bit, up to -2049 for
                // bit 11 (style).
                0 -> { mask = mask and -2; name = this.nullableStringAdapter.fromJson(reader); continue }
                1 -> { mask = mask and -3; user_name = this.nullableAnyAdapter.fromJson(reader); continue }
                2 -> { mask = mask and -5; img = this.nullableStringAdapter.fromJson(reader); continue }
                3 -> { mask = mask and -9; id = this.nullableIntAdapter.fromJson(reader); continue }
                4 -> { mask = mask and -17; hight = this.nullableStringAdapter.fromJson(reader); continue }
                5 -> { mask = mask and -33; width = this.nullableStringAdapter.fromJson(reader); continue }
                6 -> { mask = mask and -65; cate_id = this.nullableIntAdapter.fromJson(reader); continue }
                7 -> { mask = mask and -129; describe = this.nullableStringAdapter.fromJson(reader); continue }
                8 -> { mask = mask and -257; entry = this.nullableStringAdapter.fromJson(reader); continue }
                9 -> { mask = mask and -513; unlock = this.nullableStringAdapter.fromJson(reader); continue }
                10 -> { mask = mask and -1025; user_id = this.nullableIntAdapter.fromJson(reader); continue }
                11 -> { mask = mask and -2049; style = this.nullableStringAdapter.fromJson(reader); continue }
                // This branch returns the adapter instead of continuing, so the read below runs
                // only for isSelector.
                12 -> this.booleanAdapter
                else -> continue
            }
            isSelector = value.fromJson(reader)
            if (isSelector == null) {
                throw Util.unexpectedNull("isSelector", "isSelector", reader)
            }
        }
        reader.endObject()
        // -4096 has only the low 12 bits cleared, which means every constructor key appeared.
        // Example: JSON with only name and id gives -1 & -2 & -9 = -10, which takes the reflective
        // path below.
        if (mask == -4096) {
            return DrawItemBean(
                name,
                user_name,
                img,
                id,
                hight,
                width,
                cate_id,
                describe,
                entry,
                unlock,
                user_id,
                style
            ).apply { this.isSelector = isSelector ?: this.isSelector }
        }
        var localConstructorRef = this.constructorRef
        if (localConstructorRef == null) {
            // The synthetic constructor takes the twelve properties, then the mask as a primitive
            // int, then a marker argument, which is filled by the null passed last.
            val constructor = DrawItemBean::class.java.getDeclaredConstructor(
                String::class.java, Any::class.java, String::class.java,
                Int::class.javaObjectType, String::class.java, String::class.java,
                Int::class.javaObjectType, String::class.java, String::class.java,
                String::class.java, Int::class.javaObjectType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            this.constructorRef = constructor
            localConstructorRef = constructor
        }
        // The set bits in mask tell this constructor which arguments to replace with their
        // declared defaults.
        return localConstructorRef!!.newInstance(
            name,
            user_name,
            img,
            id,
            hight,
            width,
            cate_id,
            describe,
            entry,
            unlock,
            user_id,
            style,
            mask,
            null
        ).apply {
            // When the key was absent, isSelector keeps its initial value of false.
            this.isSelector = isSelector ?: this.isSelector
        }
    }

    override fun toJson(writer: JsonWriter, value: DrawItemBean?) {
        // A null bean is refused rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("name")
            this.nullableStringAdapter.toJson(writer, value.name)
            writer.name("user_name")
            this.nullableAnyAdapter.toJson(writer, value.user_name)
            writer.name("img")
            this.nullableStringAdapter.toJson(writer, value.img)
            writer.name("id")
            this.nullableIntAdapter.toJson(writer, value.id)
            writer.name("hight")
            this.nullableStringAdapter.toJson(writer, value.hight)
            writer.name("width")
            this.nullableStringAdapter.toJson(writer, value.width)
            writer.name("cate_id")
            this.nullableIntAdapter.toJson(writer, value.cate_id)
            writer.name("describe")
            this.nullableStringAdapter.toJson(writer, value.describe)
            writer.name("entry")
            this.nullableStringAdapter.toJson(writer, value.entry)
            writer.name("unlock")
            this.nullableStringAdapter.toJson(writer, value.unlock)
            writer.name("user_id")
            this.nullableIntAdapter.toJson(writer, value.user_id)
            writer.name("style")
            this.nullableStringAdapter.toJson(writer, value.style)
            // isSelector is written along with the constructor properties, so JSON produced here
            // can be read back by fromJson.
            writer.name("isSelector")
            this.booleanAdapter.toJson(writer, value.isSelector)
            writer.endObject()
        }
    }
}
