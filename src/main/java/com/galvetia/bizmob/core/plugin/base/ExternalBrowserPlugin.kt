/*
 * Opens the URL given in the request's param in another app through an ACTION_VIEW intent, so the
 * system picks the handler.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2

class ExternalBrowserPlugin  : BMCPlugin() {
    private lateinit var mActivity : Activity
    private val PARAM = "param"
    private val URL = "url"


    override fun handle(json: JsonObject2?) {
        try {
            // Needs a non-null activity. Every failure, including a missing url or no app for the
            // link, is only printed, and nothing is reported back to the page.
            mActivity = activity!!
            val param = json!!.getObject(PARAM)
            val osBrowser = param.getString(URL)
            val intent = Intent(Intent.ACTION_VIEW);
            intent.data = Uri.parse(osBrowser)
            mActivity.startActivity(intent);
        } catch (e : JsonException) {
            e.printStackTrace()
        } catch (ae : ActivityNotFoundException) {
            ae.printStackTrace()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }
}
