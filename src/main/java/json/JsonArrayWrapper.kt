package json

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON array of the bridge, an org.json JSONArray. Nested objects and arrays are returned as
 * JsonObject2 and JsonArrayWrapper, and every failure is thrown as a JsonException.
 */
class JsonArrayWrapper : JSONArray {

    constructor() : super()

    /**
     * Parses [json]. Null or text that is not a JSON array throws JsonException.
     */
    constructor(json: String?) : super() {
        if (json == null) throw JsonException("Value null cannot be converted to JSONArray")
        val parsed = rethrowAsJsonException { JSONArray(json) }
        for (i in 0 until parsed.length()) super.put(JsonObject2.wrapNested(parsed.opt(i)))
    }

    /**
     * Copies [source]; its nested objects and arrays are copied as JsonObject2 and JsonArrayWrapper.
     */
    constructor(source: JSONArray) : super() {
        for (i in 0 until source.length()) super.put(JsonObject2.wrapNested(source.opt(i)))
    }

    fun size(): Int = length()

    /**
     * Appends [value] and returns this array, so calls can be chained.
     */
    fun add(value: Any?): JsonArrayWrapper {
        put(value)
        return this
    }

    override operator fun get(index: Int): Any = rethrowAsJsonException { super.get(index) }

    override fun getString(index: Int): String = rethrowAsJsonException { super.getString(index) }

    override fun getBoolean(index: Int): Boolean = rethrowAsJsonException { super.getBoolean(index) }

    override fun getInt(index: Int): Int = rethrowAsJsonException { super.getInt(index) }

    override fun getLong(index: Int): Long = rethrowAsJsonException { super.getLong(index) }

    override fun getDouble(index: Int): Double = rethrowAsJsonException { super.getDouble(index) }

    /**
     * The object at [index]. A plain JSONObject stored there is replaced by its JsonObject2 copy.
     */
    fun getJsonObject(index: Int): JsonObject2 {
        val value = get(index)
        if (value is JsonObject2) return value
        if (value is JSONObject) return JsonObject2(value).also { super.put(index, it) }
        throw JsonException("Value $value at $index of type ${value.javaClass.name} cannot be converted to JSONObject")
    }

    override fun getJSONObject(index: Int): JsonObject2 = getJsonObject(index)

    fun getObject(index: Int): JsonObject2 = getJsonObject(index)

    /**
     * The array at [index]. A plain JSONArray stored there is replaced by its JsonArrayWrapper copy.
     */
    fun getJsonArray(index: Int): JsonArrayWrapper {
        val value = get(index)
        if (value is JsonArrayWrapper) return value
        if (value is JSONArray) return JsonArrayWrapper(value).also { super.put(index, it) }
        throw JsonException("Value $value at $index of type ${value.javaClass.name} cannot be converted to JSONArray")
    }

    override fun getJSONArray(index: Int): JsonArrayWrapper = getJsonArray(index)
}
