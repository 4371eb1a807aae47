// Stands in for the EUM telemetry SDK's data sent with every payload (outside code), written from EumSdk,
// which builds it from the r4 providers, and EventSender, which reads its five parts.
package m4

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class DefaultData(
    val identity: JsonObject,
    val app: JsonObject,
    val device: JsonObject,
    val flow: JsonObject,
    val segment: JsonObject,
)
