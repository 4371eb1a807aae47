/*
 * Shows or dismisses a popup web page in the current BaseWebFragment2, chosen by the request id.
 * Showing resolves the popup size in pixels, given either directly or as a screen percentage
 * through calculateSize. It then collects display options into a message object and hands
 * everything to the fragment's openPopup. Dismissing clears a busy, visible web view and reopens
 * the page with the request's callback and message. Both paths first store the request's param
 * object in the shared params field and log any exception instead of propagating it.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.web.BaseWebFragment2 as BMCWebFragment
import app.web.BaseWebFragment2 as BaseFragment

@Suppress("UNUSED")
class PopupViewPlugin : BMCPlugin() {

    /**
     * Set at the start of each show or dismiss call to the param object of the request being
     * handled.
     */
    private lateinit var params: JsonObject2

    private fun dismissPopup(json: JsonObject2) {
        try {
            params = json.getJsonObject("param")

            var message: JsonObject2? = null
            var callback = ""
            if (params.has("message")) {
                message = params.getJsonObject("message")
            }
            if (params.has("callback")) {
                callback = params.getString("callback")
            }

            // With no fragment, nothing happens. Otherwise the fragment is cast to BaseFragment,
            // and a failed cast is caught and logged.
            when (fragment) {
                null -> {

                }
                else -> {
                    val baseFragment = fragment as BaseFragment
                    if (baseFragment.isBusy) {
                        if (baseFragment.webView != null) {
                            if (baseFragment.webView?.isShown!!) {
                                baseFragment.clearWebView()
                            }
                        }
                    }
                    val webFragment = baseFragment as BMCWebFragment
                    // A request without a message key reaches the catch at this point, so
                    // dismissing needs a message object.
                    webFragment.openPage(callback, message!!)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Converts a percentage into pixels of the screen. In portrait, width is the full pixel width
     * and height is the pixel height less 25dp rounded up. For example, at density 2.0 the
     * deduction is 50 px, so on a 1080x1920 portrait screen a 50 percent height gives (1920 - 50)
     * * 50 / 100 = 935. Any sizeType other than width or height returns 0.
     */
    private fun calculateSize(sizeType: String, sizePercent: Int): Int {
        val configuration: Configuration?
        val windowManager: WindowManager?
        val metrics: DisplayMetrics?

        var responseSize = 0

        val activity = activity!!
        configuration = activity.resources.configuration
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        metrics  = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // 25dp is taken off the vertical screen dimension
        val constant: Int = Math.ceil((25.0 * activity.resources.displayMetrics.density) ).toInt()

        var screenWidth = 0
        var screenHeight = 0

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = metrics?.widthPixels!!
            screenHeight = metrics?.heightPixels!! - constant
        } else {
            screenWidth = metrics?.heightPixels!! - constant
            screenHeight = metrics?.widthPixels!!
        }

        if (sizeType == "width") {
            // Integer arithmetic truncates, so 1080 * 33 / 100 gives 356.
            responseSize = screenWidth * sizePercent / 100
        } else if (sizeType == "height") {
            responseSize = screenHeight * sizePercent / 100
        }

        return responseSize
    }

    private fun showPopup(json: JsonObject2) {

        try {
            params = json.getJsonObject("param")

            var percent: Int
            var isFillParent = false
            var isFillParentHeight = false
            var width = 0
            var height = 0

            // target html page
            val targetPage = params.getString("target_page")

            // popup width
            if (params.has("width")) {
                width = params.getInt("width")
            }

            // A missing or non-positive width falls back to width_percent, which is then required
            // and parsed from a string. A percentage of exactly 100 also marks the popup as
            // filling its parent in that direction.
            if (width <= 0) {
                percent = params.getString("width_percent").toInt()
                isFillParent = percent == 100
                width = calculateSize("width", percent)
            }

            // popup height
            if (params.has("height")) {
                height = params.getInt("height")
            }

            // Height follows the same rule, using height_percent.
            if (height <= 0) {
                percent = params.getString("height_percent").toInt()
                isFillParentHeight = percent == 100
                height = calculateSize("height", percent)
            }

            // message object
            var message: JsonObject2? = null

            if (params.has("message")) {
                message = params.getJsonObject("message")
            }

            // These options are written into message, which is created when the request has none.
            if (params.has("base_size_orientation")) {
                val base_size = params.getString("base_size_orientation")
                if (message == null) message = JsonObject2()
                message!!.putString("base_size_orientation", base_size)
            }

            if (params.has("hardware_accelator")) {
                val hwAccelator = params.getBoolean("hardware_accelator")
                if (message == null) message = JsonObject2()
                message!!.putBoolean("hardware_accelator", hwAccelator)
            }

            // The popup opens only when a fragment exists, is not loading and has no web view yet;
            // in every other case the request is dropped without notice.
            if (fragment != null) {
                val webFragment = fragment as BMCWebFragment
                if (!webFragment.isLoading) {
                    if (webFragment.webView == null) {
                        webFragment.openPopup(targetPage, width, height, message!!, isFillParent, isFillParentHeight)
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun handle(json: JsonObject2?) {
        try {
            activity!!

            // id selects the action, and any other id is ignored.
            if (json!!.getString("id") == "SHOW_POPUP_VIEW") {
                this.showPopup(json)
            } else if (json.getString("id") == "DISMISS_POPUP_VIEW") {
                this.dismissPopup(json)
            }

        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }
}
