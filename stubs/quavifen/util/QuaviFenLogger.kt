// Stands in for the QuaviFen waiting-room SDK's logger (outside code), written from QuavifenWebView,
// QuavifenErrorHandler and ApiClient (imported there as util.SdkLogger; one class for both names).
// DEBUG and INFO lines are printed only when the SDK's printLog setting is on; WARN lines always.
package quavifen.util

import android.util.Log
import model.LogLevel

object QuaviFenLogger {
    private const val TAG = "QuaviFen"
    @Volatile private var printLog = false

    fun setEnabled(enabled: Boolean) {
        printLog = enabled
    }

    fun log(message: String, level: LogLevel) {
        if (printLog || level == LogLevel.WARN) Log.println(level.priority, TAG, message)
    }
}
