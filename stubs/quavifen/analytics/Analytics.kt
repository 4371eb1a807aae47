// Stands in for the QuaviFen waiting-room SDK's statistics (outside code), written from QuavifenWebView
// (trackClose, imported there as analytics.Analytics) and QuavifenErrorHandler (send); one class for both.
// Each event is counted per project and segment on the device, with the time it last happened.
package quavifen.analytics

import android.content.Context
import model.LogLevel
import quavifen.util.QuaviFenLogger

object Analytics {
    private const val PREFS = "quavifen_analytics"

    /** The visitor closed the waiting room. */
    fun trackClose(context: Context, projectKey: String, segmentKey: String) = count(context, projectKey, segmentKey, "close")

    /** A request to the queue server failed. */
    fun send(mContext: Context, projectKey: String, segmentKey: String) = count(mContext, projectKey, segmentKey, "error")

    private fun count(context: Context, projectKey: String, segmentKey: String, event: String) {
        val name = "$projectKey/$segmentKey/$event"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val count = prefs.getInt(name, 0) + 1
        prefs.edit().putInt(name, count).putLong("$name/last", System.currentTimeMillis()).apply()
        QuaviFenLogger.log("Statistics: $name = $count", LogLevel.DEBUG)
    }
}
