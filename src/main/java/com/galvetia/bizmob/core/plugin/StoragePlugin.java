/*
 * Writes or removes key-value entries in two stores reached through getManager(): the F store
 * through setPreference and removeSetting, and the M store through setMStorage and removeMStorage.
 * The command id picks one of four helpers. Each helper reads param.data as an array, of {key,
 * value} objects for the set commands and of keys for the remove commands, and applies the entries
 * in order. No reply is sent on any path.
 */
package com.galvetia.bizmob.core.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlugin extends BMCPlugin{

    private final String COMMAND_ID = "id";
    private final String PARAM = "param";
    private final String DATA = "data";
    private final String KEY = "key";
    private final String VALUE = "value";

    /**
     * Overwritten by whichever helper runs; it is read only inside that helper call.
     */
    private JSONObject param;

    private void removeFStorage(JSONObject json) throws JSONException {
        if (json.has(PARAM)) {
            param = json.getJSONObject(PARAM);
            JSONArray arrayObj = param.getJSONArray(DATA);
            for (int i = 0; i < arrayObj.length(); i++) {
                // Each element is stringified before removal, so a numeric 5 removes the key "5".
                getManager().removeSetting((arrayObj.get(i)).toString());
            }
        }
    }

    private void removeMStorage(JSONObject json) throws JSONException {
        if (json.has(PARAM)) {
            param = json.getJSONObject(PARAM);
            JSONArray arrayObj = param.getJSONArray(DATA);
            for (int i = 0; i < arrayObj.length(); i++) {
                getManager().removeMStorage((arrayObj.get(i)).toString());
            }
        }
    }

    private void setFStorage(JSONObject json) throws JSONException {
        if (json.has(PARAM)) {
            param = json.getJSONObject(PARAM);
            JSONArray arrayObj = param.getJSONArray(DATA);
            for (int i = 0; i < arrayObj.length(); i++) {
                // Key and value are stringified, so {"key":"count","value":3} stores "3". An entry
                // missing key or value throws and stops the loop, and the earlier entries stay
                // written.
                getManager().setPreference((arrayObj.getJSONObject(i)).get(KEY).toString(), (arrayObj.getJSONObject(i)).get(VALUE).toString());
            }
        }
    }

    private void setMStorage(JSONObject json) throws JSONException {
        if (json.has(PARAM)) {
            param = json.getJSONObject(PARAM);
            JSONArray arrayObj = param.getJSONArray(DATA);
            for (int i = 0; i < arrayObj.length(); i++) {
                getManager().setMStorage((arrayObj.getJSONObject(i)).get(KEY).toString(), (arrayObj.getJSONObject(i)).get(VALUE).toString());
            }
        }
    }

    @Override
    public void executeWithParam(JSONObject json){
        try {
            // Unknown ids and requests without "param" do nothing, and a missing "data" array
            // throws and is only logged.
            String cmd = json.getString(COMMAND_ID);
            if (cmd.equals("SET_FSTORAGE")) {
                setFStorage(json);
            } else if (cmd.equals("SET_MSTORAGE")) {
                setMStorage(json);
            } else if (cmd.equals("REMOVE_FSTORAGE")) {
                removeFStorage(json);
            } else if (cmd.equals("REMOVE_MSTORAGE")) {
                removeMStorage(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
