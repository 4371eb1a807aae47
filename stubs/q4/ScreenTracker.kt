// Stands in for the EUM telemetry SDK's screen reporting (outside code), written from EumSdk
// (ScreenTracker.setEnabled(trackResource)). ActivityTracker and FragmentTracker report each screen
// here; it is sent as a view, and when resource tracking is on, the resources buffered in EventSender
// during the screen before are posted first.
package q4

import com.galsanor.sdkeum.send.EventSender
import java.util.UUID
import l4.EventModel
import l4.ViewModel

object ScreenTracker {
    @Volatile private var trackResource = false

    fun setEnabled(enabled: Boolean) {
        trackResource = enabled
    }

    fun onScreen(name: String, type: String) {
        if (trackResource && EventSender.resourceBuffer.isNotEmpty()) EventSender.sendResources()
        val now = System.currentTimeMillis()
        val view = ViewModel(id = UUID.randomUUID().toString(), name = name, type = type, startTime = now)
        EventSender.updateRecentEvent(EventModel(UUID.randomUUID().toString(), "view", name, now))
        EventSender.updateRecentView(view)
        EventSender.sendView(view)
    }
}
