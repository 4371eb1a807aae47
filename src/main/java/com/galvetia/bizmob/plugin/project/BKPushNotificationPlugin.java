/*
 * Handles three push-notification requests from the web layer. "get_allow_flag" reports whether
 * the application says OS push is on, "sync_allow_flag" writes that state to Braze as a custom
 * user attribute, and "disp_os_setting" opens this app's system details screen. Each known type
 * answers result true on its callback, an unknown type gets no answer, and a JSON failure answers
 * result false with the exception message.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvetia.bizmob.burgerking_jp.Init;
import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class BKPushNotificationPlugin extends BMCPlugin {

    @Override
    protected void executeWithParam(JSONObject param) {
        JSONObject json;
        try {
            // "param", "type" and "callback" are all required; a missing one throws and goes to
            // the error reply.
            json = param.getJSONObject("param");
            String type = json.getString("type");
            String callback = json.getString("callback");
            JSONObject responseObj = new JSONObject();

            Init myApp = (Init) getActivity().getApplication();
            Context myContext = getActivity().getApplicationContext();
            if (type.equals("get_allow_flag")) {
                // 1: 허용, 2: 비허용
                int flag = myApp.isOsPushOn() ? 1 : 2;
                responseObj.put("os_allow_flag", flag);
                responseObj.put("result", true);
                listener.resultCallback("callback", callback, responseObj);
            } else if (type.equals("sync_allow_flag")) {
                // The attribute value is "OK" when OS push is on and "NG" otherwise.
                myApp.brazeSetCustomUserAttribute(myContext, "PUSH通知OS同意", myApp.isOsPushOn() ? "OK" : "NG");
                responseObj.put("result", true);
                listener.resultCallback("callback", callback, responseObj);
            } else if (type.equals("disp_os_setting")) {
                Intent osIntent = new Intent();
                osIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                osIntent.addCategory(Intent.CATEGORY_DEFAULT);
                String packageName = myContext.getPackageName();
                osIntent.setData(Uri.parse("package:"+packageName));
                // NEW_TASK is needed to start an activity from the application context; NO_HISTORY
                // and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
                // recents.
                osIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                osIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                osIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                myContext.startActivity(osIntent);
                // Success is reported as soon as the screen is launched, not when the user
                // returns.
                responseObj.put("result", true);
                listener.resultCallback("callback", callback, responseObj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject errObj = new JSONObject();
            try {
                // The callback is read again; if it is missing itself, this throws too and no
                // reply is sent.
                String callback = param.getJSONObject("param").getString("callback");
                errObj.put("result", false);
                errObj.put("error_message", e.getMessage());
                listener.resultCallback("callback", callback, errObj);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
}
