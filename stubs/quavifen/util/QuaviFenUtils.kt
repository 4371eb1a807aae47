// Stands in for the QuaviFen waiting-room SDK's helpers (outside code), written from QuavifenWebView
// (intent extras, controller), QuavifenErrorHandler (network check) and ApiClient (imported there as
// util.SdkUtils: dates and URL decoding; one class for both names).
package quavifen.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.IntentCompat
import com.quavifen.FunnelManager
import com.quavifen.QuavifenController
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object QuaviFenUtils {
    fun getRequiredStringExtra(intent: Intent, name: String): String =
        requireNotNull(intent.getStringExtra(name)?.takeIf { it.isNotEmpty() }) { "Missing required extra: $name" }

    fun <T : Parcelable> getRequiredParcelableExtra(intent: Intent, name: String, type: Class<T>): T =
        requireNotNull(IntentCompat.getParcelableExtra(intent, name, type)) { "Missing required extra: $name" }

    fun getController(projectKey: String, segmentKey: String): QuavifenController =
        checkNotNull(FunnelManager.controllerFor(projectKey, segmentKey)) { "No flow for $projectKey/$segmentKey" }

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun now(): Long = System.currentTimeMillis()

    /** An HTTP date ("Tue, 01 Jul 2025 10:00:00 GMT") as epoch milliseconds, or null if it is not one. */
    fun parseHttpDate(value: String): Long? = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }
            .parse(value)?.time
    } catch (e: Exception) {
        null
    }

    /** Percent-decodes a URL; '+' stays as it is. */
    fun decodeUrl(value: String?): String? = value?.let { Uri.decode(it) }

    /** Decodes form-encoded UTF-8 text ('+' is a space); text that does not decode is kept as it came. */
    fun decodeUrlUtf8(value: String?): String? = value?.let {
        try {
            URLDecoder.decode(it, "UTF-8")
        } catch (e: IllegalArgumentException) {
            it
        }
    }
}
