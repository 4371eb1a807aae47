// Stands in for the EUM telemetry SDK's error tracking (outside code), written from EumSdk, which only
// touches the object so that its initializer runs: an uncaught exception is sent as an error to the
// collector, then handed to the handler that was there before.
package q4

import com.galsanor.sdkeum.send.EventSender
import java.util.UUID
import l4.EventModel
import n4.ErrorModel

object Tracker {
    init {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val now = System.currentTimeMillis()
                val type = error.javaClass.name
                EventSender.updateRecentEvent(EventModel(UUID.randomUUID().toString(), "error", type, now))
                EventSender.sendError(
                    ErrorModel(
                        id = UUID.randomUUID().toString(),
                        type = type,
                        message = error.message,
                        stack = error.stackTraceToString(),
                        thread = thread.name,
                        fatal = true,
                        timestamp = now,
                    ),
                )
            } catch (e: Throwable) {
                // Reporting must never hide the crash itself.
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
