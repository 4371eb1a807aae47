package com.galvetia.bizmob.core.plugin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import androidx.fragment.app.Fragment

import app.web.BaseWebFragment

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity

import json.JsonObject2

/**
 * Each request runs on an AsyncTask, so handle() runs off the main thread. The handler posts work
 * to the main looper.
 */
abstract class BMCPlugin : AsyncTask<JsonObject2, Void, Void?>() {
    var fragment: BaseWebFragment? = null
        @JvmName("fragmentProperty") get
        private set
    @JvmField protected var handler = Handler(Looper.getMainLooper())
    @JvmField protected var listener: PluginCallback? = null
    protected var callback = ""
        @JvmName("callbackProperty") get
        @JvmName("callbackProperty") set
    private var progressMessageText: String? = null
    private var progressPer = 0

    override fun doInBackground(vararg jsons: JsonObject2?): Void? {
        try {
            // If the callback name is missing or unreadable, it stays "" and handle() still runs.
            // A null request is also logged here and then handed to handle().
            if (jsons[0]!!.has("param")) {
                val param = jsons[0]!!.getJsonObject("param")
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        handle(jsons[0])
        return null
    }

    fun getActivity(): Activity? {
        // The activity is re-read from the fragment on every call, so this returns null once there
        // is no fragment.
        return fragment?.activity
    }

    val activity: Activity? @JvmName("activityProperty") get() = getActivity()

    val manager: BMCManager @JvmName("managerProperty") get() = BMCManager

    protected fun getCallback(): String {
        return callback
    }

    fun getFragment(): Fragment? {
        return fragment
    }

    fun getManager(): BMCManager {
        return BMCManager
    }

    protected fun getDialog(): Dialog? {
        // The host activity must be a BMCFragmentActivity, or this cast throws.
        return (fragment?.activity as BMCFragmentActivity?)?.getProgressBar()
    }

    protected open fun getSecondaryDialog(): Dialog? {
        return (fragment?.activity as BMCFragmentActivity?)?.getProgressDialog()
    }

    fun getWebView(): WebView? {
        return fragment?.fWebView
    }

    // An OLD Java plugin overrides executeWithParam (below) instead of handle.
    protected open fun handle(json: JsonObject2?) = executeWithParam(json!!)

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        fragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    open fun sendResult(`object`: JsonObject2) {
        // attach() must have supplied a listener before any result is sent.
        listener!!.onResult("callback", callback, `object`)
    }

    /**
     * This changes the caller's object. For example, {"session_timeout":1800} becomes
     * {"session_timeout":1800,"result":true}.
     */
    open fun sendResultOrError(isSucc: Boolean, `object`: JsonObject2, error: JsonObject2?) {
        `object`.put("result", isSucc)
        if (error != null) {
            `object`.put("error", error)
        }
        listener!!.onResult("callback", callback, `object`)
    }

    protected fun setCallback(callback: String) {
        this.callback = callback
    }

    protected fun setProgressMessage(text: String?) {
        fragment?.setProgressMessage(text)
        // The text is kept even when there is no fragment to show it.
        progressMessageText = text
    }

    protected fun setProgress2(per: Int) {
        fragment?.setProgress(per)
        progressPer = per
    }

    fun attach(fragment: BaseWebFragment?, listener: PluginCallback?) {
        this.fragment = fragment
        this.listener = listener
    }

    protected fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // This goes through the fragment so the result returns to this plugin's onActivityResult.
        // Without a fragment it does nothing.
        fragment?.startActivityForPlugin(this, intent, requestCode)
    }

    protected val dialog: Dialog? @JvmName("dialogProperty") get() = getDialog()

    protected val secondaryDialog: Dialog? @JvmName("secondaryDialogProperty") get() = getSecondaryDialog()

    /** The OLD Java plugins' entry: the request as org.json (a JsonObject2 is one). */
    protected open fun executeWithParam(json: org.json.JSONObject) {}

    /** The OLD Java plugins' names for the activity's two progress dialogs. */
    protected fun getProgressDialog(): Dialog? = getSecondaryDialog()

    protected fun getProgressBar(): Dialog? = getDialog()

    /** The OLD Java plugins' name for startActivityForResult. */
    protected fun startActivityForResultFromPlugin(intent: Intent?, requestCode: Int) = startActivityForResult(intent, requestCode)
}
