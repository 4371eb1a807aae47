/*
 * Reports whether the JVM has an HTTP proxy configured, judged by a non-empty "http.proxyHost"
 * system property, and answers with result true and isProxy. No reply is sent when the request has
 * no callback or reading it fails.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.text.TextUtils;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

/**
 * Proxy 접속자 여부 확인
 */

public class CheckProxyPlugin extends BMCPlugin {
	
	/**
	 * Proxy 접속정보 
	 */
	private String getProxyDetails(Context ctx) {

		// An empty string stands for no proxy.
		String proxyDetailsStr = new String();
		String mProxyHost = null;
		String mProxyPort = null;

		try {
			//접속한 사용자의 Proxy 정보 
			mProxyHost = System.getProperty("http.proxyHost");

			if(TextUtils.isEmpty(mProxyHost)) {
				return proxyDetailsStr;
			}

			// The port is read only when a host exists; if it is unset the text becomes
			// "host:null", which still counts as a proxy.
			mProxyPort = System.getProperty("http.proxyPort");

			proxyDetailsStr = mProxyHost + ":" + mProxyPort;
		} catch (Exception e) {
		}
		return proxyDetailsStr;
	}
	
	private boolean isConnectedProxy(Context ctx) {
		String proxyDetailsItem = getProxyDetails(ctx);
		
		if(proxyDetailsItem == null || proxyDetailsItem.isEmpty()) {
			//비접속 상태
			return false;
		} else {
			//Proxy 접속 상태
			return true;
		}
	}

	@Override
	protected void executeWithParam(JSONObject param) {
		try {
			
			JSONObject dataJson = param.getJSONObject("param");
			String callback = null;
			
			if (dataJson.has("callback")) {
				callback = dataJson.getString("callback");
			}
			
			JSONObject retJson = new JSONObject();
			retJson.put("result", true);
			retJson.put("isProxy", isConnectedProxy(getActivity().getApplicationContext()));
			
			// A request without a callback is evaluated but gets no answer.
			if (!TextUtils.isEmpty(callback)) {
				listener.resultCallback("callback", callback, retJson);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
