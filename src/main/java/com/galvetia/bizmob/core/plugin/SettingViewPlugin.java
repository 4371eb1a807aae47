/*
 * Opens NetworkSettingActivity with the request's top-level "isDev" flag as an extra, started for
 * result under request code 23254. A missing flag throws, and the exception is only logged.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity;

import org.json.JSONObject;

public class SettingViewPlugin extends BMCPlugin {

	@Override
	public void executeWithParam(JSONObject json) {

		try {
			boolean isDev = json.getBoolean("isDev");

			Intent intent = new Intent(getActivity(), NetworkSettingActivity.class);

			intent.putExtra("isDev", isDev);

			startActivityForResultFromPlugin(intent, 23254);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
