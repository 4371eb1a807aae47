/*
 * Turns shake detection on or off and reports shakes to the visible web page. handle registers the
 * shared ShakeDetector as an accelerometer listener when param.shaking is true and unregisters it
 * when false. The companion flag is shared by all plugin instances, so one ShakeListener is added
 * for the whole process. On each shake that listener runs a JavaScript event call in the web view
 * of the top fragment.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import app.web.BaseWebFragment as BMCFragment
import json.JsonObject2
import shake.ShakeDetector

/** Shake Event 플러그인
 */
class ShakePlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    // The following are used for the shake detection
    private lateinit var sensorManager: SensorManager

    private companion object {
        private var listenerAdded = false
    }

    public override fun handle(json: JsonObject2?) {
        try {
            mActivity = activity!!
            // A missing param skips everything silently.
            json?.getJsonObject("param")?.let {
                sensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                // The ShakeListener is added to ShakeDetector only once. False unregisters the
                // accelerometer only; the listener stays in ShakeDetector but receives no events.
                if (it.getBoolean("shaking")) {
                    if (!listenerAdded) {
                        ShakeDetector.addListener(ShakeListener())
                        listenerAdded = true
                    }
                    sensorManager.registerListener(ShakeDetector,
                            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_UI)
                } else {
                    sensorManager.unregisterListener(ShakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** ShakeListener 정의
     */
    internal class ShakeListener : ShakeDetector.OnShakeListener {
        override fun onShake() {
            if (BMCInit.fragmentList.isNotEmpty()) {
                // The top fragment must be a BaseWebFragment, or the cast throws; the script sends
                // {"type":"Shake"} as the message of event onShakeDetect.
                val tmpObj = BMCInit.fragmentList[BMCInit.fragmentList.size - 1] as BMCFragment
                val jsonData = JsonObject2().put("type", "Shake")
                BMCUtil.evaluateScript(tmpObj.fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onShakeDetect'}, {message:$jsonData});")
            }
        }
    }
}
