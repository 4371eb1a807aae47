// Stands in for the EUM telemetry SDK's screen record (outside code), written from EventSender: one per
// activity or fragment shown.
package l4

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ViewModel(
    val id: String,
    val name: String,
    /** activity or fragment */
    val type: String,
    @SerialName("start_time")
    val startTime: Long,
)
