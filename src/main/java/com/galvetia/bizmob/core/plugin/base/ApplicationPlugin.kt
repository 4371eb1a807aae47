/*
 * Handles two application requests. EXIT_APP, which is also used when id is absent, deletes a
 * download directory and restarts the launcher activity with a kill_type extra. Any other id sets
 * the session timeout and reports it back, and only that branch sends a result. A JsonException in
 * either branch sends an ERR001 parameter error, while any other exception is only logged.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent

import app.file.FileUtils
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.session.SessionObserver

import java.io.File

import log.AppLog

import json.JsonException
import json.JsonObject2

class ApplicationPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity
    private val TAG = "ApplicationExitPlugin"
    override fun handle(json: JsonObject2?) {
        try {
            // Throws if there is no fragment or activity; the generic catch only logs this, so no
            // result is sent.
            mActivity = getActivity()!!

            val sId: String = if (json!!.has("id")) json!!.getString("id") else "EXIT_APP"
            val bExitApp = sId == "EXIT_APP"

            if (bExitApp) {
                val path: String
                // 임시 디렉토리 삭제
                var killType = "exit"
                // The directory is deleted before kill_type is read, so a later parameter error
                // still leaves it removed.
                path = BMCLocalFileProvider.URI_PREFIX + "download/"!!
                val f = File(path)
                if (f.exists()) {
                    FileUtils.deleteRecursively(f)
                    AppLog.debug(TAG, "delete : " + BMCLocalFileProvider.URI_PREFIX + "download/")
                }

                // kill type 처리
                if (json.has("param")) {
                    val param = json.getJsonObject("param")
                    if (param.has("kill_type")) {
                        // Without param.kill_type, the launcher receives "exit".
                        killType = param.getString("kill_type")
                    }
                }

                // 런처 액티비티로 kill type 전달
                val cls = BMCInit.LAUNCHER_ACTIVITY
                val intent = Intent(mActivity, cls)
                intent.putExtra("kill_type", killType)
                // With CLEAR_TOP and SINGLE_TOP, if the launcher activity is already in the task,
                // the activities above it are finished and the existing instance receives the
                // intent instead of a new one being created.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                mActivity.startActivity(intent)
            } else {
                val objResponse = JsonObject2()
                // Unlike the exit branch, this branch reads param without checking has("param")
                // first.
                val param = json.getJsonObject("param")
                // The timeout defaults to 1800 when absent. A negative value skips setTime, so the
                // observer keeps its current timeout.
                var iSessionTimeout = if (param.has("session_timeout")) param.getInt("session_timeout") else 1800
                if (iSessionTimeout < 0) {
                } else {
                    SessionObserver.setTime(iSessionTimeout)
                }
                // Reports what SessionObserver holds after the update: an input of 600 reports
                // 600, while an input of -1 reports the unchanged previous value.
                iSessionTimeout = SessionObserver.getTime()
                objResponse.put("session_timeout", iSessionTimeout)
                sendResultOrError(true, objResponse, null)
            }

        } catch (e: JsonException) {
            e.printStackTrace()

            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            val objResponse = JsonObject2()
            // The listener receives {"result":false,"error":{"code":"ERR001","message":"Parameter
            // error"}}.
            sendResultOrError(false, objResponse, error)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
