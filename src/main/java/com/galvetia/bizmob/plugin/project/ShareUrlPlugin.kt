/*
 * Opens the system share chooser with a URL as plain text. The URL also serves as the chooser
 * title and is empty when param lacks url. Nothing is sent back on success; a JsonException while
 * reading the params is answered with result false and error code ERR001.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2

class ShareUrlPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handle(data: JsonObject2?) {
        try {
            mActivity = activity!!

            val param = data!!.getJsonObject("param")
            var url = ""

            if (param.has("callback")) {
                // Stored for sendResultOrError in the error path.
                setCallback(param.getString("callback"))
            }
            if (param.has("url")) url = param.getString("url")

            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_TEXT, url)
            sendIntent.type = "text/plain"
            mActivity.startActivity(Intent.createChooser(sendIntent, url))
        } catch (e: JsonException) {
            e.printStackTrace()
            val result = JsonObject2()
            val errorData = JsonObject2()
            errorData.put("code", "ERR001")
            errorData.put("message", "Parameter error")

            sendResultOrError(false, result, errorData)
        }
    }
}
