/*
 * Loads a JSON config file, copies its title bar and status bar settings into CustomAppConfig's
 * statics, then gives the navigation bar the resulting status bar values. Any exception is printed
 * and ends the load, and fields already written keep their new values.
 */
package com.galvetia.bizmob.util;

import android.content.Context;

import config.AppConfig;

import org.json.JSONObject;

public class CustomAppConfigReader {


    public static boolean LoadCustomAppConfig(Context context, String configFileName) {
        boolean result = false;

        JSONObject jo;
        try {
            jo = AppConfig.getFileToJson(context,configFileName);
            if(jo.has("TITLEBAR")){
                JSONObject jo2 = jo.getJSONObject("TITLEBAR");
                if(jo2.has("BACKGROUNDCOLOR")){
                    CustomAppConfig.DEFAULT_TITLEBAR_COLOR = jo2.getString("BACKGROUNDCOLOR");
                }
            }
            if(jo.has("STATUSBAR")){
                JSONObject jo2 = jo.getJSONObject("STATUSBAR");
                String background = "";

                if(jo2.has("BACKGROUND")){
                    background = jo2.getString("BACKGROUND");
                }
                if(jo2.has("LIGHT_MODE")){
                    CustomAppConfig.DEFAULT_STATUS_BAR_LIGHT_MODE = jo2.getBoolean("LIGHT_MODE");
                }

                // An absent or empty BACKGROUND keeps the current status bar colour.
                if(!background.equals("")){
                    CustomAppConfig.DEFAULT_STATUS_BAR_COLOR = background;
                }
            }

            // Runs even without a STATUSBAR key, so the navigation bar then copies the default
            // status bar values.
            CustomAppConfig.DEFAULT_NAVIGATION_BAR_COLOR = CustomAppConfig.DEFAULT_STATUS_BAR_COLOR;
            CustomAppConfig.DEFAULT_NAVIGATION_BAR_LIGHT_MODE = CustomAppConfig.DEFAULT_STATUS_BAR_LIGHT_MODE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
