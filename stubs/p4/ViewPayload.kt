// Stands in for the EUM telemetry SDK's screen payload (outside code), written from EventSender.sendView.
package p4

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import l4.EventModel
import l4.SessionModel
import l4.ViewModel

@Serializable
data class ViewPayload(
    val identity: JsonObject,
    val app: JsonObject,
    val device: JsonObject,
    val flow: JsonObject,
    val segment: JsonObject,
    val event: EventModel?,
    val session: SessionModel?,
    val view: ViewModel,
)
