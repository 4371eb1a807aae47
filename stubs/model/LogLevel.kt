// Stands in for the QuaviFen waiting-room SDK's log level (outside code), written from its callers:
// QuavifenWebView, QuavifenErrorHandler and ApiClient log with DEBUG and WARN.
package model

import android.util.Log

enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
}
