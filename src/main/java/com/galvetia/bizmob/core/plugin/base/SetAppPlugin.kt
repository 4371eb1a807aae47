package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import androidx.fragment.app.Fragment
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.activity.BMCActivity
import ui.BaseFragment

@Suppress("UNUSED")
class SetAppPlugin : BMCPlugin() {

    private lateinit var activity: Activity
    private lateinit var params: JsonObject2

    /**
     * target is checked again when the posted block runs. A Fragment target gets params; a null
     * target sends them to the host activity unless it is finishing.
     */
    private fun scheduleSetApp() {
        handler.post {
            if (target != null) {
                if (target is Fragment) {
                    if (fragment != null) {
                        val webFragment: BaseFragment = fragment as BaseFragment

                        webFragment.setCallback(params)
                    }
                }
            } else {
                if (!activity.isFinishing) {
                    (activity as BMCActivity).setCallback(params)
                }
            }
        }
    }

    override fun execute(json: JsonObject2?) {
        try {
            activity = hostActivity()!!

            val id = json!!.getString("id")

            if (json.has("param")) {
                params = json.getJsonObject("param")

                // Only SET_APP with a param object and a non-null target does anything. A Fragment
                // target is skipped while it is loading.
                if (id == "SET_APP") {
                    if (target != null) {
                        if (target is Fragment) {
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
