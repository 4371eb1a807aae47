/*
 * Receives results from the socket log viewer and writes each result to the debug log under the
 * tag "Init".
 */
package com.galvetia.bizmob.burgerking_jp

import log.AppLog
import log.LogSender
import json.JsonObject2

class ViewerResultListener internal constructor() : LogSender.ResultListener {
    override fun onResult(resultData: JsonObject2) {
        AppLog.debug("Init", "BMViewer resultData : $resultData")
    }
}
