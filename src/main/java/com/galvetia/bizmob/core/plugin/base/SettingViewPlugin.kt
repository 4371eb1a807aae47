package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.app.Activity
import android.content.Intent
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity

@Suppress("UNUSED")
class SettingViewPlugin : BMCPlugin() {

    override fun handle(json: JsonObject2?) {
        try {
            val activity: Activity = getActivity()!!

            val isDev: Boolean = json!!.getBoolean("isDev")

            val intent = Intent(activity, NetworkSettingActivity::class.java)
            intent.putExtra("isDev", isDev)

            // The result returns under request code NETWORK_SETTING. isDev is required; any failure,
            // including its absence, is only logged.
            startActivityForResult(intent, ActivityRequestCode.NETWORK_SETTING)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
