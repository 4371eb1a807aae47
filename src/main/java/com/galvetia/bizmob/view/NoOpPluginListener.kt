/*
 * A plugin callback whose onResult ignores its event key, message and JSON entirely.
 */
package com.galvetia.bizmob.view

import com.galvetia.bizmob.core.plugin.PluginCallback
import json.JsonObject2

internal class NoOpPluginListener : PluginCallback {
    override fun onResult(eventKey: String?, message: String?, json: JsonObject2?) {
        //nothing
    }
}
