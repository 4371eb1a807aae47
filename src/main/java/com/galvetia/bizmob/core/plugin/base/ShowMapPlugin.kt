/*
 * Opens a map app at a place given as text: handle turns "param.location" into a geo: URI and
 * starts an ACTION_VIEW intent for it.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2

class ShowMapPlugin : BMCPlugin() {

    private val PARAM = "param"
    private val LOCATION = "location"
    private lateinit var mActivity: Activity

    override fun handle(json: JsonObject2?) {

        try {
            mActivity = activity!!

            // param 읽기
            val param = json!!.getJsonObject(PARAM)
            // param - location 읽기
            val location = param.getString(LOCATION)

            // geo URI intent로 지도 앱을 실행한다.
            val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(location))
            // Uri.encode escapes the place text, so "Main Street 1" becomes
            // geo:0,0?q=Main%20Street%201. Failures are only printed, and no answer is sent to the
            // caller.
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mActivity.startActivity(mapIntent)

        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
