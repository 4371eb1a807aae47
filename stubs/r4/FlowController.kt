// Stands in for the EUM telemetry SDK's flow part of the default data (outside code), written from EumSdk
// (FlowController(application).build()): the network the data flows over when tracking starts.
package r4

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FlowController(private val application: Application) {
    fun build(): JsonObject {
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        val network = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        return buildJsonObject {
            put("network", network)
            put("metered", manager?.isActiveNetworkMetered)
        }
    }
}
