/*
 * Starts a barcode scan from a JSON request and reports the scanned text or a cancel error back
 * through the plugin's result methods. handle reads "param", stores its callback, picks an
 * orientation code and opens CaptureActivity. onActivityResult then parses the returned intent
 * with the zxing IntentIntegrator and answers.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.Intent
import com.google.zxing.integration.android.IntentIntegrator
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.view.barcode.CaptureActivity
import json.JsonException
import json.JsonObject2

class CodeReaderPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    override fun handle(json: JsonObject2?) {
        try{
            mActivity = getActivity()!!

            // If "param" or its "callback" is absent, nothing is launched and no result is ever
            // sent.
            if(json!!.has("param")) {
                val jsonParam = json.getJsonObject("param")
                if(jsonParam.has("callback")){
                    setCallback(jsonParam.getString("callback"))

                    // "0": auto, "1": portrait, "2": landscape
                    var code_scan_type = "1"
                    // A missing or unlisted type keeps the default "1". For example "horizontal",
                    // "landscape" and "land" all give "2".
                    if(jsonParam.has("type")) {
                        val type = jsonParam.getString("type")
                        when(type){
                            "vertical"	->	code_scan_type = "1"
                            "horizontal"	->	code_scan_type = "2"
                            "auto"	->	code_scan_type = "0"
                            "landscape"	->	code_scan_type = "2"
                            "portrait"	->	code_scan_type = "1"
                            "land"	->	code_scan_type = "2"
                        }
                    }

                    // Only "0" (auto) leaves the capture screen free to rotate, so "1" and "2"
                    // both lock it.
                    val enableLock : Boolean = "0" != code_scan_type
                    val intent = Intent(mActivity, CaptureActivity::class.java)
                    intent.putExtra("SCAN_ORIENTATION_LOCKED", enableLock)
                    intent.putExtra("orientation", code_scan_type)

                    startActivityForResult(intent, CODE_SCAN_REQUEST_CODE)
                }
            }
        } catch(e: JsonException) {
            e.printStackTrace();
        }
    }

    companion object{
        const val CODE_SCAN_REQUEST_CODE = 0xC0DE
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // parseActivityResult returns null for results it does not treat as a scan, and those are
        // handed to the base class.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if(result != null){
            // Cancel is checked before the request code, so any recognised cancel reports ERR002
            // with an empty result object.
            if(resultCode == Activity.RESULT_CANCELED){
                val jsError = JsonObject2()
                jsError.putString("code", "ERR002")
                jsError.putString("message", "User canceled")

                sendResultOrError(false, JsonObject2(), jsError)
            }else if(requestCode == CODE_SCAN_REQUEST_CODE) {
                val jsonObj = JsonObject2()

                // A scan with null contents is still reported as a success, with an empty string
                // as its value.
                val res = result.contents ?: ""
                try {
                    jsonObj.putBoolean("result", true)
                    jsonObj.putString("result_value", res)
                } catch (e: JsonException){
                    e.printStackTrace()
                }

                sendResult(jsonObj)
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
