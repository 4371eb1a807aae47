/*
 * Hands a SET_APP request's param object to the current BaseWebFragment2 through setCallback, on
 * the plugin's handler. handle stores param in the shared params field and posts the work. The
 * posted block reads that field when it runs, so a later request handled before then replaces what
 * it sees.
 */
package com.galvetia.bizmob.core.plugin.base

import androidx.fragment.app.Fragment
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.web.BaseWebFragment2 as BaseFragment

@Suppress("UNUSED")
class SetAppPlugin : BMCPlugin() {

    private lateinit var params: JsonObject2

    /**
     * The fragment is checked again when the posted block runs and gets params; with none,
     * nothing is set (the OLD BMCActivity this sent them to is not built).
     */
    private fun scheduleSetApp() {
        handler.post {
            if (fragment != null) {
                if (fragment is BaseFragment) {
                    if (fragment != null) {
                        val webFragment: BaseFragment = fragment as BaseFragment

                        webFragment.setCallback(params)
                    }
                }
            } else {
            }
        }
    }

    override fun handle(json: JsonObject2?) {
        try {
            activity!!

            val id = json!!.getString("id")

            if (json.has("param")) {
                params = json.getJsonObject("param")

                // A BaseFragment that is still loading gets nothing. Any other non-null fragment,
                // BaseFragment or not, is scheduled, and the posted block then acts only on a
                // BaseFragment.
                if (id == "SET_APP") {
                    if (fragment != null) {
                        if (fragment is BaseFragment) {
                            val webFragment: BaseFragment = fragment as BaseFragment
                            if (!webFragment.isLoading) {
                                scheduleSetApp()
                            }
                        } else {
                            scheduleSetApp()
                        }
                    }
                }
            }

        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }
}
