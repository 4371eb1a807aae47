/*
 * Serves status bar requests from the web layer. If the request type starts with "set" (in any
 * case), it stores mode, background color and light mode on the last fragment in
 * BMCInit.fragmentList and applies them on the UI thread. Any other type reports the system status
 * bar height in pixels. The handler ends by sending an object with a boolean "result" through the
 * listener to the stored callback.
 */
package com.galvetia.bizmob.plugin.base

import json.JsonException
import json.JsonObject2
import app.web.BaseWebFragment as PageFragment
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

class StatusBarPlugin : BMCPlugin() {
    private val className = this.toString()
    /**
     * These are fields, so a call whose args lack "param" or "type" reuses the values from the
     * previous call.
     */
    private var params: JsonObject2? = null
    private var type: String = ""

    override fun handle(args: JsonObject2?) {

        val result = JsonObject2()

        try {
            val activity = getActivity()!!

            if (args!!.has("param")) {
                params = args.getObject("param")
            }


            // If params is still null here, the NullPointerException is caught below and "result"
            // is false.
            if (params!!.has("callback")) {
                setCallback(params!!.getString("callback"))
            }

            if (params!!.has("type")) {
                type = params!!.getString("type")
            }

            if (type.startsWith("set", true)) {
                try {
                    // An empty list throws here, and the inner catch swallows it, so "result" is
                    // still true.
                    val page = BMCInit.fragmentList.get(BMCInit.fragmentList.lastIndex)

                    if (params!!.has("mode")) {
                        page.setStatusBarMode(params!!.getString("mode"))
                    }
                    if (params!!.has("bgColor")) {
                        page.setStatusBarBgColor(params!!.getString("bgColor"))
                    }

                    if (params!!.has("lightMode")) {
                        page.setStatusBarLightMode(params!!.getBoolean("lightMode"))
                    }

                    // This is queued on the UI thread, so the result may be sent before the style
                    // is applied.
                    activity.runOnUiThread { updateStatusBar(this, page) }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                // Height of the system status bar in pixels
                val resources = activity.resources
                // If the lookup finds nothing it returns 0, and getDimensionPixelSize then throws,
                // giving "result" false.
                val resourceId =
                    resources.getIdentifier(
                        "status_bar_height",
                        "dimen",
                        "android"
                    )
                result.putInt(
                    "status_height",
                    resources.getDimensionPixelSize(resourceId)
                )
            }

            result.putBoolean("result", true)
        } catch (e: JsonException) {
            e.printStackTrace()
            result.putBoolean("result", false)
        } catch (e: Exception) {
            result.putBoolean("result", false)
        }

        listener!!.onResult("callback", getCallback(), result)
    }

    private fun updateStatusBar(plugin: StatusBarPlugin, page: PageFragment) {
        (plugin.activity as BMCSlideFragmentActivity).applyStatusBarStyle(
            page.getStatusBarMode(),
            page.getStatusBarBgColor(),
            page.getStatusBarLightMode()
        )
    }
}
