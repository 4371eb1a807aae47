/*
 * Runs a login flow as a plugin. handle checks the request options and asks the native layer for
 * device information. LoginRequestCallback combines that device data with the caller's auth_info
 * into a LOGIN transaction sent through REQUEST_TR. LoginResponseCallback then reads the server
 * reply: it acts on tester status changes, remote wipe and access limits, stores any tokens, and
 * returns the legacy_message to the caller. The stages share state through fields, so handle must
 * run first, since it sets the activity, param, timeout, progress and callback id that both
 * callbacks read. Failures are reported through listener, either as a "callback" event with result
 * false or as an "error" event.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.DeviceUtil
import app.file.FileUtils
import log.AppLog
import content.ContentPaths
import resource.ResourceUtil
import json.JsonException
import json.JsonObject2
import java.io.File

class AuthPlugin : BMCPlugin() {

    /**
     * Set at the start of handle and used by the response callback for toasts, dialogs and
     * finish(), so it is only valid after handle has run.
     */
    private lateinit var mActivity: Activity
    /**
     * The request's "param" object, kept so the callbacks can read auth_info, the legacy fields
     * and the header after the device info arrives.
     */
    private var param: JsonObject2? = null
    private var progress = false
    /**
     * Callback id used for every "callback" event; it stays null when param has no "callback" key.
     */
    private var returnCallback: String? = null
    private var timeout = 0
    /**
     * Starts true and is set false by any exception in handle; only a false value makes handle
     * report back directly.
     */
    private var resultFlag = true
    private var errorMessage: String? = ""
    /**
     * SharedPreferences file named "token", where the response callback stores access and refresh
     * tokens.
     */
    private val pref: SharedPreferences

    init {
        val appContext = BMCInit.context
        // The !! means construction fails if BMCInit.context has not been set yet.
        pref = appContext!!.getSharedPreferences("token", Context.MODE_PRIVATE)
    }

    /**
     * On success this sends nothing itself; the reply to returnCallback comes later from
     * LoginResponseCallback.
     */
    override fun handle(request: JsonObject2?) {
        try {
            mActivity = getActivity()!!

            // Without a "param" key nothing is sent, and with resultFlag still true the finally
            // block reports nothing either.
            if (request!!.has("param")) {
                param = request.getObject("param")

                if (param!!.has("callback")) {
                    returnCallback = param!!.getString("callback")
                }

                // read_timeout is checked before progress, so a param lacking both fails with
                // "timeout not found"; callback is optional.
                if (param!!.has("read_timeout")) {
                    timeout = param!!.getInt("read_timeout")

                    if (param!!.has("progress")) {
                        progress = param!!.getBoolean("progress")
                        var device_info = JsonObject2()
                        // The empty object is the argument to GET_DEVICEINFO; the device data
                        // comes back as the input of LoginRequestCallback.
                        manager.execNativeCall("GET_DEVICEINFO", device_info, LoginRequestCallback())
                    } else throw Exception("progress not found")
                } else throw Exception("timeout not found")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultFlag = false
            // The exception text becomes the "message" of the failure event sent from the finally
            // block.
            errorMessage = e.message
        } finally {
            val data = JsonObject2()

            try {
                data.put("result", resultFlag)
                data.put("message", errorMessage)
            } catch (e: JsonException) {
                e.printStackTrace()
            }

            if (!resultFlag) {
                listener!!.onResult("callback", returnCallback, data)
            }
        }
    }

    /**
     * Builds the REQUEST_TR payload: data.param holds trcode, read_timeout, progress and message,
     * and message holds header and body. Any exception while reading param or the device input is
     * reported once as a "callback" event with result false, and no request is sent.
     */
    inner class LoginRequestCallback : PluginCallback {
        override fun onResult(eventName: String?, callbackId: String?, input: JsonObject2?) {
            val startTime = System.currentTimeMillis()

            try {
                val auth = param!!.getObject("auth_info")
                val legacyTrCode = param!!.getString("legacy_trcode")
                val legacyMessage = param!!.getObject("legacy_message")
                val userPassword = auth.getString("password")
                val userId = auth.getString("user_id")
                var data = JsonObject2()
                var prop = JsonObject2()
                var msg = JsonObject2()
                var header = JsonObject2()

                // The fixed header fields below are put after this, so they replace any same-named
                // keys from the caller's header.
                if (param!!.has("header"))
                    header = param!!.getObject("header")

                var body = JsonObject2()
                data.put("param", prop)
                prop.put("trcode", "LOGIN")
                prop.put("read_timeout", timeout)
                prop.put("progress", progress)
                prop.put("message", msg)
                msg.put("header", header)
                msg.put("body", body)

                header.put("result", true)
                header.put("error_code", "")
                header.put("error_text", "")
                header.put("info_text", "")
                header.put("message_version", "0.9")
                header.put("login_session_id", "")
                header.put("trcode", "LOGIN")

                body.put("password", userPassword)
                body.put("legacy_trcode", legacyTrCode)
                body.put("legacy_message", legacyMessage)
                body.put("user_id", userId)
                body.put("os_type", "Android")

                // TextUtils.isEmpty covers both null and "", so either case sends the literal
                // "unknown".
                if (TextUtils.isEmpty(DeviceUtil.getAuthNo())) {
                    body.put("auth_no", "unknown")
                } else {
                    body.put("auth_no", DeviceUtil.getAuthNo())
                }

                val releaseModel = Build.MODEL
                // Emulator detection is a substring test on the model name; for example, a model
                // of "sdk_gphone64_x86_64" gives true. An explicit emulator_flag in auth_info
                // overrides it below.
                val isEmulator = releaseModel.contains("sdk")
                body.put("manual_phone_number", false)
                // device_id and mobile_number come from the GET_DEVICEINFO result; mobile_number
                // is sent as phone_number.
                body.put("device_id", input!!.getString("device_id"))

                if (auth.has("emulator_flag")) {
                    body.put("emulator_flag", auth.getBoolean("emulator_flag"))
                } else {
                    body.put("emulator_flag", isEmulator)
                }

                body.put("app_key", BMCManager.getManager()!!.appKey)
                body.put("phone_number", input.getString("mobile_number"))

                AppLog.debug("REQUEST_LOGIN", "call REQUEST_TR")
                // The reply is handled asynchronously by LoginResponseCallback, which reuses param
                // and returnCallback from this plugin.
                manager.execNativeCall("REQUEST_TR", data, LoginResponseCallback())

            } catch (e: Exception) {
                e.printStackTrace()
                val errData = JsonObject2()
                try {
                    errData.put("result", false)
                    errData.put("message", e.message)
                } catch (e2: JsonException) {
                    e2.printStackTrace()
                }
                listener!!.onResult("callback", returnCallback, errData)
            } finally {
                // keep this step from finishing in under 200 ms
                val elapsedTime = System.currentTimeMillis() - startTime

                // This pads the step to 200 ms. For example, 60 ms elapsed means a 140 ms sleep. A
                // negative reading skips the sleep.
                if (elapsedTime < 200 && elapsedTime >= 0) {
                    try {
                        Thread.sleep(200 - elapsedTime)
                    } catch (e: InterruptedException) {
                    }

                }
            }
        }

    }

    /**
     * The body flags are acted on only when header.result is true. A false header passes the whole
     * result back, and a reply without a header returns an empty object. The "callback" event at
     * the end is sent in all three cases.
     */
    inner class LoginResponseCallback : PluginCallback {
        override fun onResult(eventName: String?, callbackId: String?, result: JsonObject2?) {
            try {
                var data = JsonObject2()
                var body = JsonObject2()

                AppLog.debug("REQUEST_LOGIN", "received result from REQUEST_TR")

                if (result!!.has("header")) {
                    val header = result.getObject("header")

                    if (header.getBoolean("result")) {

                        if (result.has("body")) {
                            body = result.getObject("body")
                        }

                        val isTestUser = body.getBoolean("app_tester")
                        // A change in tester status deletes the content folder, resets both
                        // content version numbers to "0" in memory and in stored settings, and
                        // finishes the activity.
                        if (isTestUser != BMCManager.getManager()!!.appTester) {
                            val targetPath = ContentPaths.ROOT_PATH + ContentPaths.CONTENT_ROOT + "/"
                            handler.post {
                                Toast.makeText(
                                    mActivity,
                                    mActivity.getString(ResourceUtil.getStringId(mActivity, "l2t_txt_dataInit")),
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            val dirFile = File(targetPath)
                            if (dirFile.exists()) {
                                FileUtils.deleteRecursively(dirFile)
                            }

                            manager.getManager()!!.appTester = isTestUser
                            manager.getManager()!!.contentsMajorVersion = "0"
                            manager.getManager()!!.contentsMinorVersion = "0"
                            manager.getManager()!!.putBoolean("app_tester", isTestUser)
                            manager.getManager()!!.putString("contents_major_version", "0")
                            manager.getManager()!!.putString("contents_minor_version", "0")

                            handler.post {
                                Toast.makeText(
                                    mActivity,
                                    mActivity.getString(ResourceUtil.getStringId(mActivity, "l2t_txt_tester")),
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            // finish() only requests that the activity close; the remote wipe,
                            // access limit and token steps below still run, and the callback is
                            // still sent.
                            mActivity.finish()
                        }

                        // A remote wipe clears the manager cache and the content folder, then
                        // shows a non-cancelable dialog whose OK button finishes the activity.
                        val isRemoteWipe = body.getBoolean("remote_wipe")
                        if (isRemoteWipe) {
                            manager.clearCache()

                            val contentPath = ContentPaths.ROOT_PATH + ContentPaths.CONTENT_ROOT
                            val dirFile = File(contentPath)

                            if (dirFile.exists()) {
                                FileUtils.deleteRecursively(dirFile)
                                AppLog.debug("AuthPlugin", "contents folder has deleted.")
                            } else {
                                AppLog.debug("AuthPlugin", "contents folder does not exist.")
                            }

                            handler.post {
                                AlertDialog.Builder(mActivity)
                                    .setTitle("ERROR")
                                    .setMessage(mActivity.getString(ResourceUtil.getStringId(mActivity, "l2t_txt_remoteWipe")))
                                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                        mActivity.finish()
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .create()
                                    .show()
                            }
                        }

                        // An access limit only shows the blocking dialog; nothing is deleted, and
                        // the flow goes on to store tokens.
                        val isAccessDenied = body.getBoolean("access_limit")
                        if (isAccessDenied) {
                            handler.post {
                                AlertDialog.Builder(mActivity)
                                    .setTitle("ERROR")
                                    .setMessage(mActivity.getString(ResourceUtil.getStringId(mActivity, "l2t_txt_accessDenial")))
                                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                        mActivity.finish()
                                        dialog.dismiss()
                                    }
                                    .setCancelable(false)
                                    .create()
                                    .show()
                            }
                        }

                        if (body.has("accessToken")) {
                            val accessToken = body.getString("accessToken")
                            // Each expiry time is read only when its token is present, and each
                            // value is written with its own apply() call.
                            val accessTokenExpTime = body.getString("accessTokenExpTime")
                            pref.edit().putString("accessToken", accessToken).apply()
                            pref.edit().putString("accessTokenExpTime", accessTokenExpTime).apply()
                        }

                        if (body.has("refreshToken")) {
                            val refreshToken = body.getString("refreshToken")
                            val refreshTokenExpTime = body.getString("refreshTokenExpTime")
                            pref.edit().putString("refreshToken", refreshToken).apply()
                            pref.edit().putString("refreshTokenExpTime", refreshTokenExpTime).apply()
                        }

                        // legacy_message becomes the payload returned to the caller. Without it,
                        // an "error" event is sent and the callback below still goes out with an
                        // empty object.
                        if (body.has("legacy_message")) {
                            data = body.getObject("legacy_message")
                        } else {
                            val errorData = BMCUtil.buildErrorData(param, result.toString())
                            listener!!.onResult("error", "", errorData)
                        }
                    } else {
                        // A failed header returns the entire server result, header included, to
                        // the caller.
                        data = result
                    }
                }
                listener!!.onResult("callback", returnCallback, data)
            } catch (e: JsonException) {
                e.printStackTrace()
                try {
                    var errObj = BMCUtil.buildErrorData(param, e.message)
                    listener!!.onResult("error", "", errObj)
                } catch (e2: JsonException) {
                    e2.printStackTrace()
                }
            }
        }

    }
}
