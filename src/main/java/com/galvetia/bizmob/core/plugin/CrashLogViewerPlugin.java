/*
 * Opens the crash log list screen and passes it a log file path. The path comes from the request's
 * logFilePath key, or from BMCInit.logFilePath when that key is absent.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.view.crash.CrashLogListViewerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogViewerPlugin extends BMCPlugin {

	@Override
	public void executeWithParam(JSONObject data) {
		String filePath = "";
		
		try {
			if(data.has("logFilePath")) {
				filePath = data.getString("logFilePath");

				// launch activity
				Intent intent = new Intent(getActivity(), CrashLogListViewerActivity.class);
				intent.putExtra("logFilePath", filePath);
				getActivity().startActivity(intent);
				
			} else {
				// Falls back to the app-wide log path set at startup.
				filePath = BMCInit.logFilePath;

                // launch activity
                Intent intent = new Intent(getActivity(), CrashLogListViewerActivity.class);
                intent.putExtra("logFilePath", filePath);
                getActivity().startActivity(intent);
			}
		} catch (JSONException e) {
			// Only the key-present branch can throw here; then no screen opens and no callback is
			// sent.
			e.printStackTrace();
		}
		
	}
}
