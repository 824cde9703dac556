/*
 * Converts whole numbers that Moshi reads into untyped values from Double to Int, and walks nested
 * maps and lists to do the same inside them. Writing goes through the next adapter unchanged. The
 * factory answers only for Any, so typed fields keep their own adapters.
 */
package adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/** Reads integral numbers in untyped values as Int instead of Double. */
class FallbackAdapter : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (type != Any::class.java) return null
        val delegate = moshi.nextAdapter<Any>(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = convert(delegate.fromJson(reader))

            override fun toJson(writer: JsonWriter, value: Any?) {
                delegate.toJson(writer, value)
            }
        }
    }

    /**
     * For example 3.0 becomes 3, while 2.5 and 3.0E10, which is above Int.MAX_VALUE, stay Double;
     * map keys are kept as they are.
     */
    private fun convert(value: Any?): Any? = when (value) {
        is Double -> if (value == Math.floor(value) &&
            value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { it.key to convert(it.value) }
        is List<*> -> value.mapTo(ArrayList<Any?>()) { convert(it) }
        else -> value
    }
}
