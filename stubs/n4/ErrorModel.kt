// Stands in for the EUM telemetry SDK's error record (outside code), written from EventSender.sendError.
package n4

import kotlinx.serialization.Serializable

@Serializable
data class ErrorModel(
    val id: String,
    /** class name of the exception */
    val type: String,
    val message: String?,
    val stack: String,
    val thread: String,
    val fatal: Boolean,
    val timestamp: Long,
)
