/*
 * Answers a plugin call by sending BMCManager.getPluginList() under "list" to the caller's
 * callback. Without a "param" object or a "callback" string nothing is sent, and JSON errors are
 * only printed.
 */
package com.galvetia.bizmob.plugin.base

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin

import json.JsonException
import json.JsonObject2

class GetRegisteredCallIdsPlugin : BMCPlugin() {

    override fun handle(args: JsonObject2?) {
        try {
            if (args!!.has("param")) {
                val param = args.getJsonObject("param")

                if (param.has("callback")) {
                    val cb = param.getString("callback")

                    val result = JsonObject2()

                    result.put("list", BMCManager.getPluginList())

                    listener!!.onResult("callback", cb, result)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }
}
