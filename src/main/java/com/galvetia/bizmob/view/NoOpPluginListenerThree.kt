package com.galvetia.bizmob.view

import com.galvetia.bizmob.core.plugin.PluginCallback
import n7.JsonObject2

/**
 * Callback that ignores every event, message and payload it receives.
 */
internal class NoOpPluginListenerThree : PluginCallback {
    override fun execute(eventKey: String?, message: String?, json: JsonObject2?) {
        //nothing
    }
}
