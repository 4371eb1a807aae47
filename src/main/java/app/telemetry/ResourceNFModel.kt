/*
 * Holds the three string keys of the nf block that ResourceModel can carry.
 */
package app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property is written under a snake_case key, such as project_key.
 */
@Serializable
@SerialName("nf")
data class ResourceNFModel(
    @SerialName("project_key")
    val projectKey: String,

    @SerialName("segment_key")
    val segmentKey: String,

    @SerialName("request_type")
    val requestType: String,
)
