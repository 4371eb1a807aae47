/*
 * On type regist (any letter case) with a user_id, switches the Braze user to that id, then has
 * the Init application send the location and sync the OS push status. No callback is ever sent;
 * other types, a missing type or a missing user_id do nothing, and JSON errors are only printed.
 */
package com.galvetia.bizmob.plugin.project;

import com.braze.Braze;
import com.galvetia.bizmob.burgerking_jp.Init;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import log.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BKBrazePlugin extends BMCPlugin {
	private JSONObject param; // param객체
	private String callback;
	@Override
	public void executeWithParam(JSONObject json) {
		if (!json.has("param")) return;
		try {
			param = json.getJSONObject("param");
			String type = "";
			if (param.has("type")) type = param.getString("type");

			// braze 회원 등록시 userId 지정하기
			if(type.equalsIgnoreCase("regist")){
				if(param.has("user_id")){
					String USER_ID = param.getString("user_id");
					AppLog.debug("brazeplugin", "braze plugin change User : " + USER_ID);
					Braze.getInstance(getActivity().getApplicationContext()).changeUser(USER_ID);

					// 위치정보 전달
					Init initApp = (Init)getActivity().getApplication();
					initApp.sendLocationToBraze();

					// OS 푸시 상태 동기화
					initApp.syncOsPushStatusIfLoggedin();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
