/*
 * Keeps device-registration values in the settings preferences from BMCManager and builds the JSON
 * request used to register a device. Each accessor reads BMCInit.context and the preferences with
 * !!, so it throws NullPointerException when either is unset. Registration counts as done once
 * DEVICE_REGIST holds any non-empty string, and setDeviceRegist is the method that writes that
 * string.
 */
package com.galvetia.bizmob.core.util

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import json.JsonException
import json.JsonObject2

object DeviceUtil {

    private val TAG = "DeviceRegistUtil"
    // Data Key
    const val DEVICE_TYPE = "DEVICE_TYPE"
    const val MANUAL_NUMBER = "MANUAL_NUMBER"
    const val DEVICE_REGIST = "DEVICE_REGIST"
    const val AUTH_NO = "AUTH_NO"

    /**
     * 디바이스 등록 여부 확인
     *
     * @return 등록 되어있으면 true, 그렇지 않으면 false
     */
    @JvmStatic
    fun isDeviceRegistered(): Boolean {
        val context = BMCInit.context!!
        val pref = BMCManager.getSettingsPreferences(context)!!
        // A missing key reads as the empty default and so counts as unregistered;
        // SharedPreferences.Editor treats putString with null as remove, so setDeviceRegist(null)
        // clears registration just as an empty string does.
        return pref.getString(DEVICE_REGIST, "") != ""
    }

    /**
     * 디바이스 등록 요청 JSON 생성
     */
    @JvmStatic
    fun makeRegistRequest(phoneNo: String?, authNo: String?, deviceId: String?): JsonObject2? {
        var json: JsonObject2? = null
        try {
            // The result has a header with trcode ZZ0005 and session id 1, plus a body with three
            // strings in which null arguments become empty; on a JsonException the partly built
            // object, possibly null, is returned.
            json = PreferenceJson.putHeader(json, "ZZ0005", "1")
            json = PreferenceJson.putString(json, "phone_number", phoneNo)
            json = PreferenceJson.putString(json, "auth_no", authNo)
            json = PreferenceJson.putString(json, "device_id", deviceId)
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        return json
    }

    @JvmStatic
    fun getAuthNo(): String? {
        val context = BMCInit.context!!
        val pref = BMCManager.getSettingsPreferences(context)!!
        return pref.getString(AUTH_NO, null)
    }

    /**
     * Set AUTH_NO in preference
     */
    @JvmStatic
    fun setAuthNo(authNo: String?) {
        val context = BMCInit.context!!
        val pref = BMCManager.getSettingsPreferences(context)!!
        pref.edit().putString(AUTH_NO, authNo).commit()
    }

    @JvmStatic
    fun setDeviceRegist(value: String?) {
        val context = BMCInit.context!!
        val pref = BMCManager.getSettingsPreferences(context)!!
        pref.edit().putString(DEVICE_REGIST, value).commit()
    }

    @JvmStatic
    fun saveDeviceInfo(type: String?, manualNumber: String?) {
        val context = BMCInit.context!!
        val pref = BMCManager.getSettingsPreferences(context)!!
        // These are two separate synchronous commits, and their boolean results are ignored.
        pref.edit().putString(DEVICE_TYPE, type).commit()
        pref.edit().putString(MANUAL_NUMBER, manualNumber).commit()
    }

    /** Whether phoneNo is a phone number: digits only. */
    @JvmStatic
    fun checkPhone(phoneNo: String?): Boolean = !phoneNo.isNullOrEmpty() && phoneNo.all { it.isDigit() }
}
