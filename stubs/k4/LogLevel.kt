// Stands in for the EUM telemetry SDK's log level (outside code), written from EumSdk and EventSender.
package k4

import android.util.Log

enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR),
}
