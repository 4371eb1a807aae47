/*
 * Hosts an in-app WebView browser as a fragment. onCreateView inflates the layout, then
 * onActivityCreated reads the fragment arguments to set up the title bar, cookies, WebView
 * settings and the two clients, and loads the target page by GET or by form-encoded POST.
 * InternalWebViewClient hands intent: links to other apps. After each regular page load it asks
 * BMCManager for device info and pushes that info, the stored preferences and the startup events
 * into the page. CustomChromeClient handles JavaScript dialogs, fullscreen video, popup closing,
 * storage quota and geolocation prompts. Back presses and the title buttons end in closeBrowser,
 * while onResume and onHiddenChanged register this fragment and its WebView with BMCManager again.
 */
package com.galvetia.bizmob.view.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.web.BaseWebFragment

import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PreferenceJson
import com.galvetia.bizmob.core.view.webview.BmcWebView

import log.AppLog

import json.JsonException
import json.JsonObject2

import jp.co.burgerkingjapan.R

import config.AppConfig

import resource.AssetDrawables
import resource.ResourceUtil

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.net.URLEncoder

/**
 * fWebView, backAction, orientation, frameCount and pageCount are not declared here; they are
 * inherited from BaseWebFragment and filled in by this class's lifecycle methods.
 */
class CustomInternalBrowserFragment : BaseWebFragment() {

    private val TAG: String = "CustomInternalBrowserFragment"

    /**
     * Pending file-chooser callback; onActivityResult hands it the picked Uri, or null, and then
     * clears it so the value is delivered at most once.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null

    private var wrapper: View? = null
    private var mainView: LinearLayout? = null

    private var manager: BMCManager? = null

    /**
     * Callback name sent in the CLOSE_INTERNAL_BROWSER parameters; it comes from the
     * "closeCallback" argument and stays empty when that argument is absent.
     */
    private var closeCallback = ""
    /**
     * When true, which is the default, session cookies are removed before the first page is
     * loaded.
     */
    private var removeCookie = true

    /**
     * Lets the back key step back through the WebView history instead of closing, but only when
     * backAction is false.
     */
    private var useHistoryBack = false

    private var useCloseBtn = false
    private var isFirst = false
    /**
     * Number of open popup WebViews in childList; the entry at index popupCount - 1 is the
     * topmost, and handleBackPress and onCloseWindow keep the count and the list in step.
     */
    private var popupCount = 0
    private var childList: ArrayList<WebView>? = null
    private var customInternalBrowserWebChromeClient: CustomChromeClient? = null

    private var tvTitle: TextView? = null
    private var leftBtn: ImageView? = null
    private var rightBtn: ImageView? = null
    private var llTitleRight: LinearLayout? = null

    /**
     * Filled from the "useCloseUrl" argument only when "useTitle" is true; otherwise it stays
     * null.
     */
    private var useCloseUrl: ArrayList<String>? = null

    companion object {
        private const val FILECHOOSER_RESULTCODE = 1
        /**
         * Shared by all instances; the next onPageFinished clears the history once and resets the
         * flag, so each setting clears the history only once.
         */
        var useHistoryClear = false
    }


    /**
     * Back handling runs in a fixed order: the topmost popup first (back in its history, or close
     * it), then the page's own onBackButton handler when backAction is set, then the main WebView
     * history when useHistoryBack allows it, and otherwise closing the browser. For example, with
     * popupCount 2 only childList[1] is checked.
     */
    fun handleBackPress() {
        if (popupCount > 0) {
            if (childList!![popupCount - 1].canGoBack()) {
                childList!![popupCount - 1].goBack()
            } else {
                customInternalBrowserWebChromeClient!!.onCloseWindow(childList!![popupCount - 1])
            }
        } else {
            if (backAction) {
                // The script runs on the UI thread, because WebView calls must happen there; from
                // then on the page's handler decides whether anything closes.
                requireActivity().runOnUiThread {
                    val url = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"
                    AppLog.debug(TAG, url)
                    BMCUtil.evaluateScript(fWebView, url)
                }
            } else if (fWebView!!.canGoBack() && useHistoryBack) {
                fWebView!!.goBack()
            } else {
                closeBrowser()
            }
        }
    }

