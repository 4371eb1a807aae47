package com.galvetia.bizmob.core.plugin

import json.JsonObject2

/**
 * Receives what a plugin sends back. type is "callback", "error" or "event"; id is the callback or
 * event name the page gave; jsonData is the result.
 */
interface PluginCallback {
    fun onResult(type: String?, id: String?, jsonData: JsonObject2?)

    /** The OLD Java plugins' form (listener.resultCallback with org.json): handed on as onResult. */
    fun resultCallback(type: String?, id: String?, json: org.json.JSONObject?) = onResult(type, id, json?.let { JsonObject2(it) })
}
