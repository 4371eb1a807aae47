/*
 * Builds request messages as JSON with a "header" object and a "body" object, and turns
 * SharedPreferences contents into a flat JSONObject. The request helpers take an optional existing
 * message, create it or its sub-object when missing, write into it in place and return it, so
 * calls can be chained by passing each result to the next. Preferences are copied either directly
 * or after AES-256 decryption of each value, chosen by a storage flag.
 */
package com.galvetia.bizmob.core.util;

import android.content.SharedPreferences;

import com.galvetia.bizmob.core.manager.BMCManager;
import config.AppConfig;
import com.galvetia.bizmob.core.util.log.Logger;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private final static String TAG = "JsonUtil";

    /**
     * When relay is null a new object is returned, so callers must use the return value. An
     * existing header is reused and keeps any extra keys, while the eight fixed fields are
     * overwritten with a success state: result true, empty error and info texts, is_cryption
     * false.
     */
    public static JSONObject addRequestHeader(JSONObject relay, String trcode, String sessionId)
            throws JSONException {
        if (relay == null) {
            relay = new JSONObject();
        }

        try {
            JSONObject header;
            if (relay.has("header")) {
                header = relay.getJSONObject("header");
            } else {
                header = new JSONObject();
                relay.put("header", header);
            }

            header.put("login_session_id", sessionId);
            header.put("trcode", trcode);
            header.put("message_version", "1.0.1");
            header.put("result", true);
            header.put("error_code", "");
            header.put("error_text", "");
            header.put("info_text", "");
            header.put("is_cryption", false);

            return relay;
        } catch (JSONException e) {
            // Reached when "header" exists but is not a JSON object; the trace is printed and the
            // same exception rethrown.
            e.printStackTrace();
            throw e;
        }

    }

    public static JSONObject addRequestBody(JSONObject relay, String key, String value)
            throws JSONException {
        if (relay == null) {
            relay = new JSONObject();
        }

        try {
            JSONObject body;
            if (relay.has("body")) {
                body = relay.getJSONObject("body");
            } else {
                body = new JSONObject();
                relay.put("body", body);
            }

            // A null value becomes "" so the key still appears in the body; with org.json, putting
            // null would remove the key.
            if (value == null) {
                value = "";
            }

            body.put(key, value);

            return relay;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

    }

    public static JSONObject addRequestBody(JSONObject relay, String key, boolean value)
            throws JSONException {
        if (relay == null) {
            relay = new JSONObject();
        }

        try {
            JSONObject body;
            if (relay.has("body")) {
                body = relay.getJSONObject("body");
            } else {
                body = new JSONObject();
                relay.put("body", body);
            }

            body.put(key, value);

            return relay;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Unlike getMapToJson, the number is stored as a JSON number, not as a string.
     */
    public static JSONObject addRequestBody(JSONObject relay, String key, int value)
            throws JSONException {
        if (relay == null) {
            relay = new JSONObject();
        }

        try {
            JSONObject body;
            if (relay.has("body")) {
                body = relay.getJSONObject("body");
            } else {
                body = new JSONObject();
                relay.put("body", body);
            }

            body.put(key, value);

            return relay;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each value is decrypted with a key made of the app key written twice, e.g. "ab" gives
     * "abab". If reading the key or decrypting throws, the undecrypted string is stored, so one
     * bad entry does not stop the loop. A null map or null value throws NullPointerException.
     */
    public static JSONObject getDecMapToJson(Map<String, ?> map) throws JSONException {
        String value = null;
        String fileKey = null;
        JSONObject jsonObj = new JSONObject();
        Set<? extends Map.Entry<String, ?>> entrySet = map.entrySet();

        for (Map.Entry<String, ?> e : entrySet) {

            value = e.getValue().toString();

            try {
                fileKey = BMCManager.getInstance().getSetting().getAppKey()
                        + BMCManager.getInstance().getSetting().getAppKey();
                value = AppConfig.decAES256(fileKey, value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            jsonObj.put(e.getKey().toString(), value);

            if (Logger.LogLevel < 3)
                Logger.i(TAG, e.getKey() + " : " + e.getValue());
        }

        return jsonObj;
    }

    /**
     * Hasmap을 JSONObject로 변경한다.
     */
    public static JSONObject getMapToJson(Map<String, ?> map) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        Set<? extends Map.Entry<String, ?>> entrySet = map.entrySet();

        for (Map.Entry<String, ?> e : entrySet) {
            // Each value is stored as its toString(), so an Integer 5 or Boolean true read from
            // preferences becomes the string "5" or "true".
            jsonObj.put(e.getKey().toString(), e.getValue().toString());
            if (Logger.LogLevel < 3)
                Logger.i(TAG, e.getKey() + " : " + e.getValue());
        }

        return jsonObj;
    }

    public static JSONObject getPreferencesToJson(SharedPreferences pref) throws JSONException {
        // Both paths read the full map from pref.getAll(); the flag decides whether its values are
        // expected to be encrypted.
        if (AppConfig.useEncryptedFStorage)
            return getDecMapToJson(pref.getAll());
        else
            return getMapToJson(pref.getAll());
    }

}
