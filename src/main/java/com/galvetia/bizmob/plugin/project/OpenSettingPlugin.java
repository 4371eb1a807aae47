/*
 * Opens the device's main settings screen with request code 0, sending no answer; a missing
 * "param" is only logged.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Intent;
import android.provider.Settings;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

/**
 * 설정 화면 열기 플러그인
 */

public class OpenSettingPlugin extends BMCPlugin {
    private static final String TAG = OpenSettingPlugin.class.toString();
    private JSONObject param = null;
    private String callback = "";

    @Override
    protected void executeWithParam(JSONObject data) {
        try {
            param = data.getJSONObject("param");

            if (param.has("callback")) {
                callback = param.getString("callback");
            }

            // ACTION_SETTINGS opens the main system settings screen rather than this app's
            // details.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResultFromPlugin(intent, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
