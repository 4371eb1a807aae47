// Stands in for the EUM telemetry SDK's last event (outside code), written from EventSender, which adds the
// most recent one to every payload; the trackers set it (session_start, session_end, view, error).
package l4

import kotlinx.serialization.Serializable

@Serializable
data class EventModel(
    val id: String,
    val type: String,
    val name: String?,
    val timestamp: Long,
)
