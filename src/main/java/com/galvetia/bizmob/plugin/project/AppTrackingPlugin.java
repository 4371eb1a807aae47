/*
 * Forwards a screen view or custom event from the web layer to Firebase Analytics or the Facebook
 * app-events logger, picked by param.call_type. executeWithParam copies the page name, event name,
 * event data and event type into instance fields, then posts a Runnable to the UI thread that
 * reads those fields and sends the event, with bundleFromJson turning the event data into a
 * Bundle. The callback is sent right after posting, so it can arrive before the Runnable has run
 * when the call is not already on the UI thread.
 */
package com.galvetia.bizmob.plugin.project;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import log.AppLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google tracking, Facebook tracking 공통으로 쓰임
 */

public class AppTrackingPlugin extends BMCPlugin {
	private static final String TAG = AppTrackingPlugin.class.toString();

	/**
	 * Recreated at the start of every call, so values from an earlier call never leak into a later
	 * callback.
	 */
	private JSONObject result;

	private JSONObject param;
	private JSONObject typeParam;
	/**
	 * These fields are shared with the posted Runnables and keep their values between calls, so a
	 * key missing from this call's data reuses the previous call's value, e.g. a log call without
	 * event_name resends the last event name.
	 */
	private JSONObject event_data = new JSONObject();
	private String callback, page_name = "", event_name = "", eventType = "";

	private FirebaseAnalytics mFirebaseAnalytics;
	private AppEventsLogger mFacebookAnalytics;

	@Override
	protected void executeWithParam(JSONObject json) {
		result = new JSONObject();

		try {
			// Without param, or without type_param, the method returns before any callback, so the
			// caller gets no answer.
			if (!json.has("param")) return;

			this.param = json.getJSONObject("param");
			String call_type = param.has("call_type") ? param.getString("call_type") : "";

			if (param.has("callback")) callback = param.getString("callback");

			if (!param.has("type_param")) return;

			typeParam = param.getJSONObject("type_param");

			if (typeParam.has("event_type")) eventType = typeParam.getString("event_type");

			// Google fills result only when google_data is present, otherwise the callback carries
			// an empty object; Facebook reports true even without fb_data, and any other call_type
			// reports false.
			if (call_type.equals("Google")) {
				if (typeParam.has("google_data")) {
					JSONObject google_data = typeParam.getJSONObject("google_data");
					if (google_data.has("page_name")) page_name = google_data.getString("page_name");
					if (google_data.has("event_name")) event_name = google_data.getString("event_name");
					if (google_data.has("event_data")) event_data = google_data.getJSONObject("event_data");

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
							// Event types other than screen or log send nothing, but result still
							// reports true.
							if (eventType.equals("screen")) {
								mFirebaseAnalytics.setCurrentScreen(getActivity(), page_name, null);
							} else if (eventType.equals("log")) {
								mFirebaseAnalytics.logEvent(event_name, bundleFromJson(event_data));
							}
						}
					});

					result.put("result", true);
					result.put("error_message", "");
				}
			} else if (call_type.equals("Facebook")) {
				if (typeParam.has("fb_data")) {
					JSONObject fb_data = typeParam.getJSONObject("fb_data");
					if (fb_data.has("page_name")) page_name = fb_data.getString("page_name");
					if (fb_data.has("event_name")) event_name = fb_data.getString("event_name");
					if (fb_data.has("event_data")) event_data = fb_data.getJSONObject("event_data");

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFacebookAnalytics = AppEventsLogger.newLogger(getActivity());
							if (eventType.equals("screen")) {
								// The page name is logged as a plain event name with no
								// parameters, standing in for a screen view.
								mFacebookAnalytics.logEvent(page_name);
							} else if (eventType.equals("log")) {
								mFacebookAnalytics.logEvent(event_name, bundleFromJson(event_data));
							}
						}
					});
				}

				result.put("result", true);
				result.put("error_message", "");
			} else {
				result.put("result", false);
				result.put("error_message", "call_type check!");
			}

			this.listener.resultCallback("callback", callback, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only String, Integer and Double values, skipping others such as Boolean, Long or
	 * nested objects with a debug log; e.g. {"a":"x","b":2,"c":true} gives a Bundle holding a and
	 * b only.
	 */
	private Bundle bundleFromJson(JSONObject data) {
		Bundle res = new Bundle();

		try {
			for (Iterator<String> it = data.keys(); it.hasNext(); ) {
				String key = it.next();
				Object value = data.get(key);

				if (value instanceof String) {
					res.putString(key, (String) value);
				} else if (value instanceof Integer) {
					res.putInt(key, (Integer) value);
				} else if (value instanceof Double) {
					res.putDouble(key, (Double) value);
				} else {
					AppLog.debug(TAG, "Value for key " + key + " not one of [String, Integer, Double]");
				}
			}
		} catch (JSONException e) {
			// Keys copied before the failure are discarded, so the caller always gets either the
			// full conversion or an empty Bundle.
			AppLog.debug(TAG, "Failed to parse JSON, returning empty Bundle.");
			res = new Bundle();
		}

		return res;
	}
}
