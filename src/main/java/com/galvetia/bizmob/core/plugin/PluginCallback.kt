package com.galvetia.bizmob.core.plugin

import json.JsonObject2

/**
 * Receives what a plugin sends back. type is "callback", "error" or "event"; id is the callback or
 * event name the page gave; jsonData is the result.
 */
interface PluginCallback {
    fun onResult(type: String?, id: String?, jsonData: JsonObject2?)
}
