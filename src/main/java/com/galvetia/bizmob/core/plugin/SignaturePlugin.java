/*
 * Launches SignatureActivity to capture a signature and relays that activity's JSON answer back to
 * a named callback. executeWithParam reads callback, target path, size and orientation from
 * "param" and passes them as intent extras under request code 23256. onActivityResult matches that
 * code for both OK and canceled results. It parses the returned "message" extra and hands it to
 * the listener on the handler's thread.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.content.Intent;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.view.signature.SignatureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePlugin extends BMCPlugin {

    @Override
    protected void executeWithParam(JSONObject json) {

        Intent intent = new Intent(getActivity(), SignatureActivity.class);

        String callback = "";
        String target_path_type = "";
        String target_path = "";
        String orientation = "";

        // Defaults of 128 by 64 apply when width or height is absent.
        int width = 128;
        int height = 64;

        try {
            JSONObject param = json.getJSONObject("param");
            callback = param.getString("callback");

            if (param.has("target_path")) {
                target_path = param.getString("target_path");
            }
            // target_path_type applies only after a non-empty target_path was given;
            // FileUtil.getAbsolutePath then resolves the path against that type. Otherwise
            // target_path is passed on as read.
            if (param.has("target_path_type") && target_path.length() > 0) {
                target_path_type = param.getString("target_path_type");
                target_path = FileUtil.getAbsolutePath(target_path_type, target_path);
            }

            if (param.has("width")) {
                width = param.getInt("width");
            }
            if (param.has("height")) {
                height = param.getInt("height");
            }
            if (param.has("orientation")) {
                orientation = param.getString("orientation");
            } else {
                // Orientation defaults to "land" only when param was read this far.
                orientation = "land";
            }
        } catch (Exception e) {
            // Any failure is logged and the activity still starts with the values read so far. For
            // example, a missing callback leaves every default, including an empty orientation,
            // because the "land" assignment is never reached.
            Logger.e("", "response::fail::" + e);
        }

        intent.putExtra("callback", callback);
        intent.putExtra("target_path", target_path);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("orientation", orientation);

        startActivityForResultFromPlugin(intent, 23256);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Callback and message are taken from the returned intent, not from this plugin's earlier
        // request, so SignatureActivity must echo the callback back.
        if (requestCode == 23256 && resultCode == Activity.RESULT_OK) {
            handler.post(new Runnable(){

                public void run() {
                    String callback = intent.getStringExtra("callback");
                    String message = intent.getStringExtra("message");
                    JSONObject json = null;
                    try {
                        // If message is not JSON object text, json stays null and the callback
                        // still fires with null data.
                        json = new JSONObject(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.resultCallback("callback",callback,json);
                }
            });
        } else if (requestCode == 23256 && resultCode == Activity.RESULT_CANCELED) {
            handler.post(new Runnable(){

                public void run() {
                    String callback = intent.getStringExtra("callback");
                    String message = intent.getStringExtra("message");
                    JSONObject json = null;
                    try {
                        json = new JSONObject(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.resultCallback("callback",callback,json);
                }
            });
        }
    }

}
