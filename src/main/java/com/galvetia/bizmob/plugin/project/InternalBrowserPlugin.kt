/*
 * Opens and closes an in-app browser screen in answer to a plugin request. handle reads the
 * request's param object, keeps its callback name and dispatches on the id field to openBrowser or
 * closeBrowser; any other id does nothing. openBrowser turns param keys into a Bundle of fragment
 * arguments, with defaults for missing keys, and pushes a new CustomInternalBrowserFragment.
 * closeBrowser pops the top fragment only when it is such a browser, passing param along with it.
 * Both paths need the activity to be a BMCFragmentActivity.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.view.internal.CustomInternalBrowserFragment
import json.JsonException
import json.JsonObject2

class InternalBrowserPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    private val resultData = JsonObject2()
    private var param: JsonObject2? = null
    /**
     * Not reset between calls, so a request without callback keeps the earlier name, which
     * openBrowser copies into the bundle.
     */
    private var callbackParam = ""
    private var id = ""
    /**
     * Reused by each openBrowser call; every key is put again each time, so all of an earlier
     * request's values are replaced.
     */
    private val mBundle = Bundle()

    override fun handle(data: JsonObject2?) {
        try {
            mActivity = getActivity()!!
            if ( data!!.has("param") ) {
                param = data.getJsonObject("param")

                if ( param!!.has( "callback")) {
                    callbackParam = param!!.getString( "callback")
                }

                id = data.getString( "id")
                if ( id == "OPEN_INTERNAL_BROWSER") {
                    openBrowser(param)
                } else if (id == "CLOSE_INTERNAL_BROWSER"){
                    closeBrowser(param)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Internal Browser close.
     * @param data plugin parameter
     */
    private fun closeBrowser(data : JsonObject2? ) {
        // The last entry of BMCInit.fragmentList is treated as the visible fragment, so the list
        // must not be empty; if that entry is not the browser, nothing happens.
        val tmpObj: Any? = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
        if (tmpObj is CustomInternalBrowserFragment) {
            if (data!!.has("message")) {
                val msgObj: Any? = data.get("message")
                // A string message is parsed as JSON text and stored as the object, e.g. the
                // string {"a":1} becomes an object with a = 1; an object is put back unchanged and
                // other types stay as they were.
                if (msgObj is String) {
                    data.put("message", JsonObject2(data.getString("message")))
                } else if (msgObj is JsonObject2) {
                    data.put("message", data.getJsonObject("message"))
                }
            }
            (mActivity as BMCFragmentActivity).popFragment(data)
        }
    }

    /**
     * Internal browser open.
     * @param data plugin parameter
     */
    private fun openBrowser(data : JsonObject2?) {
        val useCloseUrlList = ArrayList<String>()

        // Missing keys take defaults: a request with only target_page gets method get, effect
        // none, orientation portrait, hardware acceleration on, no animation and no title bar.
        val targetPage = if(data!!.has("target_page")) data.getString("target_page") else ""
        val method = if(data.has("method")) data.getString("method") else "get"
        val targetPageParam = if(data.has("target_page_param")) data.getJsonObject("target_page_param") else null
        val hardwareAccelerator = if(data.has("hardware_accelator")) data.getBoolean("hardware_accelator") else true
        val animation = if(data.has("animation")) data.getBoolean("animation") else false
        val effect = if(data.has("effect")) data.getString("effect") else "none"
        val orientation = if(data.has("orientation")) data.getString("orientation") else "portrait"
        val useTitle = if(data.has("use_title")) data.getBoolean("use_title") else false
        val title = if(data.has("title")) data.getString("title") else ""
        val titleColor = if(data.has("title_txt_color")) data.getString("title_txt_color") else ""
        val titleBgColor = if(data.has("title_bg_color")) data.getString("title_bg_color") else ""
        val leftBtnImage = if(data.has("left_btn_image")) data.getString("left_btn_image") else ""
        val rightBtnImage = if(data.has("right_btn_image")) data.getString("right_btn_image") else ""
        val closeCallback = if(data.has("close_callback")) data.getString("close_callback") else ""
        val usesBackButton = if(data.has("use_backbutton")) data.getBoolean("use_backbutton") else false
        val useHistoryBack = if(data.has("use_history_back")) data.getBoolean("use_history_back") else false

        // Without this key the bundle still gets an empty list.
        if (data.has("use_close_url")) {
            val tmpUseCloseUrlArray = data.getJsonArray("use_close_url")

            val jsonLength = tmpUseCloseUrlArray.length()
            for (i in 0 until jsonLength) {
                useCloseUrlList.add(tmpUseCloseUrlArray.getString(i))
            }
        }

        mBundle.putString("orientation", orientation)
        mBundle.putString("callback", callbackParam)
        mBundle.putString("targetPage", targetPage)
        // With no target_page_param the value is null, and toString stores the text null.
        mBundle.putString("targetPageParam", targetPageParam.toString())
        mBundle.putBoolean("hardwareAccelator", hardwareAccelerator)
        mBundle.putBoolean("animation", animation)
        mBundle.putString("effect", effect)
        mBundle.putString("method", method)
        mBundle.putBoolean("useTitle", useTitle)
        mBundle.putString("title", title)
        mBundle.putString("titleColor", titleColor)
        mBundle.putString("titleBgColor", titleBgColor)
        mBundle.putString("leftBtnImage", leftBtnImage)
        mBundle.putString("rightBtnImage", rightBtnImage)
        mBundle.putString("closeCallback", closeCallback)
        mBundle.putBoolean("useBackButton", usesBackButton)
        mBundle.putBoolean("useHistoryBack", useHistoryBack)
        mBundle.putStringArrayList("useCloseUrl", useCloseUrlList)

        try {
            // Built by reflection, so the fragment needs a public no-argument constructor; the
            // catches below handle failures of that call.
            val listener = CustomInternalBrowserFragment::class.java.newInstance()

            listener.arguments = mBundle

            (mActivity as BMCFragmentActivity).pushFragment(listener, data)
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
