package log

import json.JsonObject2

/**
 * Sends the app's log lines to a log viewer (set as AppLog.logUtil). ViewerSocketClient is the
 * one in the app.
 */
interface LogSender {

    /**
     * Connects to the viewer; [listener] gets each result, e.g. {"roomName":…, "result":true}
     * after joining a room or {"result":false} when the connection fails.
     */
    fun connect(listener: ResultListener)

    fun disconnect()

    fun emit(event: String, data: JsonObject2)

    /**
     * Sends one log event, e.g. "log" with {"log_level":"d", "log":"…"}.
     */
    fun send(event: String, data: JsonObject2) {
        emit(event, data)
    }

    /**
     * Makes [listener] the receiver of the viewer's results, connecting with it.
     */
    fun setResultListener(listener: ResultListener) {
        connect(listener)
    }

    interface ResultListener {
        fun onResult(resultData: JsonObject2)
    }
}
