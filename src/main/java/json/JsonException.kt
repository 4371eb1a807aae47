package json

import org.json.JSONException

/**
 * The exception the JSON types of the bridge throw. It is an org.json JSONException, so code that
 * catches JSONException catches it too.
 */
class JsonException(message: String?) : JSONException(message)

/**
 * Runs [block] and turns a plain JSONException from org.json into a JsonException, so that
 * callers catching JsonException see every JSON failure.
 */
internal inline fun <T> rethrowAsJsonException(block: () -> T): T {
    try {
        return block()
    } catch (e: JsonException) {
        throw e
    } catch (e: JSONException) {
        val wrapped = JsonException(e.message)
        wrapped.initCause(e)
        throw wrapped
    }
}
