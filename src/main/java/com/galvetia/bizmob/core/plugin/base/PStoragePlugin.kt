/*
 * Keeps key/value pairs in the manager's preferences so they can be shared between activities, and
 * mirrors them into the web page as bizMOB.PStorage. handle dispatches on the command "id". SET
 * saves each {key, value} pair from param.data and then pushes the whole store to the web view.
 * REMOVE clears each listed key without pushing, GET only pushes, and any other id clears every
 * preference. Pushes are posted through the handler, so the script runs after handle returns.
 */
package com.galvetia.bizmob.core.plugin.base

import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PreferenceJson

/**
 * Activity간 데이터 공유를 위한 클래스.
 * 내부적으로 SharedPreferences를 사용합니다.
 *
 * @see  BMCPlugin
 */
class PStoragePlugin: BMCPlugin(){
    
    private val COMMAND_ID = "id"
    
    private val PARAM = "param"
    private val DATA = "data"              //"data" : [
    private val KEY = "key"
    private val VALUE = "value"
    /**
     * Last parsed "param" object, overwritten by each SET or REMOVE command.
     */
    private var param: JsonObject2? = null
    
    private fun sendPStorage(json: JsonObject2){
        
        handler.post{ pushStorageToWebView(this) }
    }
    
    private fun pushStorageToWebView(activity: PStoragePlugin){
        // Injects the default preferences serialized by PreferenceJson; when getDefaultPreferences
        // returns null, the template inserts the text null.
        BMCUtil.evaluateScript(activity.getWebView(), "javascript:bizMOB.PStorage = ${activity.getManager().getDefaultPreferences()?.let { PreferenceJson.toJson(it) }}")
    }
    
    private fun removePStorage(json: JsonObject2){
        if(json.has(PARAM)) {
            param = json.getObject(PARAM)
            val aryData = param!!.getArray(DATA)
            // Each array element is converted to its string form and used as the key to clear.
            for(i in 0 until aryData.length()) {
                val key = aryData.get(i).toString()
                getManager().clearPreference(key)
            }
        }
    }
    
    private fun setPStorage(json: JsonObject2){
        if(json.has(PARAM)) {
            param = json.getObject(PARAM)
            val aryData = param!!.getArray(DATA)
            for(i in 0 until aryData.length()) {
                // Keys and values are both stored through toString, so a numeric value 5 is saved
                // as "5".
                getManager().savePreference(
                    aryData.getObject(i).get(KEY).toString(),
                    aryData.getObject(i).get(VALUE).toString()
                )
            }
            handler.post{ pushStorageToWebViewAfterSet(this) }
        }
    }
    
    private fun pushStorageToWebViewAfterSet(activity: PStoragePlugin){
        BMCUtil.evaluateScript(activity.getWebView(), "javascript:bizMOB.PStorage = ${activity.getManager().getDefaultPreferences()?.let { PreferenceJson.toJson(it) }}")
    }
    
    public override fun handle(json: JsonObject2?) {
        // 자바스크립트로부터 넘어온 BizMOB명령어에 따른 처리
        try {
            when(json!!.getString(COMMAND_ID)) {
                "SET_PSTORAGE" -> setPStorage(json)
                "REMOVE_PSTORAGE" -> removePStorage(json)
                "GET_PSTORAGE" -> sendPStorage(json)
                else -> getManager().clearPreferences()
            }
        } catch(e:JsonException) {
            e.printStackTrace()
        }
    }
}
