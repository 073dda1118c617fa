/*
 * Moshi adapter for HeadBean. fromJson reads keys in any order into nullable locals and rejects an
 * explicit JSON null immediately. After the object closes, it rejects any missing constructor key,
 * then builds the bean and sets isSelector only if that key appeared. toJson writes all seven
 * keys, including isSelector even though it is not a constructor parameter, so fromJson reads its
 * output back.
 */
package com.ixravo.app.bean

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HeadBeanJsonAdapter(moshi: Moshi) : JsonAdapter<HeadBean>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id",
        "imgurl", "height", "width", "type", "creation_time", "isSelector")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(), "imgurl")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
        emptySet(), "isSelector")

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("HeadBean").append(')')
    }

    override fun fromJson(reader: JsonReader): HeadBean {

        reader.beginObject()

        var id: Int? = null
        var imgurl: String? = null
        var height: String? = null
        var width: String? = null
        var type: String? = null
        var creation_time: String? = null
        // Stays null when the key is absent, which later leaves the bean's own initial value in
        // place.
        var isSelector: Boolean? = null


        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key simply overwrites the earlier value, so the last occurrence wins.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                1 -> imgurl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("imgurl", "imgurl", reader)
                2 -> height = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "height", reader)

                3 -> width = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "width", reader)

                4 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)

                5 -> creation_time = stringAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("creation_time", "creation_time", reader)

                6 -> {
                    isSelector = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isSelector", "isSelector", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each missing key raises missingProperty only here, after the whole object has been
        // consumed, and the first missing one in this order is reported.
        return HeadBean(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            imgurl = imgurl ?: throw Util.missingProperty("imgurl", "imgurl", reader),
            height = height ?: throw Util.missingProperty("height", "height", reader),
            width = width ?: throw Util.missingProperty("width", "width", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            creation_time = creation_time ?: throw Util.missingProperty("creation_time", "creation_time", reader)
        ).apply {
            // Absent isSelector keeps the property initializer's false.
            this.isSelector = isSelector ?: this.isSelector
        }
    }

    /**
     * Null is refused here; wrap with nullSafe for nullable values.
     */
    override fun toJson(writer: JsonWriter, value_: HeadBean?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("imgurl")
        stringAdapter.toJson(writer, value_.imgurl)
        writer.name("height")
        stringAdapter.toJson(writer, value_.height)
        writer.name("width")
        stringAdapter.toJson(writer, value_.width)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("creation_time")
        stringAdapter.toJson(writer, value_.creation_time)
        writer.name("isSelector")
        booleanAdapter.toJson(writer, value_.isSelector)
        writer.endObject()
    }
}
