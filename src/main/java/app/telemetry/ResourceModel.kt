/*
 * Serializable record of one network resource whose URL is also split into host, path, query and
 * scheme, with an optional nullable nf block.
 */
package app.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties whose names have more than one word are written under snake_case keys, such as
 * status_code.
 */
@Serializable
@SerialName("resource")
internal data class ResourceModel(
    val id: String,
    val type: String,
    val method: String,
    val url: String,

    @SerialName("url_host")
    val urlHost: String,

    @SerialName("url_path")
    val urlPath: String,

    @SerialName("url_query")
    val urlQuery: String,

    @SerialName("url_scheme")
    val urlScheme: String,

    @SerialName("status_code")
    val statusCode: Int,

    val duration: Long,

    val nf: ResourceNFModel?,
)
