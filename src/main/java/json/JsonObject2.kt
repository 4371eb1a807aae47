package json

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON object of the bridge, an org.json JSONObject. A nested object or array is returned as a
 * JsonObject2 or JsonArrayWrapper, and every failure is thrown as a JsonException.
 */
open class JsonObject2 : JSONObject {

    constructor() : super()

    /**
     * Parses [json]. Null or text that is not a JSON object throws JsonException.
     */
    constructor(json: String?) : super() {
        if (json == null) throw JsonException("Value null cannot be converted to JSONObject")
        val parsed = rethrowAsJsonException { JSONObject(json) }
        for (key in parsed.keys()) super.put(key, wrapNested(parsed.opt(key)))
    }

    /**
     * Copies [source]; its nested objects and arrays are copied as JsonObject2 and JsonArrayWrapper.
     */
    constructor(source: JSONObject) : super() {
        for (key in source.keys()) super.put(key, wrapNested(source.opt(key)))
    }

    override operator fun get(name: String?): Any = rethrowAsJsonException { super.get(name) }

    override fun getString(name: String?): String = rethrowAsJsonException { super.getString(name) }

    override fun getBoolean(name: String?): Boolean = rethrowAsJsonException { super.getBoolean(name) }

    override fun getInt(name: String?): Int = rethrowAsJsonException { super.getInt(name) }

    override fun getLong(name: String?): Long = rethrowAsJsonException { super.getLong(name) }

    override fun getDouble(name: String?): Double = rethrowAsJsonException { super.getDouble(name) }

    fun getFloat(name: String?): Float = getDouble(name).toFloat()

    /**
     * The object under [name]. A plain JSONObject stored there is replaced by its JsonObject2 copy.
     */
    fun getJsonObject(name: String?): JsonObject2 {
        val value = get(name)
        if (value is JsonObject2) return value
        if (value is JSONObject) return JsonObject2(value).also { super.put(name, it) }
        throw JsonException("Value $value at $name of type ${value.javaClass.name} cannot be converted to JSONObject")
    }

    override fun getJSONObject(name: String?): JsonObject2 = getJsonObject(name)

    fun getObject(name: String?): JsonObject2 = getJsonObject(name)

    /**
     * The array under [name]. A plain JSONArray stored there is replaced by its JsonArrayWrapper copy.
     */
    fun getJsonArray(name: String?): JsonArrayWrapper {
        val value = get(name)
        if (value is JsonArrayWrapper) return value
        if (value is JSONArray) return JsonArrayWrapper(value).also { super.put(name, it) }
        throw JsonException("Value $value at $name of type ${value.javaClass.name} cannot be converted to JSONArray")
    }

    override fun getJSONArray(name: String?): JsonArrayWrapper = getJsonArray(name)

    fun getArray(name: String?): JsonArrayWrapper = getJsonArray(name)

    fun hasKey(name: String?): Boolean = has(name)

    override fun put(name: String?, value: Any?): JsonObject2 {
        rethrowAsJsonException { super.put(name, value) }
        return this
    }

    override fun put(name: String?, value: Boolean): JsonObject2 {
        rethrowAsJsonException { super.put(name, value) }
        return this
    }

    override fun put(name: String?, value: Int): JsonObject2 {
        rethrowAsJsonException { super.put(name, value) }
        return this
    }

    override fun put(name: String?, value: Long): JsonObject2 {
        rethrowAsJsonException { super.put(name, value) }
        return this
    }

    override fun put(name: String?, value: Double): JsonObject2 {
        rethrowAsJsonException { super.put(name, value) }
        return this
    }

    fun putString(name: String?, value: String?): JsonObject2 = put(name, value)

    fun putBoolean(name: String?, value: Boolean): JsonObject2 = put(name, value)

    fun putInt(name: String?, value: Int): JsonObject2 = put(name, value)

    fun putLong(name: String?, value: Long): JsonObject2 = put(name, value)

    fun putDouble(name: String?, value: Double): JsonObject2 = put(name, value)

    companion object {
        /**
         * Nested org.json values as the bridge types: JSONObject to JsonObject2, JSONArray to
         * JsonArrayWrapper; anything else unchanged.
         */
        internal fun wrapNested(value: Any?): Any? = when (value) {
            is JsonObject2, is JsonArrayWrapper -> value
            is JSONObject -> JsonObject2(value)
            is JSONArray -> JsonArrayWrapper(value)
            else -> value
        }
    }
}
