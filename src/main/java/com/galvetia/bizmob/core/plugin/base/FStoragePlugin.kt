/*
 * Keeps key/value settings in the manager's preference store according to the command id.
 * SET_FSTORAGE writes pairs and then pushes the whole store to the web view as bizMOB.FStorage.
 * REMOVE_FSTORAGE deletes keys, and any other id clears every setting. Only the set path refreshes
 * the page's copy.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PreferenceJson
import json.JsonException
import json.JsonObject2

class FStoragePlugin : BMCPlugin() {

    private val COMMAND_ID = "id"
    private val PARAM = "param"
    private val DATA = "data"
    private val KEY = "key"
    private val VALUE = "value"

    /**
     * Holds the param object from the most recent set or remove call.
     */
    private var param: JsonObject2? = null

    private fun removeStorage(json: JsonObject2?) {
        if (json!!.has(PARAM)) {
            param = json.getObject(PARAM)

            // data here is an array of key names, each turned into a string before removal.
            val array = param!!.getArray(DATA)
            val nArrayLength = array.length()

            for (i in 0 until nArrayLength) {
                val key = array.get(i).toString()
                getManager().removeSetting(key)
            }
        }
    }

    private fun setStorage(json: JsonObject2?) {
        if (json!!.has(PARAM)) {
            param = json.getObject(PARAM)

            val accessor = param!!.getArray(DATA)
            val nArrayLength = accessor.length()
            for (i in 0 until nArrayLength) {
                // Each data element must be an object with key and value, and both are stored in
                // string form.
                getManager().setPreference(accessor.getObject(i).get(KEY).toString(),
                        accessor.getObject(i).get(VALUE).toString())
            }

            // Posted to the handler so the script runs there after all the writes above have
            // finished.
            handler.post { syncStorageToView(this) }
        }
    }

    private fun syncStorageToView(plugin: FStoragePlugin) {
        val webView = plugin.getWebView()
        val script = StringBuilder()
        script.append("javascript:")
        script.append("bizMOB.FStorage = ")
        script.append(plugin.getManager().preferences?.let { PreferenceJson.preferencesToJson(it) })

        BMCUtil.evaluateScript(webView, script.toString())
    }

    public override fun handle(json: JsonObject2?) {
        var id: String? = null
        try {
            id = json!!.getString(COMMAND_ID)

            if (id == "SET_FSTORAGE") {
                setStorage(json)
            } else if (id == "REMOVE_FSTORAGE") {
                removeStorage(json)
            } else {
                // Any id other than the two known ones, including a misspelled one, clears every
                // stored setting.
                getManager().clearPreferences()
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }
}
