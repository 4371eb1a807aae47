/*
 * Reports whether the app's notifications are enabled, or opens the system notification settings
 * when "type" is "setting". "type" defaults to "check". The "param" object is required, and any
 * failure is reported as ERR001.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.galvetia.bizmob.core.plugin.BMCPlugin
import org.json.JSONException
import json.JsonObject2 as JSONObject

class CheckPushPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    override fun handle(data: JSONObject?) {
        try {
            mActivity = activity!!

            val param = data!!.getJSONObject("param")

            val type = if((param.has("type"))) param.getString("type") else "check"

            if ((param.has("callback"))) {
                setCallback(param.getString("callback"))
            }

            if(type == "setting") {
                val ePluginAction = Intent()
                // Both branches use the same action. From API 26 the package goes in
                // EXTRA_APP_PACKAGE, and below that in the "app_package" and "app_uid" extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // API 26
                {
                    ePluginAction.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    ePluginAction.putExtra(Settings.EXTRA_APP_PACKAGE, mActivity.packageName)
                }
                else {
                    ePluginAction.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    ePluginAction.putExtra("app_package", mActivity.packageName)
                    ePluginAction.putExtra("app_uid", mActivity.applicationInfo?.uid)
                }
                // Opening the settings screen sends no reply.
                mActivity.startActivity(ePluginAction)
            } else {
                // The enabled flag is passed as the first argument of sendResultOrError, with an
                // empty result and no error object.
                sendResultOrError(NotificationManagerCompat.from(mActivity.applicationContext).areNotificationsEnabled(), JSONObject(), null)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            val error = JSONObject()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResultOrError(false, JSONObject(), error)
        } catch (e: Exception) {
            e.printStackTrace()
            val error = JSONObject()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")
            sendResultOrError(false, JSONObject(), error)
        }
    }
}
