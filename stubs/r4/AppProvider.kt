// Stands in for the EUM telemetry SDK's app part of the default data (outside code), written from EumSdk
// (AppProvider(clientId).build()).
package r4

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppProvider(private val clientId: String) {
    fun build(): JsonObject = buildJsonObject {
        put("client_id", clientId)
        put("platform", "android")
    }
}
