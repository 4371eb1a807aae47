// Stands in for the EUM telemetry SDK's activity tracking (outside code), written from EumSdk
// (registerActivityLifecycleCallbacks(ActivityTracker.Callback())). A session starts with the first
// screen shown and ends when no activity is left started; each resumed activity is reported as a screen.
package q4

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.galsanor.sdkeum.send.EventSender
import java.util.UUID
import l4.EventModel
import l4.SessionModel

object ActivityTracker {
    private var started = 0
    private var session: SessionModel? = null

    class Callback : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            started++
        }

        override fun onActivityResumed(activity: Activity) {
            if (session == null) startSession()
            ScreenTracker.onScreen(activity.javaClass.simpleName, "activity")
        }

        override fun onActivityStopped(activity: Activity) {
            started = (started - 1).coerceAtLeast(0)
            if (started == 0 && !activity.isChangingConfigurations) endSession()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun startSession() {
        val now = System.currentTimeMillis()
        val newSession = SessionModel(id = UUID.randomUUID().toString(), startTime = now)
        session = newSession
        EventSender.updateSession(newSession)
        EventSender.updateRecentEvent(EventModel(UUID.randomUUID().toString(), "session_start", null, now))
        EventSender.sendSession(newSession)
    }

    private fun endSession() {
        val open = session ?: return
        val now = System.currentTimeMillis()
        val ended = open.copy(endTime = now, duration = now - open.startTime)
        session = null
        EventSender.updateSession(ended)
        EventSender.updateRecentEvent(EventModel(UUID.randomUUID().toString(), "session_end", null, now))
        EventSender.sendSession(ended)
    }
}
