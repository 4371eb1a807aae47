/*
 * Shows a toast built from "param.message" and "param.duration" by posting the display to the
 * plugin's handler; no answer is sent to the caller.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.widget.Toast
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2

class ShowMessagePlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val PARAM = "param"

    override fun handle(json: JsonObject2?) {

        try {

            mActivity = getActivity()!!

            var message: String
            var duration: String

            val param = json!!.getJsonObject(PARAM)

            // Both values are optional: a missing message shows an empty toast, and only the exact
            // lower-case "long" selects LENGTH_LONG, so "LONG" or a missing duration gives
            // LENGTH_SHORT.
            message = if (param.has("message")) param.getString("message") else ""

            duration = if (param.has("duration")) param.getString("duration") else ""

            // handler post
            val LONG = if (duration == "long") Toast.LENGTH_LONG else Toast.LENGTH_SHORT

            // showToast reads mActivity when the posted Runnable runs, not when it is posted.
            handler.post(Runnable { showToast(this, message, LONG) })

        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private fun showToast(plugin: ShowMessagePlugin, message: String, duration: Int) {
            Toast.makeText(plugin.mActivity, message, duration).show()

        }
    }
}
