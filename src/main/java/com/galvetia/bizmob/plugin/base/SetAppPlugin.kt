/*
 * Turns a plugin call with id "BADGE_BUTTON" into a badge update on the hosting web fragment.
 * handle reads the id and the nested "param" object, and postBadgeUpdate queues updateBadgeButton
 * on the handler. That method forwards the update only when the fragment is a BadgeButtonHost.
 * Malformed JSON is printed and dropped.
 */
package com.galvetia.bizmob.plugin.base

import androidx.fragment.app.Fragment
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.web.BaseWebFragment2 as BadgeButtonHost

class SetAppPlugin : BMCPlugin() {

    override fun handle(param: JsonObject2?) {
        try {
            val id = param!!.getString("id")
            // A call without a nested "param" object is ignored before its id is matched.
            if (!param.has("param")) return
            val inner = param.getJSONObject("param")
            // Other ids match no branch and do nothing.
            when (id) {
                "BADGE_BUTTON" -> postBadgeUpdate(inner)
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    @Throws(JsonException::class)
    private fun postBadgeUpdate(param: JsonObject2) {
        val plugin = this
        handler.post { updateBadgeButton(param, plugin) }
    }

    // Runs on the handler's thread; only fragment-hosted pages show badge buttons.
    private fun updateBadgeButton(param: JsonObject2, plugin: SetAppPlugin) {
        try {
            val buttonId = if (param.has("button_id")) param.getString("button_id") else ""
            // Missing keys fall back to defaults, so {"count":3} still updates with count 3.
            val count = if (param.has("count")) param.getInt("count") else 0
            val callback = if (param.has("callback")) param.getString("callback") else ""

            if (plugin.fragment is BadgeButtonHost) {
                (plugin.fragment as BadgeButtonHost).updateBadge(buttonId, count, callback)
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }
}
