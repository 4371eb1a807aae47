// Stands in for the EUM telemetry SDK's resource payload (outside code), written from EventSender, which
// buffers these and posts them as one JSON array; the resource itself is app.telemetry.ResourceModel.
package p4

import app.telemetry.ResourceModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import l4.EventModel
import l4.SessionModel
import l4.ViewModel

@Serializable
class ResourcePayload internal constructor(
    val identity: JsonObject,
    val app: JsonObject,
    val device: JsonObject,
    val flow: JsonObject,
    val segment: JsonObject,
    val event: EventModel?,
    val session: SessionModel?,
    val view: ViewModel?,
    internal val resource: ResourceModel,
)
