/*
 * Reads and writes device-registration values in the preferences that BMCManager.getPref returns
 * for BMCInit.context, and builds the activation request. BMCInit.context must be set before any
 * call. isResisted reports registration from DEVICE_REGIST, which the one-argument setRestryConfig
 * writes.
 */
package com.galvetia.bizmob.core.util;

import android.content.SharedPreferences;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistUtil {

	private static final String TAG = "DeviceRegistUtil";
	public static final String DEVICE_TYPE = "DEVICE_TYPE";
	public static final String MANUAL_NUMBER = "MANUAL_NUMBER";
	public static final String DEVICE_REGIST = "DEVICE_REGIST";
	public static final String AUTH_NO = "AUTH_NO";

	/**
	 * Returns null until setAuthNo has stored a value.
	 */
	public static String getAuthNo() {
		SharedPreferences globalPref = BMCManager.getPref(BMCInit.context);
		return globalPref.getString(AUTH_NO, null);
	}

	/**
	 * A missing key and an empty stored string both count as not registered.
	 */
	public static boolean isResisted() {
		SharedPreferences globalPref = BMCManager.getPref(BMCInit.context);
		if( globalPref.getString(DEVICE_REGIST, "").equals("") ) {
			return false;
		} else {
			return true;
		}
	}

	public static JSONObject makeActivationTR(String phoneNo, String authNo, String deviceId) {
		JSONObject request = null;
		try {
			// Each JsonUtil call returns the object the next call extends, so the order of these
			// steps builds one request. A JSONException is printed, and whatever was built so far
			// is logged and returned.
			request = JsonUtil.addRequestHeader(null, "ZZ0005", "1");
			request = JsonUtil.addRequestBody(request, "phone_number", phoneNo);
			request = JsonUtil.addRequestBody(request, "auth_no", authNo);
			request = JsonUtil.addRequestBody(request, "device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.i(TAG, request.toString());
		return request;
	}

	public static void setAuthNo(String authNo) {
		SharedPreferences globalPref = BMCManager.getPref(BMCInit.context);
		globalPref.edit().putString(AUTH_NO, authNo).commit();
	}

	/**
	 * Each value goes through its own commit, so the two writes are separate synchronous saves and
	 * are not applied together.
	 */
	public static void setRestryConfig(String type, String number) {
		SharedPreferences globalPref = BMCManager.getPref(BMCInit.context);
		globalPref.edit().putString(DEVICE_TYPE, type).commit();
		globalPref.edit().putString(MANUAL_NUMBER, number).commit();
	}

	public static void setRestryConfig(String deviceId) {
		SharedPreferences globalPref = BMCManager.getPref(BMCInit.context);
		globalPref.edit().putString(DEVICE_REGIST, deviceId).commit();
	}

}
