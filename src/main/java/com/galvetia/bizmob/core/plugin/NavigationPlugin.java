/*
 * Moves the hosting activity to another view, chosen either by index or by page name, and forwards
 * an optional callback name and message read from the request's param object.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationPlugin extends BMCPlugin {
	@Override
	public void executeWithParam(JSONObject obj) {
		try {
			BMCFragmentActivity activity = (BMCFragmentActivity)getActivity();
			String service_name = (obj.has("service_name")) ? obj.getString("service_name") : "";
			// A missing param object throws JSONException, which is logged, and no navigation
			// happens.
			JSONObject jsonObj = obj.getJSONObject("param");
			
			String callback = "";
			String message = "";
			if(jsonObj.has("callback")) {
				callback = jsonObj.getString("callback");
			}
			if(jsonObj.has("message")) {
				message = jsonObj.getJSONObject("message").toString();
			}
			
			// Only the type "index" selects by number; any other type requires page_name.
			if(jsonObj.getString("type").equals("index")) {
				int index = jsonObj.getInt("index");
				activity.moveView(index, callback, message, jsonObj);
			} else {
				String screen_id = jsonObj.getString("page_name");
				activity.moveView(service_name, jsonObj, screen_id, callback, message);
			}
		} catch(JSONException je) {
			je.printStackTrace();
		}
	}
}
