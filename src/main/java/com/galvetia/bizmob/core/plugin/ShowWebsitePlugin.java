/*
 * Opens param.url with an ACTION_VIEW intent, so the system picks whatever app handles that URI.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowWebsitePlugin extends BMCPlugin {

    private final String PARAM = "param";
    private final String URL = "url";

    @Override
    protected void executeWithParam(JSONObject json) {

        try {
            JSONObject param = json.getJSONObject(PARAM);
            String location = param.getString(URL);
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The url is parsed exactly as given. A scheme that no app handles raises
            // ActivityNotFoundException, which is only logged, and no reply is sent.
            intent.setData(Uri.parse(location));
            getActivity().startActivity(intent);  

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
