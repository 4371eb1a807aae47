/*
 * Handles Braze location-consent commands from the web layer, chosen by param.type: storing the
 * allow flag and passing it to Braze, reading the stored flag with the OS location state, sending
 * the location now, or reading the last sent time. The flag is kept in the BrazeLocationPref
 * preferences, and the Init application object does the Braze and location work;
 * last_sent_timeserial in the same preferences is only read here. A missing param, type or
 * callback, or any other JSON error, ends in a result false callback carrying the exception
 * message, when the callback name can still be read.
 */
package com.galvetia.bizmob.plugin.project;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import com.galvetia.bizmob.burgerking_jp.Init;
import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class BKBrazeLocationPlugin extends BMCPlugin {
    /**
     * Request code passed with the location permission request; the permission result comes back
     * tagged with this same code.
     */
    public static int locationPermissionReqCode = 251;

    @Override
    protected void executeWithParam(JSONObject json) {
        try {
            // getJSONObject and getString throw when param, type or callback is missing, sending
            // control to the catch below.
            JSONObject param = json.getJSONObject("param");
            String type = param.getString("type");
            String callback = param.getString("callback");
            JSONObject result = new JSONObject();

            Init initApp = (Init) getActivity().getApplication();
            Context appContext = getActivity().getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences("BrazeLocationPref", Context.MODE_PRIVATE);

            // A type not matched by any branch gets no callback.
            if (type.equals("set_allow_flag")) {
                int allowFlag = param.getInt("allow_flag");

                // commit writes synchronously, so the flag is stored before the permission request
                // or location send below.
                prefs.edit()       // prefs에 동의여부 설정 저장
                        .putInt("allow_flag", allowFlag)
                        .commit();

                // braze setUserAttr - 위치정보Braze수집동의 (OK or NG)
                String optFlagStr = allowFlag == 1 ? "OK" : "NG";
                // Flag 1 sends OK and any other value sends NG, e.g. 0 or 2 both give NG.
                initApp.brazeSetCustomUserAttribute(appContext, "\u4f4d\u7f6e\u60c5\u5831Braze\u53ce\u96c6\u540c\u610f", optFlagStr);

                // Permission is requested only for flag 1 when location is unavailable; in every
                // other case sendLocationToBraze is called, including flag 0.
                if (allowFlag == 1 && !initApp.isLocationEnabled()) {
                    // 동의 상태이나 위치정보 사용 불가 => 권한요청(requestPermissions)

                    initApp.osLocationDialogUnixtime = System.currentTimeMillis();

                    String[] permArray = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
                    ActivityCompat.requestPermissions(getActivity(), permArray, locationPermissionReqCode);
                } else {
                    initApp.sendLocationToBraze(); // braze 위치정보전달
                }

                result.put("result", true);
                // Sent right after the permission request, without waiting for the user's answer.
                listener.resultCallback("callback", callback, result);
            } else if (type.equals("get_allow_flag")) {
                // Defaults to 0 when no flag has been stored yet.
                int allowFlag = prefs.getInt("allow_flag", 0);

                result.put("result", true);
                result.put("allow_flag", allowFlag);
                result.put("os_allow_flag", initApp.isLocationEnabled() == true ? 1 : 2); // 1 : on, 2 : off
                listener.resultCallback("callback", callback, result);
            } else if (type.equals("send_location_immediately")) {
                initApp.sendLocationToBraze();

                result.put("result", true);
                listener.resultCallback("callback", callback, result);
            } else if (type.equals("get_last_sent_timeserial")) {
                // Defaults to 0 when no send time has been recorded.
                long timeserial = prefs.getLong("last_sent_timeserial", 0);

                result.put("result", true);
                result.put("last_sent_timeserial", timeserial);
                listener.resultCallback("callback", callback, result);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            JSONObject result = new JSONObject();
            try {
                // Reads callback again; if the callback key itself was what was missing, this
                // throws too, the second exception is only printed and no callback is made.
                String callback = json.getJSONObject("param").getString("callback");
                result.put("result", false);
                result.put("error_message", e.getMessage());
                listener.resultCallback("callback", callback, result);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }
}
