/*
 * Opens or closes a payment web screen on request from the web layer. executeWithParam needs a
 * "param" object and an "id". The id "SHOW_WEB_PAYMENT" leads to showWebPayment, which copies page
 * options with defaults into a Bundle and pushes a new PaymentFragment. Any other id leads to
 * closeWebPayment, which pops the current fragment and passes param back. The callback name is
 * stored first so showWebPayment can place it in the Bundle.
 */
package com.galvetia.bizmob.plugin.project;

import android.os.Bundle;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import app.web.BaseWebFragment;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import com.galvetia.bizmob.view.PaymentFragment;

import org.json.JSONException;
import org.json.JSONObject;
import json.JsonObject2;

public class ShowWebPaymentPlugin extends BMCPlugin {
	private JSONObject resultData = new JSONObject();
	private JSONObject param = null;

	private String callback = "";
	private String id = "";
	private Bundle mBundle = new Bundle();
	
	private void closeWebPayment() throws JSONException{
		// A plain string message is wrapped as an object, e.g. {"message":"done"} becomes
		// {"message":{"message":"done"}}; an object message is passed on unchanged.
		if (param.has("message") && ( param.get("message") instanceof String)) {
			JSONObject messageJson = new JSONObject();
			messageJson.put("message", param.getString("message"));
			param.put("message", messageJson);
		}
		// The pop is posted to the UI thread, and param is read when the runnable runs, after the
		// wrapping above.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((BMCFragmentActivity) getActivity()).popFragment(new JsonObject2(param));
			}
		});
	}
	
	private void showWebPayment(JSONObject param) throws JSONException{ 
		String target_page = "";
		String method = "post";

		JSONObject target_page_param = null;
		boolean hardware_accelator = false;
		boolean animation = false;
		String effect = "none";
		String orientation = "portrait";
		boolean use_title = true;
		String back_image = "";
		boolean zoom = false;

		// Each option falls back to its default when absent, e.g. no "method" gives "post" and no
		// "orientation" gives "portrait"; a present key of the wrong type throws JSONException to
		// the caller.
		if(param.has("target_page")){
			target_page = param.getString("target_page");
		}
		if(param.has("method")){
			method = param.getString("method");
		}
		if(param.has("target_page_param")){
			target_page_param = param.getJSONObject("target_page_param");
		}
		if(param.has("hardware_accelator")){
			hardware_accelator = param.getBoolean("hardware_accelator");
		}
		if(param.has("animation")){
			animation = param.getBoolean("animation");
		}
		if(param.has("effect")){
			effect = param.getString("effect");
		}
		if (param.has("orientation")) {
			orientation = param.getString("orientation");
		}
		if (param.has("use_title")) {
			use_title = param.getBoolean("use_title");
		}
		if (param.has("back_image")) {
			back_image = param.getString("back_image");
		}
		if (param.has("zoom")) {
			zoom = param.getBoolean("zoom");
		}

		mBundle.putString("orientation", orientation);
		mBundle.putString("callback", this.callback);
		mBundle.putString("targetPage", target_page);
		
		// targetPageParam is set only when given, and is stored as its JSON text.
		if(target_page_param != null){
			mBundle.putString("targetPageParam", target_page_param.toString());
		}

		mBundle.putBoolean("hardwareAccelator", hardware_accelator);
		mBundle.putBoolean("animation", animation);
		mBundle.putString("effect", effect);
		mBundle.putString("method", method);
		mBundle.putBoolean("use_title", use_title);
		mBundle.putString("back_image", back_image);
		mBundle.putBoolean("zoom", zoom);

		BaseWebFragment f;
		try {
			// Created reflectively and cast to BaseWebFragment; if instantiation fails, the
			// exception is printed and no screen is pushed.
			f = (BaseWebFragment) PaymentFragment.class.newInstance();
			f.setArguments(mBundle);
			((BMCFragmentActivity) this.getActivity()).pushFragment(f, new JsonObject2(param));
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void executeWithParam(JSONObject data){
		try {
			// Requests without "param" are ignored; a missing "id" throws and is only printed.
			if(data.has("param")){
				param = data.getJSONObject("param");
				if(param.has("callback")){
					this.callback = param.getString("callback");
				}
				this.id = data.getString("id");
				if(this.id.equals("SHOW_WEB_PAYMENT")){
					this.showWebPayment(this.param);
				}
				else{
					this.closeWebPayment();
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
}
