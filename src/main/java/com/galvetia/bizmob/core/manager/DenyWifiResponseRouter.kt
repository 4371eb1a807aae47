/*
 * Relays the results of plugins started while Wi-Fi use is denied, by type: "callback" goes to
 * BMCManager.sendResponse under the id, "error" first stores serviceInfo as "service_info" in the
 * payload, "event" goes to sendEvent, and other types are ignored.
 */
package com.galvetia.bizmob.core.manager

import com.galvetia.bizmob.core.plugin.PluginCallback
import json.JsonException
import json.JsonObject2

/**
 * WIFI 미사용 Service 응답 Router
 */
class DenyWifiResponseRouter(private val serviceInfo: String): PluginCallback {

    override fun onResult(type: String?, id: String?, jsonData: JsonObject2?) {
        when (type) {
            "callback" -> BMCManager.sendResponse(id!!, serviceInfo, jsonData!!)
            "error" -> {
                try {
                    jsonData!!.put("service_info", serviceInfo)
                    BMCManager.sendResponse(id!!, serviceInfo, jsonData)
                } catch (e: JsonException) {
                    e.printStackTrace()
                }

            }
            "event" -> BMCManager.sendEvent(id!!, serviceInfo, jsonData!!)
        }
    }
}
