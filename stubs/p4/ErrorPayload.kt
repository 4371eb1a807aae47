// Stands in for the EUM telemetry SDK's error payload (outside code), written from EventSender.sendError.
package p4

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import l4.EventModel
import l4.SessionModel
import l4.ViewModel
import n4.ErrorModel

@Serializable
data class ErrorPayload(
    val identity: JsonObject,
    val app: JsonObject,
    val device: JsonObject,
    val flow: JsonObject,
    val segment: JsonObject,
    val event: EventModel?,
    val session: SessionModel?,
    val view: ViewModel?,
    val error: ErrorModel,
)
