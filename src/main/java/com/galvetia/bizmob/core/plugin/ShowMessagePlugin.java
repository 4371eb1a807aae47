/*
 * Shows param.message as an Android toast. The toast is long only when param.duration is exactly
 * "long", and short otherwise, including when the key is absent.
 */
package com.galvetia.bizmob.core.plugin;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMessagePlugin extends BMCPlugin {

    private final String PARAM = "param";
    
    @Override
    protected void executeWithParam(JSONObject json) {
        try {
            // A missing "param" throws, and the exception is only logged with no toast shown; a
            // missing message shows an empty toast.
            JSONObject param = json.getJSONObject(PARAM);
            String message = "";
            if (param.has("message")) {
                message = param.getString("message");
            }
            String duration = "";
            if (param.has("duration")) {
                duration = param.getString("duration");
            }
            int nDuration;
            if (duration.equals("long")) {
                nDuration = Toast.LENGTH_LONG;
            } else {
                nDuration = Toast.LENGTH_SHORT;
            }
            final String strMessage = message;
            final int duration2 = nDuration;

            // The toast is shown from the handler's thread. The values were copied to final locals
            // so that this anonymous Runnable can capture them.
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(),strMessage, duration2).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
