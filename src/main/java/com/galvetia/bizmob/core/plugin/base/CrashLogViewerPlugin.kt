/*
 * Opens the crash log list screen and passes it a log file path in the logFilePath extra. The path
 * is the one named in the request when present, otherwise the application-wide
 * BMCInit.crashLogPath. A JsonException while reading the request is only printed.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity

@Suppress("UNUSED")
class CrashLogViewerPlugin : BMCPlugin() {

    override fun handle(json: JsonObject2?) {
        try {
            val activity: Activity = getActivity()!!

            val intent: Intent

            // Both branches build the same intent and differ only in where the path comes from, so
            // a logFilePath key in the request overrides the default location.
            if (json!!.has("logFilePath")) {
                val logFilePath: String = json.getString("logFilePath")

                intent = Intent(activity, CrashLogListViewerActivity::class.java)
                intent.putExtra("logFilePath", logFilePath)

                activity.startActivity(intent)

            } else {
                val logFilePath: String = BMCInit.crashLogPath

                intent = Intent(activity, CrashLogListViewerActivity::class.java)
                intent.putExtra("logFilePath", logFilePath)

                activity.startActivity(intent)
            }

        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }
}
