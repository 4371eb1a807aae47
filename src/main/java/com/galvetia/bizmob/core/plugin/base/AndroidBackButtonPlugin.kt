/*
 * Sets the web fragment's backAction flag from a back-button event request.
 */
package com.galvetia.bizmob.core.plugin.base

import app.web.BaseWebFragment
import com.galvetia.bizmob.core.plugin.BMCPlugin

import json.JsonException
import json.JsonObject2

class AndroidBackButtonPlugin : BMCPlugin() {
    public override fun handle(json: JsonObject2?) {
        val bUseBackEvent: Boolean
        try {
            // True only when id is ADD_EVENT_BACKBUTTON, param exists and param.useBackEvent is
            // true. Any other id, or a request without param, sets the flag to false.
            bUseBackEvent =
                json!!.getString("id") == "ADD_EVENT_BACKBUTTON" && json.has("param") && json.getJsonObject(
                    "param"
                ).getBoolean("useBackEvent")

            if (getFragment() != null) {
                val fragment = this.getFragment() as BaseWebFragment
                fragment.backAction = bUseBackEvent
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }
}
