// Stands in for the QuaviFen waiting-room SDK's helpers on the parameter map of a queue-server answer
// (outside code), written from ApiClient.parseResponse: a missing, empty or malformed value gives null.
package extension

fun Map<String, String?>.stringOrNull(name: String): String? = this[name]?.takeIf { it.isNotEmpty() }

fun Map<String, String?>.intOrNull(name: String): Int? = this[name]?.toIntOrNull()

fun Map<String, String?>.longOrNull(name: String): Long? = this[name]?.toLongOrNull()

fun Map<String, String?>.floatOrNull(name: String): Float? = this[name]?.toFloatOrNull()
