/*
 * Changes the activity window's screen brightness and keep-screen-on flag at the script's request.
 * "set" applies the given brightness and can add FLAG_KEEP_SCREEN_ON. "reset" returns control to
 * the system setting and clears that flag. Both changes run on the UI thread, while the result is
 * sent at once.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.view.WindowManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonObject2

class BrightnessPlugin : BMCPlugin()  {
    private lateinit var mActivity: Activity
    private lateinit var resultData: JsonObject2 // 리턴값
    private var stopAutosleep: Boolean = false // default false
    private val TAG = BrightnessPlugin::class.java.simpleName
    /**
     * These fields persist between calls on the same instance, so a request that omits a key
     * reuses the previous value.
     */
    private var brightness = 0.5 // default 0.5
    private var type: String? = ""

    public override fun handle(jsonObject: JsonObject2?) {
        mActivity = this@BrightnessPlugin.activity!!
        resultData = JsonObject2()
        try {
            val param: JsonObject2 = jsonObject!!.getJsonObject("param")
            if (param.has("callback")) {
                setCallback(param.getString("callback"))
            }
            if (param.has("type")) {
                type = param.getString("type")
            }
            if (param.has("brightness")) {
                brightness = param.getDouble("brightness")
            }
            if (param.has("stopAutosleep")) {
                stopAutosleep = param.getBoolean("stopAutosleep")
            }

            val window = mActivity.window
            if (type == "set") {
                // Window attributes are changed on the UI thread; the result below is sent without
                // waiting for this block.
                mActivity.runOnUiThread {
                    val layoutParams = window?.getAttributes()
                    layoutParams?.apply {
                        screenBrightness = brightness.toFloat()
                    }
                    // Editing the attributes alone has no effect until they are set back on the
                    // window.
                    window?.setAttributes(layoutParams)
                    if (stopAutosleep) {
                        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            } else if (type == "reset") {
                mActivity.runOnUiThread {
                    val layoutParams = window?.getAttributes()
                    layoutParams?.apply {
                        // A negative value, -1.0f here, means no override, so the system
                        // brightness applies again.
                        screenBrightness = -1.0f
                    }
                    window?.setAttributes(layoutParams)
                    window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            // A type other than "set" or "reset" changes nothing but still reports true.
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", getCallback(), resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener?.onResult("callback", getCallback(), resultData)
        }
    }

}
