/*
 * Plugin callback that discards every result, used for POP_VIEW runs started by sendResponse.
 */
package com.galvetia.bizmob.core.manager

import com.galvetia.bizmob.core.plugin.PluginCallback
import json.JsonObject2

class EmptyResponseCallback: PluginCallback {
    override fun onResult(type: String?, id: String?, jsonData: JsonObject2?) {
        // do nothing
    }
}
