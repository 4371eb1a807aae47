/*
 * Declares a broadcast receiver with nullable slots for a ConnectivityManager, a WifiManager, a
 * listener and a network callback, none of them assigned in this class. It also defines integer
 * codes 0 to 4 for Wi-Fi states and 5 to 10 for network states. onReceive has an empty body, so a
 * delivered broadcast changes nothing.
 */
package com.galvetia.bizmob.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

class ConnectivityReceiver() : BroadcastReceiver() {

    private var connManager: ConnectivityManager? = null
    private var wifiManager: WifiManager? = null
    private var listener: ConnectivityListener? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null

    interface ConnectivityListener {

    }

    companion object {
        const val WIFI_STATE_DISABLED = 0
        const val WIFI_STATE_DISABLING = 1
        const val WIFI_STATE_ENABLED = 2
        const val WIFI_STATE_ENABLING = 3
        const val WIFI_STATE_UNKNOWN = 4
        const val NETWORK_STATE_CONNECTED = 5
        const val NETWORK_STATE_CONNECTING = 6
        const val NETWORK_STATE_DISCONNECTED = 7
        const val NETWORK_STATE_DISCONNECTING = 8
        const val NETWORK_STATE_SUSPENDED = 9
        const val NETWORK_STATE_UNKNOWN = 10
    }

    override fun onReceive(context: Context, intent: Intent) {
    }
}
