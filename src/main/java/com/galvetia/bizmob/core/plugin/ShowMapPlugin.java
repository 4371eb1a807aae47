/*
 * Opens a map app searching for the text in param.location through a geo: URI.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMapPlugin extends BMCPlugin {

    private final String PARAM = "param";
    private final String LOCATION = "location";

    @Override
    protected void executeWithParam(JSONObject json) {

        try {
            JSONObject param = json.getJSONObject(PARAM);
            String location = param.getString(LOCATION);
            // Coordinates 0,0 with a q query ask for a search on the text; Uri.encode escapes it,
            // so "City Hall" becomes City%20Hall.
            Uri geoLocation = Uri.parse("geo:" + "0,0" + "?q=" + Uri.encode(location));
            Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
            getActivity().startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
