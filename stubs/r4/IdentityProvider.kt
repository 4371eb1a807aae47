// Stands in for the EUM telemetry SDK's identity part of the default data (outside code), written from
// EumSdk (IdentityProvider().build()). Without a Context nothing is stored, so the id lasts one process.
package r4

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IdentityProvider {
    fun build(): JsonObject = buildJsonObject {
        put("visitor_id", UUID.randomUUID().toString())
    }
}
