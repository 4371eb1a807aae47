/*
 * Hosts a full-screen WebView that shows a waiting-room page chosen by the Status passed in the
 * intent, and reports how the user left through the controller's callback. onCreate reads the
 * keys, the controller, the status and the response, then onStatusChanged downloads the page's
 * HTML on an IO coroutine, adds a bundled script before </head>, and loads the result with the
 * asset folder as base URL. When the page finishes, a step for that status registers a JavaScript
 * bridge named Android; the public update methods forward values into the page by calling its
 * JavaScript functions. Every exit path clears the FunnelManager working entry for the key pair
 * and cancels controller jobs other than refresh before finishing.
 */
package com.quavifen

import quavifen.analytics.Analytics
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.model.ResponseData
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.nf4.enums.Status
import model.FillStyle
import model.LogLevel
import model.StatusCode
import model.ThemeMode
import databinding.ActivityBinding
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import quavifen.util.QuaviFenLogger
import quavifen.util.QuaviFenUtils

class QuavifenWebView : Activity() {
    /**
     * Read once from FunnelManager.config when the activity is constructed; useWebView only
     * decides whether onDestroy does controller cleanup, and a null style from fromString skips
     * the matching window styling in onCreate.
     */
    private val useWebView = FunnelManager.config.useWebView
    private val statusBarStyle = ThemeMode.fromString(FunnelManager.config.statusBarStyle)
    private val navigationBarStyle = FillStyle.fromString(FunnelManager.config.navigationBarStyle)

    private lateinit var binding: ActivityBinding
    private lateinit var webView: WebView
    private lateinit var projectKey: String
    private lateinit var segmentKey: String
    private lateinit var status: Status
    private lateinit var response: ResponseData
    private lateinit var controller: QuavifenController
    /**
     * Owned by this activity and cancelled in onDestroy, so a download still running then is
     * stopped before it can reach the destroyed WebView.
     */
    private val loadScope = CoroutineScope(Dispatchers.IO)

