/*
 * Hosts a BmcWebView page inside a fragment and keeps the shared BMCManager pointed at this
 * fragment and its web view. It re-registers the fragment on activity results, permission results,
 * becoming visible again and orientation changes, and clears the activity-level web view each
 * time. startActivityForPlugin stores the calling plugin as the running task, and the result
 * callbacks hand their data to that plugin. Status-bar and orientation settings are kept here for
 * the hosting activity to read. Subclasses provide initialization, URL handling, event dispatch
 * and messaging.
 */
package app.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.view.webview.BmcWebView
import log.AppLog

abstract class BaseWebFragment : Fragment() {


    @JvmField
    var backAction = true

    @JvmField
    var pageName = ""
        
    private lateinit var mActivity: Activity
    
    open fun getRunningTask(): BMCPlugin? = runningTask
    
    @JvmField
    var fWebView: BmcWebView? = null
    
    private var runningTask: BMCPlugin? = null

    var isBMCWebFragment = false
    var pageCount = 0
        private set
    var frameCount = 0
    private var progress : Int? = null
    private var manager: BMCManager? = null
    private var progressTitleText : String? = null
    private var progressMessageText : String? = null
    @JvmField
    var callbackName = ""
    @JvmField
    var callbackMessage = ""
    @JvmField
    var orientation: String? = "none"

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // mActivity is lateinit, so applyOrientation and finishActivity throw
        // UninitializedPropertyAccessException if called before this point; initialize runs only
        // after mActivity is set.
        mActivity = requireActivity()
        initialize()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The manager is re-pointed at this fragment before the plugin sees the result, so any
        // script the plugin sends back reaches this fragment's web view.
        manager = BMCManager
        manager!!.setAWebView(null)
        manager!!.setFragment(this)
        manager!!.setFWebView(fWebView)
        
        
        if (getRunningTask() != null) {
            getRunningTask()!!.onActivityResult(requestCode, resultCode, data)
            // Clearing the task means a later result does not reach a plugin that has already been
            // answered.
            setRunningTask(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        System.gc()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the transition to visible re-registers the fragment and raises the page's onResume
        // event; hiding does nothing here.
        if (!hidden) {
            AppLog.debug("BMCFragment"," onHiddenChanged, hidden = "+hidden)
            manager = BMCManager
            manager!!.setAWebView(null)
            manager!!.setFragment(this)
            manager!!.setFWebView(fWebView)
            val fWebView = this.fWebView
            if (fWebView != null) {
                BMCUtil.evaluateScript(
                        fWebView,
                        "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
                AppLog.debug("BMCFragment",
                        "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        manager = BMCManager
        manager!!.setAWebView(null)
        manager!!.setFragment(this)
        manager!!.setFWebView(fWebView)

        
        // Unlike onActivityResult, this leaves the running task in place after forwarding the
        // permission result.
        if (getRunningTask() != null)
            getRunningTask()!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    abstract fun dispatchTouchEvent(window: Window.Callback, event: MotionEvent): Boolean
    fun handleKeyEvent(event: KeyEvent?) {}

    // Only http(s) and file URLs are loaded into the fragment's web view
    fun loadUrl(view: WebView?, url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("file://")) {
                fWebView!!.loadUrl(url)
            }
        } else {
            fWebView!!.loadUrl(url)
        }
    }

    fun setCallback(callback: String, result: String) {
        callbackName = callback
        callbackMessage = result
    }

    open fun setProgress(progress: Int?) {
        this.progress = progress
    }

    open fun setProgressMessage(progressMessageText: String?) {
        this.progressMessageText = progressMessageText
    }

    open fun setRunningTask(runningTask: BMCPlugin?) {
        this.runningTask = runningTask
    }

    open fun applyOrientation() {
        // Prefix checks come first. "landscape" gives LANDSCAPE and "portraitUpsideDown" gives
        // PORTRAIT. "sensorLandscape" matches neither prefix, so it falls through to its
        // exact-match branch. The default "none" gives UNSPECIFIED.
        if (orientation!!.startsWith("land")) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (orientation!!.startsWith("portrait")) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (orientation == "sensorLandscape") {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else if (orientation == "sensorPortrait") {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // The manager is re-registered after every orientation request, whichever branch was
        // taken.
        manager = BMCManager
        manager!!.setAWebView(null)
        manager!!.setFragment(this)
        manager!!.setFWebView(fWebView)
    }

    open fun startActivityForPlugin(plugin: BMCPlugin?, intent: Intent?, requestCode: Int) {
        // The plugin is recorded before the activity starts, so onActivityResult can route the
        // result back to it.
        setRunningTask(plugin)
        super.startActivityForResult(intent!!, requestCode)
    }
    fun finishActivity() {
        mActivity.finish()
    }
    // The page's status bar (STATUS_BAR sets it; the activity applies it): the app's settings
    // until a page sets its own.
    private var statusBarMode = config.AppUrls.STATUS_BAR_MODE
    /**
     * An empty color means no page has set a background color yet.
     */
    private var statusBarBgColor = ""
    private var statusBarLightMode = config.AppUrls.STATUS_BAR_LIGHT_MODE
    fun setStatusBarMode(mode: String) { statusBarMode = mode }
    fun getStatusBarMode(): String = statusBarMode
    fun setStatusBarBgColor(color: String) { statusBarBgColor = color }
    fun getStatusBarBgColor(): String = statusBarBgColor
    fun setStatusBarLightMode(light: Boolean) { statusBarLightMode = light }
    fun getStatusBarLightMode(): Boolean = statusBarLightMode

    abstract fun initialize()

    abstract fun handleUrlLoading(view: WebView?, url: String?)

    abstract fun dispatchEvent(url: String?, eventV: String, messageV: String?)

    abstract fun sendMessage(url: String, messageV: String)
}
