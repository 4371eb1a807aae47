// Stands in for the EUM telemetry SDK's session payload (outside code), written from EventSender.sendSession.
package p4

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import l4.EventModel
import l4.SessionModel

@Serializable
data class SessionPayload(
    val identity: JsonObject,
    val app: JsonObject,
    val device: JsonObject,
    val flow: JsonObject,
    val segment: JsonObject,
    val event: EventModel?,
    val session: SessionModel,
)
