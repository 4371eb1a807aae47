// Stands in for the EUM telemetry SDK's session (outside code), written from EventSender: a session runs
// from the app's first screen to the moment no screen is left; end_time and duration are set at its end.
package l4

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionModel(
    val id: String,
    @SerialName("start_time")
    val startTime: Long,
    @SerialName("end_time")
    val endTime: Long? = null,
    val duration: Long? = null,
)
