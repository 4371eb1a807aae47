/*
 * Turns a navigation request into a page change on the hosting BMCFragmentActivity. It reads an
 * optional service_name and the required param object, then takes an optional callback and message
 * from param. It dispatches on param.type: index opens an indexed page, and any other value opens
 * the page named by page_name. A missing required key raises JsonException, which is printed and
 * ends the request.
 */
package com.galvetia.bizmob.core.plugin.base

import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity

@Suppress("UNUSED")
class NavigationPlugin : BMCPlugin() {

    override fun handle(json: JsonObject2?) {
        try {
            val activity: BMCFragmentActivity? = getActivity() as BMCFragmentActivity?

            var serviceName: String? = ""

            if (json!!.has("service_name")) {
                serviceName = json.getString("service_name")
            }

            val param: JsonObject2 = json.getJsonObject("param")
            val callback: String
            var message: String? = ""

            callback = if (param.has("callback"))
                param.getString("callback")
            else
                ""

            if (param.has("message")) {
                // message is passed on as serialized JSON text, not as an object, and stays an
                // empty string when the key is absent.
                message = param.getJsonObject("message").toString()
            }

            val type = param.getString("type")

            if (type == "index") {
                val index: Int = param.getInt("index")

                activity!!.openIndexPage(index, callback, message, param)
            } else {
                val pageName: String = param.getString("page_name")

                activity!!.openPage(serviceName, param, pageName, callback, message)
            }

        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }

}