    /**
     * Builds {"id":"CLOSE_INTERNAL_BROWSER","param":{"callback":closeCallback,"message":{}}} and
     * passes it to BMCManager.execNativeCall. The result is thrown away through NoOpCallback. If
     * building the JSON fails, the trace is printed and the browser stays open.
     */
    private fun closeBrowser() {
        try {
            val cmd = JsonObject2()
            val param = JsonObject2()

            param.put("callback", closeCallback)
            param.put("message", JsonObject2())

            cmd.put("id", "CLOSE_INTERNAL_BROWSER")
            cmd.put("param", param)

            manager!!.execNativeCall("CLOSE_INTERNAL_BROWSER", cmd, NoOpCallback())
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Ignores every result, because closing needs no reply from the native side.
     */
    private class NoOpCallback : PluginCallback {
        override fun onResult(method: String?, callbackId: String?, data: JsonObject2?) {
        }
    }

    /**
     * Styles the title bar from the same arguments bundle. Colors are hex strings with an optional
     * '#', for example "112233" becomes "#112233" before Color.parseColor. A value that parseColor
     * cannot read throws out of this method. A null bundle returns at once and leaves the bar as
     * the layout defines it.
     */
    fun setupTitleBar(bundle: Bundle?) {
        if (bundle == null) {
            return
        }
        val title = bundle.getString("title")
        var titleColor = bundle.getString("titleColor", "ffffff")
        var titleBgColor = bundle.getString("titleBgColor", "161718")
        var leftBtnImagePath = bundle.getString("leftBtnImage", "")
        var rightBtnImagePath = bundle.getString("rightBtnImage", "")
        val titleBar = wrapper!!.findViewById<LinearLayout>(R.id.titlebar)!!

        if (titleBar.getVisibility() == View.GONE) {
            titleBar.setVisibility(View.VISIBLE)
        }
        // The Bundle default only covers a missing or null key, so an explicitly empty string is
        // turned back into the default here.
        if (titleColor == null || titleColor.isEmpty()) {
            titleColor = "ffffff"
        }
        if (titleBgColor == null || titleBgColor.isEmpty()) {
            titleBgColor = "161718"
        }
        if (!titleBgColor.startsWith("#")) {
            titleBgColor = "#$titleBgColor"
        }
        titleBar.setBackgroundColor(Color.parseColor(titleBgColor))

        // The centre title area is shown and colored only when a title is given; the text color
        // gets the same '#' prefixing as the background.
        if (!TextUtils.isEmpty(title)) {
            val ll_title_center = wrapper!!.findViewById<LinearLayout>(R.id.ll_title_center)!!
            if (ll_title_center.getVisibility() == View.INVISIBLE) {
                ll_title_center.setVisibility(View.VISIBLE)
            }
            tvTitle = wrapper!!.findViewById<TextView>(R.id.tv_title)
            tvTitle!!.text = title
            if (!titleColor.startsWith("#")) {
                titleColor = "#$titleColor"
            }
            tvTitle!!.setTextColor(Color.parseColor(titleColor))
        }

        manager!!.manager!!.versionCode!!.toInt()

        // The left button is set up only when an image path is given. One leading '/' is stripped
        // before the asset lookup, so "/img/back.png" is looked up as "img/back.png". Any
        // exception during the lookup falls back to the drawable resource named "btn_close".
        if (!TextUtils.isEmpty(leftBtnImagePath)) {
            val ll_title_left = wrapper!!.findViewById<LinearLayout>(R.id.ll_title_left)!!
            if (ll_title_left.getVisibility() == View.INVISIBLE) {
                ll_title_left.setVisibility(View.VISIBLE)
            }
            leftBtn = wrapper!!.findViewById<ImageView>(R.id.btn_title_left)

            try {
                // Path를 / 로 시작 X / 처리
                if (leftBtnImagePath!!.startsWith("/")) {
                    leftBtnImagePath = leftBtnImagePath.substring(1)
                }

                leftBtn!!.setBackground(AssetDrawables.getDrawable(leftBtnImagePath, requireActivity()))
            } catch (e: Exception) {
                e.printStackTrace()

                leftBtn!!.setBackground(resources.getDrawable(ResourceUtil.getDrawableId(requireActivity(), "btn_close"), null))
            }
            leftBtn!!.setOnClickListener(View.OnClickListener {
                closeBrowser()
            })
        }

        // The right button is always shown and set up, even when rightBtnImage is empty; the empty
        // path still goes to the asset lookup, and any exception there switches to "btn_close".
        // Both buttons call closeBrowser directly, skipping the popups and the history that
        // handleBackPress would visit.
        useCloseBtn = true
        llTitleRight = wrapper!!.findViewById<LinearLayout>(R.id.ll_title_right)
        if (llTitleRight!!.getVisibility() == View.INVISIBLE) {
            llTitleRight!!.setVisibility(View.VISIBLE)
        }
        rightBtn = wrapper!!.findViewById<ImageView>(R.id.btn_title_right)

        try {
            // Path를 / 로 시작 X / 처리
            if (rightBtnImagePath!!.startsWith("/")) {
                rightBtnImagePath = rightBtnImagePath.substring(1)
            }

            rightBtn!!.setBackgroundDrawable(AssetDrawables.getDrawable(rightBtnImagePath, requireActivity()))
        } catch (e: Exception) {
            e.printStackTrace()

            rightBtn!!.setBackground(resources.getDrawable(ResourceUtil.getDrawableId(requireActivity(), "btn_close"), null))
        }
        rightBtn!!.setOnClickListener(View.OnClickListener {
            closeBrowser()
        })
    }

    override fun applyOrientation() {
        super.applyOrientation()
    }

    /**
     * Left empty; all setup happens in onActivityCreated, which needs both the inflated wrapper
     * and the arguments.
     */
    override fun initialize() {

    }

    /**
     * Needs wrapper from onCreateView, non-null arguments and a "targetPage" argument; a missing
     * one fails through the !! operators. The title bar is set up before the WebView is added, and
     * the clients are attached before the first load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val arg = arguments

        // Permits every operation under StrictMode on the calling thread, so main-thread disk or
        // network access is not flagged for the rest of that thread's life.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        wrapper!!.setClickable(true)
        mainView = wrapper!!.findViewById(ResourceUtil.getViewId(requireActivity(), "main_view"))
        manager = BMCManager
        // fWebView is only created here, so methods that use it, such as handleBackPress, depend
        // on this having run first.
        fWebView = BmcWebView(this)

        // The key "hardwareAccelator" is read exactly as spelled; when it is absent the WebView
        // keeps its default layer type.
        if (arg!!.getBoolean("hardwareAccelator")) {
            fWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        backAction = arg.getBoolean("useBackButton", false)

        closeCallback = arg.getString("closeCallback", "")

        useHistoryBack = arg.getBoolean("useHistoryBack", false)
        removeCookie = arg.getBoolean("removeCookie", true)

        // Without "useTitle" the title bar keeps the visibility set in the layout, and useCloseUrl
        // stays null.
        if (arg.getBoolean("useTitle", false)) {
            setupTitleBar(arg)
            useCloseUrl = arg.getStringArrayList("useCloseUrl")
        }

        fWebView!!.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

        val cookieManager: CookieManager = CookieManager.getInstance()
        // removeSessionCookies works asynchronously; flush inside its callback writes the cleared
        // state to storage once the removal is done.
        if (removeCookie) {
            cookieManager.removeSessionCookies(ValueCallback {
                cookieManager.flush()
            })
        }
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled for this WebView only, so embedded content from other
        // domains can keep its cookies.
        cookieManager.setAcceptThirdPartyCookies(fWebView, true)

        // LOAD_NO_CACHE makes each load come from the network and never from the HTTP cache.
        fWebView!!.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)

        val metrics = DisplayMetrics()
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val webSettings: WebSettings = fWebView!!.getSettings()
        // Overview mode together with a wide viewport lays the page out at its viewport width and
        // zooms out to fit the screen.
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        fWebView!!.getSettings().setBuiltInZoomControls(true)
        fWebView!!.setVerticalScrollbarOverlay(true)

        fWebView!!.getSettings().setJavaScriptEnabled(true)

        val progressBar = wrapper!!.findViewById<ProgressBar>(ResourceUtil.getViewId(requireActivity(),"progress"))

        // Both clients share the same progress bar. The chrome client is also kept in a field, so
        // handleBackPress can call its onCloseWindow directly.
        fWebView!!.setWebViewClient(InternalWebViewClient(this, fWebView, progressBar))
        customInternalBrowserWebChromeClient = CustomChromeClient(this, activity, fWebView!!, progressBar)
        fWebView!!.setWebChromeClient(customInternalBrowserWebChromeClient)

        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mainView!!.addView(fWebView, lp)

        val url = arg.getString("targetPage")
        // The page name goes through AssetDrawables.getPageUrl; a null targetPage throws here
        // before anything is loaded.
        val loadUrl = AssetDrawables.getPageUrl(url!!)

        // Kotlin's nullable String.equals returns false for a missing "method", so a missing or
        // non-"post" value falls through to a plain GET.
        if (arg.getString("method").equals("post", ignoreCase = true)) {
            try {
                // Each JSON key becomes key=value, with the value URL-encoded and the pairs joined
                // by '&' in the order keys() returns them. For example {"a":"x y","b":"1"} gives
                // "a=x+y&b=1". Keys are not encoded. If parsing fails, the trace is printed and no
                // page is loaded.
                val strParam = arg.getString("targetPageParam")
                val objParam = JsonObject2(strParam)
                var params = ""

                val keys = objParam.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (params.isNotEmpty())
                        params += "&"

                    params += "$key=" + URLEncoder.encode(objParam.getString(key), "UTF-8")
                }

                fWebView!!.postUrl(loadUrl!!, params.toByteArray(Charsets.UTF_8))
            } catch (e: JsonException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            fWebView!!.loadUrl(loadUrl!!)
        }

        // Only the exact string "portrait" locks portrait; any other value, null included, locks
        // landscape.
        orientation = arg.getString("orientation")
        if (orientation == "portrait") {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * The result is null when the activity was cancelled or returned no intent. It is delivered
     * only for FILECHOOSER_RESULTCODE and only if a callback is waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val result: Uri? = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mUploadMessage != null) {
                mUploadMessage!!.onReceiveValue(result)
                mUploadMessage = null
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is found by name at runtime and inflated without a parent; the Fragment
        // attaches the returned view itself.
        wrapper = inflater.inflate(ResourceUtil.getLayoutId(requireActivity(), "internal_browser"), null)
        val parent: LinearLayout = wrapper!!.findViewById(R.id.parent)!!

        // In "EXTEND" status-bar mode, the top margin is set to the top of the visible display
        // frame, which moves the content below the status bar. The parent must use
        // FrameLayout.LayoutParams for the cast to succeed.
        if (AppConfig.STATUS_BAR_MODE == "EXTEND") {
            val params = parent.getLayoutParams() as FrameLayout.LayoutParams
            val rect = Rect()
            val win = requireActivity().getWindow()
            win.getDecorView().getWindowVisibleDisplayFrame(rect)
            params.topMargin = rect.top
            parent.setLayoutParams(params)
        }
        return wrapper
    }

    /**
     * Tears the WebView down only when it has a URL. It is detached from its parent before
     * destroy() and then set to null, so later null checks in this class skip it.
     */
    override fun onDestroy() {
        if (fWebView != null) {
            if (fWebView!!.getUrl() != null) {
                fWebView!!.getSettings().setDisplayZoomControls(false)
                fWebView!!.getSettings().setBuiltInZoomControls(false)
                fWebView!!.clearAnimation()
                fWebView!!.clearHistory()
                fWebView!!.clearView()
                fWebView!!.destroyDrawingCache()
                fWebView!!.removeAllViews()
                val parent: ViewGroup = fWebView!!.getParent() as ViewGroup
                parent.removeView(fWebView)
                fWebView!!.destroy()
                fWebView = null
            }
        }
        super.onDestroy()
    }

    /**
     * Runs only when the fragment becomes visible again: it registers this fragment and its
     * WebView with BMCManager again and fires the page's onResume event. Hiding does nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            AppLog.debug("CustomInternalBrowserFragment", " onHiddenChanged, hidden = ${hidden}")
            manager = BMCManager
            manager!!.setAWebView(null)
            manager!!.setFragment(this)
            manager!!.setFWebView(fWebView)
            if (fWebView != null) {
                val url = "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"
                BMCUtil.evaluateScript(fWebView, url)
                AppLog.debug("BMCFragment", url)
            }
        }
    }

    /**
     * Registers the fragment with BMCManager on each resume: the activity WebView slot is cleared
     * and this fragment and its WebView are set. Unlike onHiddenChanged, it sends no event to the
     * page.
     */
    override fun onResume() {
        super.onResume()
        manager = BMCManager
        manager!!.setAWebView(null)
        manager!!.setFragment(this)
        manager!!.setFWebView(fWebView)
    }

    /**
     * Empty, so the call from InternalWebViewClient.onPageFinished has no effect in this fragment.
     */
    override fun handleUrlLoading(view: WebView?, url: String?) {

    }

    override fun dispatchEvent(a: String?, b: String, c: String?) {
        // Nothing to handle in this fragment
    }

    /**
     * Passes touches straight to the window callback without changing them.
     */
    override fun dispatchTouchEvent(cb: Window.Callback, ev: MotionEvent): Boolean {
        return cb!!.dispatchTouchEvent(ev)
    }

    override fun sendMessage(eventName: String, result: String) {
        // Nothing to handle in this fragment
    }

    /**
     * Routes navigation and runs the post-load injection. It keeps the fragment so it can read the
     * arguments and call handleUrlLoading on it.
     */
    internal inner class InternalWebViewClient(
        private val fragment: BaseWebFragment,
        private val webView: BmcWebView?,
        private val progressBar: ProgressBar?
    ) :
        WebViewClient() {
        /**
         * A finished page whose URL equals this value only resets it to empty and skips the
         * injection in onPageFinished.
         */
        private var errorURL = ""

        /**
         * URLs starting with "intent" never load in the WebView; returning true tells the WebView
         * the app handled them. Any other URL reads its cookies and writes them back, then returns
         * false so the WebView loads it normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            AppLog.debug("Test", "[shouldOverrideUrlLoading] request.getUrl() = " + request!!.getUrl())

            val url = request.getUrl().toString()
            // Opens intent links in the matching app, or its store page when the app is missing
            if (url.startsWith("intent")) {
                // An intent URI that cannot be parsed is dropped: returning true leaves the
                // WebView where it is.
                val intent = try {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } catch (e: URISyntaxException) {
                    return true
                }
                try {
                    val dataString = intent.getDataString()
                    // A data string is opened with ACTION_VIEW; without one, the package's launch
                    // intent is used. If neither exists, ActivityNotFoundException is thrown on
                    // purpose so that the store fallback below runs.
                    val target = if (dataString != null) Intent(Intent.ACTION_VIEW, Uri.parse(dataString)) else intent.getPackage()?.let { requireActivity().packageManager.getLaunchIntentForPackage(it) }
                    requireActivity().startActivity(target ?: throw ActivityNotFoundException())
                } catch (e: ActivityNotFoundException) {
                    val packageName = intent.getPackage()
                    if (packageName != null) {
                        requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    }
                } catch (e: Exception) {
                    // Any other failure returns false, which lets the WebView try to load the
                    // intent URL itself.
                    return false
                }
                return true
            }

            var cookies: String? = CookieManager.getInstance().getCookie(request.getUrl().toString())
            if (cookies != null) {
                CookieManager.getInstance().setCookie(request.getUrl().toString(), cookies)
            }
            return false
        }

        /**
         * Every SSL error cancels the load; only the primary error code is logged.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            AppLog.error(TAG, "SslError = " + error.getPrimaryError())

            handler.cancel()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        /**
         * The steps run in order: a pending history clear, then the skips for the error URL and
         * data: pages, then the isLoaded flag, handleUrlLoading and the device-info request whose
         * callback injects the scripts.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (useHistoryClear) {
                view.clearHistory()
                useHistoryClear = false
            }

            if (url == errorURL) {
                errorURL = ""
                return
            }

            // Inline data:text/html pages get no loaded flag and no injection.
            if (url.startsWith("data:text/html")) {
                return
            }

            (view as BmcWebView).isLoaded = true

            fragment.handleUrlLoading(view, url)

            try {
                val manager = BMCManager
                // The device info arrives later and asynchronously through DeviceInfoCallback; a
                // JSON failure here only prints the trace and skips the injection.
                manager.execNativeCall("GET_DEVICEINFO", JsonObject2(), DeviceInfoCallback(view, manager, this))
            } catch (je: JsonException) {
                je.printStackTrace()
            }

            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        /**
         * Posts its work to the main looper, so every loadUrl call on the WebView runs on the UI
         * thread whatever thread delivers the result.
         */
        private inner class DeviceInfoCallback(
            private val view: WebView,
            private val manager: BMCManager,
            private val client: InternalWebViewClient
        ) : PluginCallback {

            override fun onResult(method: String?, callbackId: String?, data: JsonObject2?) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    try {
                        // The device data and the stored preferences are inserted directly into
                        // script text as object literals, the preferences after going through
                        // PreferenceJson.toJson.
                        view.loadUrl("javascript:bizMOB.Device.Info = $data")
                        AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.Device.Info = $data")
                        view.loadUrl("javascript:bizMOB.FStorage = " + PreferenceJson.toJson(manager.preferences!!))
                        AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.FStorage = " + PreferenceJson.toJson(manager.preferences!!))

                        // frameCount is copied from the arguments; a missing, zero or negative
                        // value becomes 0.
                        val bundle = client.fragment.arguments!!
                        if (bundle.getInt("frameCount") > 0) {
                            client.fragment.frameCount = bundle.getInt("frameCount")
                        } else {
                            client.fragment.frameCount = 0
                        }

                        // Every optional string defaults to "" when it is missing. "dataKey" is
                        // removed from the arguments after it is read, so later page loads find it
                        // empty.
                        var pushData = if(bundle.getString("data") != null) bundle.getString("data") else ""
                        val pushMessageId = if(bundle.getString("dataKey") != null){
                            val pushID = bundle.getString("dataKey")
                            bundle.remove("dataKey")
                            pushID
                        } else ""

                        val callback = if(bundle.getString("callback") != null){
                            bundle.getString("callback")
                        } else ""

                        val pushCallback = if(bundle.getString("external_callback") != null){
                            bundle.getString("external_callback")
                        } else ""

                        var entity = if(bundle.getString("external_data") != null) bundle.getString("external_data") else ""

                        // The startup events fire only while the base pageCount is 0. An empty
                        // data string becomes "{}", so a missing "data" sends onReady with
                        // message:{}.
                        if (client.fragment.pageCount == 0) {
                            if (pushData != null) {
                                if (pushData.length <= 0) pushData = "{}"

                                val url = "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:$pushData});"
                                AppLog.debug("BMCWebViewClient", url)
                                view.loadUrl(url)
                            }

                            // If "external_callback" is "onPush", an onPush event carries the
                            // external data. Any other value, including an empty one, goes to
                            // CallbackManager as a callback name: with an empty name, callback:''
                            // is sent with message:{}.
                            if (pushCallback == "onPush") {
                                if (entity!!.length <= 0) {
                                    entity = "{}"
                                }
                                val url = "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:$entity});"
                                AppLog.debug("BMCWebViewClient", url)
                                view.loadUrl(url)
                            } else { // 콜백과의 구분
                                if (entity!!.length <= 0) {
                                    entity = "{}"
                                }
                                val url = "javascript:bizMOBCore.CallbackManager.responser({callback:'$pushCallback'}, {message:$entity});"
                                AppLog.debug("BMCWebViewClient", url)
                                view.loadUrl(url)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }


    /**
     * Handles the browser-chrome features for the main WebView and its popups. The state for one
     * fullscreen custom view lives in the fields below.
     */
    inner class CustomChromeClient(
        private val fragment: BaseWebFragment,
        private val context: Context?,
        private val webView: BmcWebView,
        private val progressBar: ProgressBar?
    ) : WebChromeClient() {
        /**
         * The product is 100 * 1024 * 1024 = 104,857,600 bytes; because one factor is a Long, the
         * product is computed as a Long.
         */
        private val MAX_QUOTA = 100 * 1024 * 1024.toLong()

        /**
         * The requested orientation saved when a custom view is shown and restored when it is
         * hidden.
         */
        private var mOriginalOrientation = 0

        private var mCustomView: View? = null
        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        private var mFullscreenContainer: FullscreenContainer? = null
        private var mVideoProgressView: View? = null

        /**
         * Built on first request and reused afterwards: a vertical layout, centered in a
         * RelativeLayout parent, holding one centered spinner.
         */
        override fun getVideoLoadingProgressView(): View? {
            if (mVideoProgressView == null) {
                val loadingView = LinearLayout(context)
                loadingView.orientation = LinearLayout.VERTICAL
                val layoutParams2 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT)
                loadingView.layoutParams = layoutParams2
                val createVideoProgressBar = ProgressBar(context)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER
                createVideoProgressBar.layoutParams = layoutParams
                loadingView.addView(createVideoProgressBar)
                mVideoProgressView = loadingView
            }
            return mVideoProgressView
        }

        /**
         * A window that has a URL is detached, destroyed and passed to super as null. popupCount
         * then goes down by one and the last childList entry is removed, which matches
         * handleBackPress always closing the topmost popup. With popupCount 0 the list is left as
         * it is.
         */
        override fun onCloseWindow(window: WebView) {
            var closedWindow: WebView? = window
            if (window.getUrl() != null) {
                window.clearAnimation()
                window.clearHistory()
                window.clearView()
                window.destroyDrawingCache()
                window.removeAllViews()
                val parent = window.getParent() as ViewGroup
                parent.removeView(window)
                window.destroy()
                closedWindow = null
            }
            if (popupCount > 0) {
                popupCount--
                childList!!.removeAt(popupCount)
            }
            super.onCloseWindow(closedWindow)
        }

        /**
         * Every console message goes to the log filter; messages containing "Error" are also
         * logged at debug level when the log level allows it.
         */
        override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
            AppLog.logFilter("", message + " -- From line " + lineNumber + " of " + sourceID)

            if (AppLog.logLevel <= AppLog.DEBUG && message.contains("Error")) {
                AppLog.debug("WebViewError", "message : " + message)
            }
        }

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        /**
         * javascript alert
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // OK and the back key confirm the alert, and a plain cancel cancels it. For the back
            // key the listener returns false, so the dialog's own back handling still runs. Every
            // other key is reported as consumed.
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle("Alert")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> result.confirm() })

            builder.setOnCancelListener(DialogInterface.OnCancelListener { result.cancel() })
            builder.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.confirm()
                    return@OnKeyListener false
                } else {
                    return@OnKeyListener true
                }
            })
            builder.create()
            builder.show()
            // Returning true tells the WebView the app shows the dialog and will answer the
            // JsResult itself.
            return true
        }

        /**
         * javascript confirm
         */
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // OK confirms; Cancel, dismissal and the back key cancel, so the page's confirm()
            // returns false. Keys other than back are reported as consumed.
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setTitle("Confirm")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener({ dialog, which -> result.confirm() }))
            builder.setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener({ dialog, which -> result.cancel() }))
            builder.setOnCancelListener(DialogInterface.OnCancelListener({ result.cancel() }))
            builder.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.cancel()
                    return@OnKeyListener false
                } else {
                    return@OnKeyListener true
                }
            })
            builder.create()
            builder.show()
            return true
        }

        /**
         * javascript prompt, handled by the default alert handling
         */
        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            return super.onJsAlert(view, url, message, result)
        }

        /**
         * Onshow custom view 이것을 실행하면 전체 화면으로 나옴으로 사용할 때 신경써서 사용해야 함
         */
        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            Log.e("", "onShowCustomView")
            // Only one custom view at a time is allowed; a second request is hidden at once
            // through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            mOriginalOrientation = fragment.requireActivity().getRequestedOrientation()

            // The custom view is placed in a black, touch-absorbing container laid directly on the
            // activity's decor view, above all other content.
            val decor = fragment.requireActivity().getWindow().getDecorView() as FrameLayout
            mFullscreenContainer = FullscreenContainer(fragment.getActivity())
            mFullscreenContainer!!.addView(view, FrameLayout.LayoutParams.MATCH_PARENT)
            decor.addView(mFullscreenContainer, FrameLayout.LayoutParams.MATCH_PARENT)
            mCustomView = view
            mCustomViewCallback = callback
            fragment.requireActivity().setRequestedOrientation(mOriginalOrientation)
        }

        /**
         * Hide custom view
         */
        override fun onHideCustomView() {
            Log.e("", "onHideCustomView")
            // Does nothing when no custom view is showing; otherwise it removes the container,
            // clears the state and notifies the stored callback before restoring the orientation.
            if (mCustomView == null) return

            val decor = fragment.requireActivity().getWindow().getDecorView() as FrameLayout
            decor.removeView(mFullscreenContainer)
            mFullscreenContainer = null
            mCustomView = null
            mCustomViewCallback!!.onCustomViewHidden()

            fragment.requireActivity().setRequestedOrientation(mOriginalOrientation)
        }

        /**
         * Progress Change Listener
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
        }

        /**
         * 웹뷰에서 db 요청 시 quota 제한에 걸려있을때 증가 시켜 db를 사용할수 있게 해줍니다.
         */
        override fun onExceededDatabaseQuota(
            url: String, databaseIdentifier: String,
            currentQuota: Long, estimatedSize: Long, totalUsedQuota: Long,
            quotaUpdater: WebStorage.QuotaUpdater
        ) {
            // 100 MB = 1024 * 1024 * 100
            // Set the maximum size to 100 MB.
            // 데이타는 100M바이트로 제한 한다.
            if (estimatedSize < MAX_QUOTA) {
                // Set the quota to whatever it is being used.
                // 해당 데이타 사용량으로 quota 를 설정한다.
                quotaUpdater.updateQuota(estimatedSize)
            } else {
                // set the quota to the old quota.
                // 이미 최대 quota 사용량일 경우 사용량 변화시키지 않는다.
                quotaUpdater.updateQuota(currentQuota)
            }
        }

        /**
         * OK grants location access to this origin for this request only (the third argument false
         * means it is not retained); Cancel or dismissal denies it.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Location")
            builder.setMessage("$origin wants to use your location.")
            builder.setCancelable(true)
            builder.setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> callback.invoke(origin, true, false) })
            builder.setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which -> callback.invoke(origin, false, false) })
            builder.setOnCancelListener(DialogInterface.OnCancelListener { callback.invoke(origin, false, false) })
            builder.create()
            builder.show()
        }
    }

    /**
     * A black container whose onTouchEvent returns true, so touches that reach it go no further to
     * the views below.
     */
    class FullscreenContainer(context: Context?) : FrameLayout(context!!) {
        init {
            setBackgroundColor(context!!.getResources().getColor(android.R.color.black))
        }

        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }
}