    /**
     * The page calls Android.onCloseClicked; every bridge class sends that call to closeAndReport,
     * and each status installs its own class. CloseBridge is the only one taking no argument,
     * matching the macro error page.
     */
    inner class PostWaitCloseBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) {
            closeAndReport()
        }
    }

    inner class PreWaitCloseBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) {
            closeAndReport()
        }
    }

    inner class ValidateCloseBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) {
            closeAndReport()
        }
    }

    inner class CloseBridge {
        @JavascriptInterface
        fun onCloseClicked() {
            closeAndReport()
        }
    }

    inner class CancelBridge {
        @JavascriptInterface
        fun onCloseClicked(cancelURL: String) {
            closeAndReport()
        }
    }

    /**
     * Each value lands inside a single-quoted JavaScript string as given, e.g. days "3" becomes
     * setCountdown('3', ...).
     */
    private fun updateCountdown(days: String, hours: String, minutes: String, seconds: String) {
        webView.evaluateJavascript(
            "javascript:setCountdown('$days', '$hours', '$minutes', '$seconds')",
            null
        )
    }

    /**
     * A null eventTime leaves the page untouched.
     */
    private fun updateEventTime(eventTime: String?) {
        eventTime?.let {
            webView.evaluateJavascript(
                "javascript:setEventTime('$eventTime')",
                null
            )
        }
    }

    private fun evaluateLiveMessage(liveMessage: String?) {
        // Escapes apostrophes so the text stays inside the quoted literal, e.g. it's becomes
        // it\'s; null turns into an empty string, so setLiveMessage is still called.
        val safeMessage = liveMessage?.replace("'", "\\'") ?: ""
        webView.evaluateJavascript(
            "javascript:setLiveMessage('$safeMessage')",
            null
        )
    }

    /**
     * Only waitTime is quoted; the integers go in as JavaScript numbers, e.g.
     * setVWRMetrics('05:00', 40, 12, 30).
     */
    private fun updateWaitMetrics(waitTime: String, progressRate: Int, aheadWait: Int, behindWait: Int) {
        webView.evaluateJavascript(
            "javascript:setVWRMetrics('$waitTime', $progressRate, $aheadWait, $behindWait)",
            null
        )
    }

    fun updateLiveMessage(liveMessage: String?) {
        evaluateLiveMessage(liveMessage)
    }

    fun updateCountdownEvent(days: String, hours: String, minutes: String, seconds: String, eventTime: String?, liveMessage: String?) {
        updateCountdown(days, hours, minutes, seconds)
        updateEventTime(eventTime)
        evaluateLiveMessage(liveMessage)
    }

    fun updateWaitStatus(waitTime: String, progressRate: Int, aheadWait: Int, behindWait: Int, liveMessage: String?) {
        updateWaitMetrics(waitTime, progressRate, aheadWait, behindWait)
        evaluateLiveMessage(liveMessage)
    }

    /**
     * If onCreate failed before the controller was set, this only finishes the activity. Otherwise
     * the close code follows the last status stored by onStatusChanged, and WAIT or any unlisted
     * status reports CANCELED_WAIT.
     */
    private fun closeAndReport() {
        if (::controller.isInitialized) {
            FunnelManager.clearWorking(projectKey, segmentKey)
            controller.cancelJobsExceptRefresh()

            val code = when (status) {
                Status.BLOCK -> StatusCode.CLOSED_BLOCK
                Status.MACRO -> StatusCode.CLOSED_MACRO_BLOCK
                Status.PRE_WAIT -> StatusCode.CLOSED_PRE_WAIT
                Status.POST_WAIT -> StatusCode.CLOSED_POST_WAIT
                else -> StatusCode.CANCELED_WAIT
            }
            // Analytics is recorded before the callback fires, and finish() comes last in both
            // cases.
            Analytics.trackClose(this, projectKey, segmentKey)
            controller.callback.onClose(code.code, code.message)
        }
        finish()
    }

    /**
     * Logs the exception message, or its class name when the message is null, and reports BYPASS
     * instead of a close code.
     */
    private fun bypassWithError(e: Exception, message: String) {
        QuaviFenLogger.log("$message ${e.message ?: e::class.simpleName}", LogLevel.WARN)
        if (::controller.isInitialized) {
            FunnelManager.clearWorking(projectKey, segmentKey)
            controller.cancelJobsExceptRefresh()
            controller.callback.onBypass(StatusCode.BYPASS.code, StatusCode.BYPASS.message)
        }
        finish()
    }

    /**
     * Runs the network read off the main thread. A null or empty URL makes requireNotNull throw,
     * which lands in the catch below and bypasses like any network or read failure.
     */
    private fun loadHtml(htmlUrl: String?, onHtmlLoaded: () -> Unit) {
        loadScope.launch {
            try {
                requireNotNull(htmlUrl?.takeIf { it.isNotEmpty() }) {
                    "Missing required key in webView: htmlUrl"
                }
                QuaviFenLogger.log("Access WebView at following URL. $htmlUrl", LogLevel.DEBUG)
                val url = URL(htmlUrl)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    useCaches = true
                    connect()
                }

                val html = connection.inputStream.bufferedReader().use { it.readText() }
                // Replaces every </head>; a page without one loads without the helper script.
                val modifiedHtml = html.replace(
                    "</head>",
                    "<script src=\"file:///android_asset/vwrContentHandler.js\"></script></head>"
                )

                // WebView calls must happen on the main thread. onHtmlLoaded runs right after
                // loading starts, so the client it installs is in place when this page finishes.
                withContext(Dispatchers.Main) {
                    webView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        modifiedHtml,
                        "text/html",
                        "UTF-8",
                        null
                    )
                    onHtmlLoaded()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    bypassWithError(e, "Exception while loading URL to HTML: Bypassed.")
                }
            }
        }
    }

    /**
     * Each call replaces the WebViewClient, so only the most recent onPageFinished step runs; the
     * default step does nothing.
     */
    private fun attachJsInterface(javascriptInterface: Any, onPageFinished: (WebView?) -> Unit = {}) {
        webView.addJavascriptInterface(javascriptInterface, "Android")
        webView.webViewClient = PageFinishedClient(onPageFinished)
    }

    /**
     * BLOCK only needs a way to close, so no step runs when its page finishes.
     */
    private fun installCancelBridge() = attachJsInterface (CancelBridge())

    private fun showAnomalyError()
    {
        // The macro page is told which error to show once it has loaded.
        attachJsInterface(CloseBridge()) {
            webView.evaluateJavascript("javascript:setVWRErrorType('anomalyDetection')", null)
        }
    }

    /**
     * Draws edge to edge and pads the root by hand. Top padding is dropped on API 35+ or when a
     * status bar style is set, letting content sit under the status bar. For example, with the top
     * inset at 24 on API 34 and no style, the top padding stays 24.
     */
    private fun applyWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topPadding = if (Build.VERSION.SDK_INT >= 35 || statusBarStyle != null) {
                0
            } else {
                systemBars.top
            }

            view.setPadding(
                systemBars.left,
                topPadding,
                systemBars.right,
                systemBars.bottom
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }

    private fun showWait(response: ResponseData)
    {
        // Sets the control type before the controller fills the wait display, both only after the
        // page has finished loading.
        attachJsInterface(PostWaitCloseBridge()) {
            webView.evaluateJavascript(
                "javascript:setVWRControlType('" + controller.getType().getValue() + "')",
                null
            )
            controller.updateWaitDisplay(this, response)
        }
    }

    private fun showPreWait(response: ResponseData)
    {
        // Pre-wait and post-wait share the controller countdown and differ only in bridge class;
        // the current status is passed so the controller knows which one runs.
        attachJsInterface(PreWaitCloseBridge()) {
            controller.startPrePostCountdown(this, response, status)
        }
    }

    private fun showPostWait(response: ResponseData)
    {
        attachJsInterface(ValidateCloseBridge()) {
            controller.startPrePostCountdown(this, response, status)
        }
    }

    /**
     * The status is stored first so a later close reports the matching code. MACRO loads the
     * configured macro page rather than the response HTML, WAIT also renews the key after setting
     * up the display, and any other status loads nothing.
     */
    fun onStatusChanged(status: Status, response: ResponseData) {
        this.status = status

        when (status) {
            Status.WAIT -> loadHtml(response.vwrHtml) {
                showWait(response)
                controller.renewKey(this)
            }
            Status.BLOCK -> loadHtml(response.vwrHtml) { installCancelBridge() }
            Status.MACRO -> loadHtml(FunnelManager.config.macroHtmlUrl) { showAnomalyError() }
            Status.PRE_WAIT -> loadHtml(response.vwrHtml) { showPreWait(response) }
            Status.POST_WAIT -> loadHtml(response.vwrHtml) { showPostWait(response) }
            else -> {}
        }
    }

    /**
     * Status bar styling runs before the insets listener, and the listener is only installed when
     * a navigation bar style is configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        webView = binding.webView

        statusBarStyle?.let { applyStatusBarStyle(it) }

        if (navigationBarStyle != null) {
            applyWindowInsets()
        }

        try {
            projectKey = QuaviFenUtils.getRequiredStringExtra(intent, "projectKey")
            segmentKey = QuaviFenUtils.getRequiredStringExtra(intent, "segmentKey")
            controller = QuaviFenUtils.getController(projectKey, segmentKey)
            status = QuaviFenUtils.getRequiredParcelableExtra(intent, "status", Status::class.java)
            response = QuaviFenUtils.getRequiredParcelableExtra(intent, "response", ResponseData::class.java)
        } catch (e: Exception) {
            // Returning here keeps the settings and page loading from running on an activity that
            // is already finishing.
            bypassWithError(e, "Exception while loading virtual room: Bypassed.")
            return
        }

        configureWebSettings()
        onStatusChanged(status, response)
    }

    /**
     * JavaScript must be on for the bridges and evaluateJavascript calls; cached content is
     * preferred over the network.
     */
    private fun configureWebSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }
    }

    private fun applyStatusBarStyle(statusBarStyle: ThemeMode) {
        val uiMode = resources.configuration.uiMode
        // Light mode means the night bits of uiMode say NIGHT_NO; an undefined night mode counts
        // as not light.
        val isLightMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
        val isBlack = statusBarStyle == ThemeMode.BLACK
        val isAuto = statusBarStyle == ThemeMode.AUTO

        // These two flags lay content out behind the status bar; LIGHT_STATUS_BAR below switches
        // the icons to dark.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if (isAuto) {
            // auto uses dark icons in light mode, light icons otherwise
            if (isLightMode) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // black style uses dark icons, any other style light icons
            if (isBlack) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // A transparent bar lets the page show through behind the icons.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Cancels the loader first so no download resumes into the WebView being torn down below.
     */
    override fun onDestroy() {
        loadScope.cancel()
        if (useWebView && ::controller.isInitialized) {
            FunnelManager.clearWorking(projectKey, segmentKey)
            controller.cancelJobsExceptRefresh()
        }
        // Loading stops and the page goes blank before the client is detached and views are
        // removed; destroy() comes last, after which the WebView must not be used.
        webView.apply {
            stopLoading()
            clearCache(true)
            clearHistory()
            loadUrl("about:blank")
            setWebChromeClient(null)
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    /**
     * PageFinishedClient clears history each time a page finishes, so back goes to closeAndReport
     * unless the page has navigated since then.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            closeAndReport()
        }
    }

    /**
     * Clearing history keeps back presses from returning to an earlier page, and asking for insets
     * again reapplies the padding before the step for the status runs.
     */
    private class PageFinishedClient(private val onPageFinished: (WebView?) -> Unit) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.clearHistory()
            view?.requestApplyInsets()
            onPageFinished(view)
        }
    }
}
