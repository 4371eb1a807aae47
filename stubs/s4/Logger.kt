// Stands in for the EUM telemetry SDK's logger (outside code), written from EumSdk (log, setEnabled) and
// EventSender (log). Nothing is printed unless the app turned logging on.
package s4

import android.util.Log
import k4.LogLevel

object Logger {
    private const val TAG = "EUM"
    @Volatile private var on = false

    fun setEnabled(enabled: Boolean) {
        on = enabled
    }

    fun log(message: String, level: LogLevel) {
        if (on) Log.println(level.priority, TAG, message)
    }
}
