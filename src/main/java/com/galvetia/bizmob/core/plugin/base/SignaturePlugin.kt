/*
 * Collects a signature by starting SignatureActivity and returns its answer to the caller. handle
 * reads the callback, target path, size and orientation from "param", passes them as intent extras
 * and starts the screen with REQUESTCODE_SIGNATURE. onActivityResult then posts deliverResult,
 * which parses the returned "message" string as a JSON object and sends it as the result.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.app.Activity
import android.content.Intent
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.signature.SignatureActivity
import log.AppLog
import json.JsonObject2
import app.file.FileUtils

class SignaturePlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    override fun handle(json: JsonObject2?) {

        mActivity = activity!!

        // get signature screen intent.
        val sign = Intent(mActivity, SignatureActivity::class.java)

        // Defaults apply when the keys are absent: an empty path, 128 by 64, and "land"
        // orientation.
        var targetPath = ""
        var width = 128
        var height = 64
        var orientation = ""

        try {

            // "callback" is required; if it or any other read fails, the error is only logged and
            // no signature screen is started.
            val jsonObject = json!!.getJsonObject("param")

            // get callback function..
            setCallback(jsonObject.getString("callback"))

            // get path parameter..
            targetPath =
                if (jsonObject.has("target_path")) jsonObject.getString("target_path") else ""
            // target_path_type is applied only to a non-empty path, which FileUtils.resolvePath
            // combines with that base.
            if (jsonObject.has("target_path_type") && targetPath.isNotEmpty()) {
                val baseDir = jsonObject.getString("target_path_type")
                targetPath = FileUtils.resolvePath(baseDir, targetPath)
            }

            // get size parameters..
            if (jsonObject.has("width")) width = jsonObject.getInt("width")
            if (jsonObject.has("height")) height = jsonObject.getInt("height")

            // get orientation(land/port) parameter..
            orientation =
                if (jsonObject.has("orientation")) jsonObject.getString("orientation") else "land"

        } catch (e: Exception) {
            AppLog.error("", "response::fail::$e")
            return
        }

        sign.putExtra("target_path", targetPath)
        sign.putExtra("width", width)
        sign.putExtra("height", height)
        sign.putExtra("orientation", orientation)

        startActivityForResult(sign, ActivityRequestCode.REQUESTCODE_SIGNATURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Both OK and CANCELED answers are delivered, so the caller hears back even when the user
        // cancels; data!! expects the activity to return an intent in both cases.
        if ((requestCode == ActivityRequestCode.REQUESTCODE_SIGNATURE && resultCode == Activity.RESULT_OK) || (requestCode == ActivityRequestCode.REQUESTCODE_SIGNATURE && resultCode == Activity.RESULT_CANCELED)) {
            handler.post { deliverResult(data!!, this) }
        }
    }

    companion object {

        /**
         * SignatureActivity로부터 반환받은 결과값을 sendResult로 전달한다.
         *
         * @param data
         * SignatureActivity로부터 반환받은 Intent. 결과값은 "message" 키의 String 값이다.
         */
        private fun deliverResult(data: Intent, plugin: SignaturePlugin) {
            val result = data.getStringExtra("message")
            plugin.sendResult(JsonObject2(result))
        }
    }
}
