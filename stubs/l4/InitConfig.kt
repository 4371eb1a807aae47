// Stands in for the EUM telemetry SDK's start-up record (outside code), written from EumSdk, which logs it as JSON.
package l4

import kotlinx.serialization.Serializable

@Serializable
data class InitConfig(
    val isEMUEnabled: Boolean,
    val sdkVersion: String,
)
