// Stands in for the EUM telemetry SDK's segment part of the default data (outside code), written from
// EumSdk (ProjectSegmentKey().build()): the project and segment keys of the waiting-room queue the
// visitor came through (app.telemetry.ResourceNFModel names the same keys), null when there is none.
package r4

import com.quavifen.FunnelManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ProjectSegmentKey {
    fun build(): JsonObject = buildJsonObject {
        put("project_key", FunnelManager.projectKey)
        put("segment_key", FunnelManager.segmentKey)
    }
}
