/*
 * Updates the shared session timeout settings in SessionObserver from the request and replies with
 * the values now in effect. "callback" and "session_timeout" are required; if either is missing
 * the exception is only logged and no reply is sent. A negative time, such as -1, leaves the
 * current timeout unchanged and just reads it back. When no message has been set, the reply uses
 * the "ao_txt_autoLogout" string resource.
 */
package com.galvetia.bizmob.core.plugin;

import resource.ResourceUtil;
import com.galvetia.bizmob.core.util.session.SessionObserver;

import org.json.JSONObject;

public class SessionTimeoutPlugin extends BMCPlugin {

	@Override
	public void executeWithParam(JSONObject json) {
		JSONObject data = new JSONObject();

		try{
			JSONObject param = json.getJSONObject("param");
			String callback = param.getString("callback");
			int time = param.getInt("session_timeout");
			if(time >= 0){
				SessionObserver.setTime(time);
			}
			if(param.has("title")){
				SessionObserver.setTITLE( param.getString("title"));
			}
			if(param.has("message")){
				SessionObserver.setMESSAGE( param.getString("message"));
			}
			data.put("session_timeout", SessionObserver.getTime());
			data.put("title", SessionObserver.getTITLE());

			if(SessionObserver.getMESSAGE() == null || SessionObserver.getMESSAGE().length() <= 0){
				data.put("message", getActivity().getString(ResourceUtil.getStringR(getActivity(), "ao_txt_autoLogout")));
			}else{
				data.put("message",SessionObserver.getMESSAGE());
			}

			listener.resultCallback("callback", callback, data);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
