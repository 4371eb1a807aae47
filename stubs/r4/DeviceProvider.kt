// Stands in for the EUM telemetry SDK's device part of the default data (outside code), written from
// EumSdk (DeviceProvider(application).build()): the device, its screen and language, and the app's version.
package r4

import android.app.Application
import android.os.Build
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeviceProvider(private val application: Application) {
    fun build(): JsonObject {
        val metrics = application.resources.displayMetrics
        val version = try {
            application.packageManager.getPackageInfo(application.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return buildJsonObject {
            put("os", "Android")
            put("os_version", Build.VERSION.RELEASE)
            put("api_level", Build.VERSION.SDK_INT)
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("locale", Locale.getDefault().toLanguageTag())
            put("screen_width", metrics.widthPixels)
            put("screen_height", metrics.heightPixels)
            put("density", metrics.density)
            put("package", application.packageName)
            put("app_version", version)
        }
    }
}
