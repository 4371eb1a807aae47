/*
 * Routes a bizMOB WebView's resource requests, navigation, load errors and unhandled keys, and
 * prepares each finished page with device info and startup events. shouldInterceptRequest picks a
 * source by the app config's contents mode: mode 2 serves pages from APK assets under "contents",
 * mode 3 fetches them from the server contents URL, and any other mode reads files under the app
 * data directory's "contents" folder. Requests that match none of these go to the remote host
 * directly or back to the WebView. When a page finishes, a GET_DEVICEINFO native call leads
 * DeviceInfoCallback to inject bizMOB.Device.Info, FStorage and onReady scripts on the main
 * thread, and to reveal and animate the fragment view once. A main-frame load error leads
 * MainFrameErrorCallback to zero the stored contents versions and reload the index URL, and
 * errorURL and isFirst carry state between these callbacks.
 */
package com.galvetia.bizmob.core.view.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PreferenceJson
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

import java.io.IOException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.CookieManager
import java.net.URISyntaxException
import java.net.URL
import java.net.URLConnection
import java.util.Collections

import log.AppLog

import json.JsonException
import json.JsonObject2

import config.AppConfig

import config.AppUrls

import resource.ResourceUtil

import app.web.BaseWebFragment

/**
 * Each constructor sets one owner, either a fragment or a slide activity, and leaves the other
 * null. Most callbacks try fragment first; for the activity owner they forward to the last entry
 * of BMCInit.fragmentList and do nothing when that list is empty.
 */
class BMCWebViewClient : WebViewClient {
    /**
     * When set, handleUrlLoading, handleKeyEvent and loadUrl are sent straight to this fragment,
     * and DeviceInfoCallback reads its arguments and reveals its view.
     */
    var fragment: BaseWebFragment? = null
        private set
    /**
     * DeviceInfoCallback checks isNoticeWebView on this view to decide whether to run the
     * first-show step. The reload helpers call loadUrl on it.
     */
    var webView: BmcWebView
        private set
    /**
     * Owner used when the client is built for a slide activity; it supplies the Context for
     * intents, and page events go to the top fragment in BMCInit.fragmentList.
     */
    var bmcSlideFragmentActivity: BMCSlideFragmentActivity? = null
        private set
    /**
     * In the default contents mode, a request gets contents/index.html only when its URL starts
     * with this prefix and its path is empty, "/" or has no dot in the last segment.
     */
    private val indexPage = "http://localhost"
    /**
     * Holds "<dataDir>/contents" and is set by both constructors, so the later !! uses hold. The
     * default mode serves a file by appending the request path, e.g. "/js/app.js" becomes
     * "<dataDir>/contents/js/app.js".
     */
    private var contentsBasePath: String?
    private var errorURL = ""

    /**
     * DeviceInfoCallback sets this to false after the first reveal, so the fragment view is shown
     * and its entry animation runs at most once per client. errorURL, declared just above, is set
     * by onReceivedError and consumed once by onPageFinished.
     */
    private var isFirst = true

    /**
     * Both the fragment and its activity must be non-null here; otherwise the !! throws before
     * contentsBasePath is set.
     */
    constructor(fragment: BaseWebFragment?, view: BmcWebView) : super() {
        this.fragment = fragment
        this.webView = view
        val context: Context = this.fragment!!.activity!!
        contentsBasePath = context.applicationInfo.dataDir + "/contents"
    }

    /**
     * The activity must be non-null; it is used only as the Context for the data directory here,
     * and later for starting intents.
     */
    constructor(bmcSlideFragmentActivity: BMCSlideFragmentActivity?, view: BmcWebView) : super() {
        this.bmcSlideFragmentActivity = bmcSlideFragmentActivity
        this.webView = view
        val context: Context = this.bmcSlideFragmentActivity!!
        contentsBasePath = context.applicationInfo.dataDir + "/contents"
    }

    /**
     * Reads from the APK assets through BMCInit.context, which must already be set. A null path
     * throws, and a missing asset makes AssetManager.open throw an IOException, which the callers
     * catch.
     */
    fun openAssetStream(path: String?): InputStream {
        val context: Context = BMCInit.context!!
        val manager = context.assets
        return manager.open(path!!, AssetManager.ACCESS_STREAMING)
    }

    /**
     * Opens with default connection settings: no timeout is set and no cookies are sent. This is
     * used for requests to hosts that are not handled locally.
     */
    fun openUrlStream(url: String): InputStream {
        return URL(url).openStream()
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, which the callers' IOException
     * handlers cover.
     */
    fun openFileStream(filePath: String): InputStream {
        val file = File(filePath)
        return FileInputStream(file)
    }

    /**
     * Only the connect timeout (milliseconds) is set; reading uses the connection's default.
     * Callers pass HttpRetrofitService.connectionTimeout.
     */
    fun openUrlConnectionStream(url: String, contentTimeout: Int): InputStream {
        val urlConn = URL(url).openConnection()
        urlConn.connectTimeout = contentTimeout
        return urlConn.getInputStream()
    }

    /**
     * Copies every cookie in HttpRetrofitService's cookie store into one Cookie header as
     * name=value pairs joined by "; ". For example, the cookies JSESSIONID=a and lang=en become
     * "JSESSIONID=a; lang=en". The header is left out when the store is empty. This lets server
     * file downloads carry the app's HTTP session.
     */
    fun openUrlWithCookieStream(url: String, contentTimeout: Int): InputStream {
        val urlConn = URL(url).openConnection()
        val cookieManager: CookieManager = HttpRetrofitService.getCookieManager()!!
        val cookieStore = cookieManager.cookieStore!!
        val cookies = cookieStore.cookies!!
        if (cookies.isNotEmpty()) {
            urlConn.setRequestProperty("Cookie", cookies.joinToString("; ") { it.name + "=" + it.value })
        }
        urlConn.connectTimeout = contentTimeout

        return urlConn.getInputStream()
    }

    /**
     * Tries the file-name lookup first. Only when that returns null does it apply the fixed types
     * for .js/.mjs and .wasm, and only then sniff the stream. For example, if the name lookup
     * gives null for "contents/app.mjs", the result is application/javascript. Any exception is
     * logged and the value found so far, possibly null, is returned.
     */
    private fun guessMimeType(strUrl: String, inputStream: InputStream): String? {
        var mimeType: String? = null
        try {
            mimeType = URLConnection.guessContentTypeFromName(strUrl)
            if (mimeType != null && strUrl.endsWith(".js") && mimeType == "image/x-icon") {
                AppLog.debug(TAG, "We shouldn't be here")
            }
            if (mimeType == null) {
                mimeType = if (strUrl.endsWith(".js") || strUrl.endsWith(".mjs")) {
                    "application/javascript"
                } else if (strUrl.endsWith(".wasm")) {
                    "application/wasm"
                } else {
                    // This sniffs the stream's leading bytes and needs mark/reset support; a
                    // stream without it yields null.
                    URLConnection.guessContentTypeFromStream(inputStream)
                }
            }
        } catch (ex: java.lang.Exception) {
            AppLog.error(TAG, "Unable to get mime type$strUrl")
        }
        return mimeType
    }

    /**
     * WebView calls this off the UI thread, so every reload below is posted to the main looper
     * rather than run inline. A null response tells WebView to load the URL itself, and each
     * branch below relies on that for cases it does not handle.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A null request throws on this !! before any routing takes place.
        AppLog.debug("Test", "[shouldInterceptRequest] request.getUrl() = " + request!!.url)
        val uri: Uri = request.url
        // The "http" prefix also matches https. Other schemes such as file: or data: skip all
        // routing and go to the default handling at the end.
        if (uri.toString().startsWith("http")) {
            val path: String? = uri.path

            // Every response built below shares this empty header map.
            val responseHeaders: MutableMap<String, String> = HashMap()
            var response: WebResourceResponse? = null
            var inputStream: InputStream? = null

            AppLog.debug(TAG, "[shouldInterceptRequest] path = $path")

            val appConfig: AppConfig = BMCManager.getAppConfig()!!
            // In mode 2, requests to localhost come from APK assets under "contents".
            if (appConfig.getContentsMode()!!.toInt() == 2) {
                // Requests to other hosts are fetched directly and opened to any origin
                if (!uri.toString().contains("localhost")) {
                    try {
                        // If the direct fetch fails, the error is only logged and the request
                        // continues into the asset lookup below with its original path.
                        val remoteStream = openUrlStream(uri.toString())
                        // The type is guessed from the URL path, with text/html as the fallback.
                        // The response gets a wildcard Access-Control-Allow-Origin header so that
                        // page scripts can read it across origins.
                        val remoteResponse = WebResourceResponse(guessMimeType(uri.path ?: uri.toString(), remoteStream) ?: "text/html", "UTF-8", remoteStream)
                        remoteResponse.responseHeaders = Collections.singletonMap("Access-Control-Allow-Origin", "*")
                        return remoteResponse
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                if (!TextUtils.isEmpty(path) && path != "/") {
                    if (uri.lastPathSegment!!.contains(".")) {
                        if (path!!.indexOf(".") >= 0) {
                            try {
                                inputStream = openAssetStream("contents$path")
                                val mimeType = guessMimeType("contents$path", inputStream!!)
                                // If the asset is missing, the exception is caught and null is
                                // returned, so WebView then tries the original URL itself.
                                return WebResourceResponse(mimeType, null, 200, "OK", responseHeaders, inputStream)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                return null
                            }
                        }
                        return null
                    }
                }
                try {
                    // If index.html cannot be opened, reloadStartPage is posted to the main thread
                    // and this request is handed to the default handling.
                    inputStream = openAssetStream("contents/index.html")
                    response = WebResourceResponse("text/html", null, 200, "OK", responseHeaders, inputStream)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    try {
                        val mHandler = Handler(Looper.getMainLooper())
                        mHandler.post { reloadStartPage(this) }
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                    return super.shouldInterceptRequest(view, request)
                }
                return response

            } else if (appConfig.getContentsMode()!!.toInt() == 3) {
                // Requests to other hosts are fetched directly and opened to any origin
                val serverURL = (if (appConfig.serverSSL) "https://" else "http://") + appConfig.getServerAddress()
                // In mode 3, a request that is not to localhost, not under the server origin built
                // from serverSSL and the server address, and not under the server contents URL is
                // fetched directly with a wildcard CORS header. A failure is only logged and
                // routing continues.
                if (!uri.toString().contains("localhost") && !uri.toString().startsWith(serverURL)
                    && !uri.toString().startsWith(appConfig.getServerContentsUrl())) {
                    try {
                        val remoteStream = openUrlStream(uri.toString())
                        val remoteResponse = WebResourceResponse(guessMimeType(uri.path ?: uri.toString(), remoteStream) ?: "text/html", "UTF-8", remoteStream)
                        remoteResponse.responseHeaders = Collections.singletonMap("Access-Control-Allow-Origin", "*")
                        return remoteResponse
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                // A request takes the file route when its last segment has a dot, or when its URL
                // is outside the server contents URL. An empty or "/" path, or an extensionless
                // path under the contents URL, instead gets the contents index page fetched from
                // the server contents URL.
                if (!TextUtils.isEmpty(path) && path != "/"
                    && (uri.lastPathSegment!!.contains(".")
                            || !uri.toString().startsWith(AppConfig.getInstance(BMCInit.context!!)!!.getServerContentsUrl()))
                ) {
                    // The route differs on whether there is a dot anywhere in the path: with a
                    // dot, local storage and contents paths are also checked; without one, only
                    // the server and file routes apply.
                    if (path!!.indexOf(".") >= 0) {
                        try {
                            // A path that contains the local contents directory is fetched by its
                            // full URL over a URL connection.
                            inputStream = if (path.contains(contentsBasePath!!)) {
                                openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                            } else {
                                // "/<contextRoot>/file" on the configured server origin marks
                                // server file downloads that need the session cookie. For example,
                                // with contextRoot "app", the path "/app/file/x.png" on that
                                // origin uses openUrlWithCookieStream.
                                val file = "/" + appConfig.getContextRoot()!! + "/file"
                                val msg = StringBuilder()
                                if (appConfig.serverSSL) {
                                    msg.append("https://")
                                } else {
                                    msg.append("http://")
                                }
                                msg.append(appConfig.getServerAddress()!!)
                                val fileURL = msg.toString()

                                // Device storage paths requested on localhost are read directly
                                // from the file system.
                                if (path.startsWith("/storage/emulated") && uri.host == "localhost") {
                                    openFileStream(path)
                                } else {
                                    if (path.startsWith(file) && uri.toString().startsWith(fileURL)) {
                                        openUrlWithCookieStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                                    } else if (uri.toString().startsWith("https://") || uri.toString().startsWith("http://")) {
                                        if (!uri.toString().startsWith(appConfig.getServerContentsUrl())) {
                                            // Any other http(s) URL outside the server contents
                                            // URL is left to WebView's default loading.
                                            return super.shouldInterceptRequest(view, request)
                                        }
                                        openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                                    } else {
                                        openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                                    }
                                }
                            }
                            val mimeType = guessMimeType(path, inputStream!!)
                            response = WebResourceResponse(mimeType, null, 200, "OK", responseHeaders, inputStream)

                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        // A path with no dot gets the same cookie and contents-URL routing,
                        // without the storage and local-contents checks.
                        try {
                            val file = "/" + appConfig.getContextRoot()!! + "/file"
                            val msg = StringBuilder()
                            if (appConfig.serverSSL) {
                                msg.append("https://")
                            } else {
                                msg.append("http://")
                            }
                            msg.append(appConfig.getServerAddress()!!)
                            val fileURL = msg.toString()

                            inputStream = if (path.startsWith(file) && uri.toString().startsWith(fileURL)) {
                                openUrlWithCookieStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                            } else if (uri.toString().startsWith("https://") || uri.toString().startsWith("http://")) {
                                if (!uri.toString().startsWith(appConfig.getServerContentsUrl())) {
                                    return super.shouldInterceptRequest(view, request)
                                }
                                openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                            } else {
                                openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                            }
                            val mimeType = guessMimeType(path, inputStream!!)
                            response = WebResourceResponse(mimeType, null, 200, "OK", responseHeaders, inputStream)

                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        // The start page comes from the server contents URL and is always labelled
                        // text/html.
                        inputStream = openUrlConnectionStream(
                            AppConfig.getInstance(BMCInit.context!!)!!.getServerContentsUrl(),
                            HttpRetrofitService.connectionTimeout.toInt()
                        )
                        response = WebResourceResponse("text/html", null, 200, "OK", responseHeaders, inputStream)

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        try {
                            val mHandler = Handler(Looper.getMainLooper())
                            // If the fetch fails, retryStartPage is posted to the main thread and
                            // the null response lets WebView try the URL itself meanwhile.
                            mHandler.post { retryStartPage(this) }
                        } catch (e1: JsonException) {
                            e1.printStackTrace()
                        }
                        return response
                    }
                }
                return response

            } else {
                // local index.html
                if ((TextUtils.isEmpty(path) || path == "/" || !uri.lastPathSegment!!.contains("."))
                    && uri.toString().startsWith(indexPage)
                ) {
                    AppLog.debug(TAG, "MODE_LOCAL index.html Start")
                    try {
                        // A missing local index.html posts resetContentsAndReload. That step
                        // zeroes the stored contents versions before loading the index URL again.
                        inputStream = openFileStream(contentsBasePath + "/index.html")
                        response = WebResourceResponse("text/html", null, 200, "OK", responseHeaders, inputStream)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        try {
                            val mHandler = Handler(Looper.getMainLooper())
                            mHandler.post { resetContentsAndReload(appConfig, this@BMCWebViewClient) }
                        } catch (e1: JsonException) {
                            e1.printStackTrace()
                        }
                        return response
                    }
                    return response
                }
                if (path!!.indexOf(".") >= 0) {
                    try {
                        inputStream = if (path.contains(contentsBasePath!!)) {
                            openFileStream(path)
                        } else {
                            val file = "/" + appConfig.getContextRoot()!! + "/file"
                            val msg = StringBuilder()
                            if (appConfig.serverSSL) {
                                msg.append("https://")
                            } else {
                                msg.append("http://")
                            }
                            msg.append(appConfig.getServerAddress()!!)
                            val fileURL = msg.toString()

                            if (path.startsWith("/storage/emulated") && uri.host == "localhost") {
                                openFileStream(path)
                            } else {

                                if (path.startsWith(file) && uri.toString().startsWith(fileURL)) {
                                    openUrlWithCookieStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                                } else if (uri.toString().startsWith("https://") || uri.toString().startsWith("http://")) {
                                    if (!uri.toString().startsWith("http://localhost")) {
                                        // Non-localhost http(s) resources go to WebView's default
                                        // loading unchanged.
                                        return super.shouldInterceptRequest(view, request)
                                    }
                                    openFileStream(contentsBasePath + path)
                                } else {
                                    openFileStream(contentsBasePath + path)
                                }
                            }
                        }
                        val mimeType = guessMimeType(path, inputStream!!)
                        response = WebResourceResponse(mimeType, null, 200, "OK", responseHeaders, inputStream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    // An extensionless path that did not qualify for index.html, such as one under
                    // a URL without the indexPage prefix, is routed here.
                    try {
                        val file = "/" + appConfig.getContextRoot()!! + "/file"
                        val msg = StringBuilder()
                        if (appConfig.serverSSL) {
                            msg.append("https://")
                        } else {
                            msg.append("http://")
                        }
                        msg.append(appConfig.getServerAddress()!!)
                        val fileURL = msg.toString()

                        inputStream = if (path.startsWith(file)
                            && uri.toString().startsWith(fileURL)
                        ) {
                            openUrlWithCookieStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                        } else if (uri.toString().startsWith("https://") || uri.toString().startsWith("http://")) {
                            if (!uri.toString().startsWith("http://localhost")) {
                                return super.shouldInterceptRequest(view, request)
                            }
                            // An extensionless localhost URL is fetched over a URL connection, not
                            // read from the contents folder.
                            openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                        } else {
                            openUrlConnectionStream(uri.toString(), HttpRetrofitService.connectionTimeout.toInt())
                        }
                        val mimeType = guessMimeType(path, inputStream!!)
                        response = WebResourceResponse(mimeType, null, 200, "OK", responseHeaders, inputStream)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // A null response at this point means every route failed or none applied, and
                // WebView loads the URL itself.
                return response
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * WebView.loadUrl has to run on the UI thread, which is why the interceptor posts this helper
     * instead of calling it directly.
     */
    private fun reloadStartPage(client: BMCWebViewClient) {
        client.webView.loadUrl(AppUrls.getIndexUrl())
    }

    private fun retryStartPage(client: BMCWebViewClient) {
        client.webView.loadUrl(AppUrls.getIndexUrl())
    }

    /**
     * Zeroes the contents major and minor versions both in the in-memory config fields and in the
     * persisted settings, then reloads the index URL through the client's own webView.
     */
    private fun resetContentsAndReload(appConfig: AppConfig, client: BMCWebViewClient) {
        appConfig.contentsMinorVersion = "0"
        appConfig.contentsMajorVersion = "0"
        appConfig.putSetting("contents_major_version", "0")
        appConfig.putSetting("contents_minor_version", "0")
        client.webView.loadUrl(AppUrls.getIndexUrl())
    }

    /**
     * Callback function that requests the device information and injects it into the loaded page.
     *
     * @param view WebView loading web page.
     */
    override fun onPageFinished(view: WebView, url: String) {
        // The owner is notified first, before the path and error checks, so that owners see every
        // finished URL, including ones that skip injection.
        AppLog.debug(TAG, "onPageFinished in, url = $url")

        if (fragment != null) {
            fragment!!.handleUrlLoading(view, url)
        }
        if (bmcSlideFragmentActivity != null) {
            if (BMCInit.fragmentList.size > 0) {
                BMCInit.fragmentList[BMCInit.fragmentList.size - 1].handleUrlLoading(view, url)
            }
        }

        // Check About-blank
        val path = Uri.parse(url).path
        val isMainFrame: Boolean = (!TextUtils.isEmpty(path) && path != "/")

        if (!isMainFrame) return

        // Skip the page whose load failed
        if (url == errorURL) {
            // Clearing makes the skip one-shot, so a later successful load of the same URL gets
            // full injection.
            errorURL = ""
            return
        }
        if (url.startsWith("data:text/html")) {
            return
        }
        try {
            // The native GET_DEVICEINFO call drives page setup: its result reaches
            // DeviceInfoCallback, which injects scripts and may reveal the view. A JsonException
            // is only logged.
            BMCManager.execNativeCall("GET_DEVICEINFO", JsonObject2(), DeviceInfoCallback(view, this, BMCManager))

        } catch (e: JsonException) {
            e.printStackTrace()
        }
        // super runs only on this path; each early return above skips it.
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        AppLog.debug(TAG, "onPageStarted in, url = $url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        AppLog.debug(TAG, "[onReceivedError] errorCode = " + error?.errorCode + ", description = " + error?.description + ", failingUrl = " + request?.url)
        // This records the failing URL of any resource, not just the main frame, and only the
        // latest one is kept. onPageFinished compares against it to skip injection for a failed
        // page.
        errorURL = request?.url.toString()
        try {
            // GET_DEVICEINFO is used only as a trigger here. MainFrameErrorCallback ignores its
            // result and acts only when the failed request was for the main frame.
            BMCManager.execNativeCall("GET_DEVICEINFO", JsonObject2(), MainFrameErrorCallback(request, view))
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every SSL error cancels the load, so pages with certificate problems fail rather than
        // proceed.
        handler.cancel()
    }

    /**
     * The key event is passed to the fragment owner, or for an activity owner to the last fragment
     * in BMCInit.fragmentList.
     */
    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        super.onUnhandledKeyEvent(view, event)
        if (fragment != null) {
            fragment!!.handleKeyEvent(event)
        } else if (bmcSlideFragmentActivity != null) {
            if (BMCInit.fragmentList.size > 0) {
                BMCInit.fragmentList[BMCInit.fragmentList.size - 1].handleKeyEvent(event)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        AppLog.debug(TAG, "shouldOverrideUrlLoading in, url = $url")
        var context: Context? = null

        if (url.startsWith("file://")) {
            return super.shouldOverrideUrlLoading(view, url)
        }
        if (url.startsWith("intent:")) {
            // intent processing
            val intent: Intent
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (e: URISyntaxException) {
                return false
            }
            // Adding BROWSABLE and clearing the component and selector makes the intent resolve
            // only through matching activity filters, not an explicit target named in the URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // An intent URL without a package returns false, so WebView handles the URL itself.
            if (TextUtils.isEmpty(intent.getPackage())) {
                return false
            }
            if (fragment != null) {
                context = fragment!!.activity
            } else if (bmcSlideFragmentActivity != null) {
                context = bmcSlideFragmentActivity
            }
            if (context != null) {
                val list = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                if (list.isEmpty()) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + intent.getPackage()
                            )
                        )
                    )
                } else {
                    context.startActivity(intent)
                }
                // If neither owner supplies a context, control falls through to the default
                // handling at the end.
                return true
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // URL processing
            val uri: Uri
            if (fragment != null) {
                context = fragment!!.activity
            } else if (bmcSlideFragmentActivity != null) {
                context = bmcSlideFragmentActivity
            }
            uri = Uri.parse(url)

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Every http(s) navigation is opened through ACTION_VIEW in a new task, and the
            // context must be non-null here.
            context!!.startActivity(intent)
            return true

        } else if (url.startsWith("mcnc")) {
            if (fragment != null) {
                // Custom "mcnc" URLs are handed to the owner's loadUrl and are never loaded by
                // WebView.
                fragment!!.loadUrl(view, url)
            } else if (bmcSlideFragmentActivity != null) {
                if (BMCInit.fragmentList.size > 0) {
                    BMCInit.fragmentList[BMCInit.fragmentList.size - 1].loadUrl(view, url)
                }
            }
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Runs after the GET_DEVICEINFO native call completes for a finished page and holds what it
     * needs to inject scripts and show the view.
     */
    private class DeviceInfoCallback(
        private val view: WebView,
        private val webViewClient: BMCWebViewClient,
        private val manager: BMCManager
    ) : PluginCallback {
        override fun onResult(eventName: String?, message: String?, json: JsonObject2?) {
            (view as BmcWebView).isLoaded = true
            val mHandler = Handler(Looper.getMainLooper())
            // Script evaluation and view changes are posted to the main looper because WebView
            // calls must run on the UI thread.
            mHandler.post { showDeviceInfo(json, view, webViewClient, manager) }
        }

        /**
         * Callback function to show webView after successful javascript injection to set up bizMOB SDK
         *
         * @param json JSON data related to device information.
         */
        private fun showDeviceInfo(json: JsonObject2?, view: WebView, client: BMCWebViewClient, manager: BMCManager) {
            try {
                // These defaults apply when the fragment arguments lack the keys: animation on,
                // effect "none", and empty data and callback values.
                var animation = true
                var data = ""
                var effect: String? = "none"
                var callbackEventName = ""
                var callbackData = ""

                AppLog.info(TAG, "================================== javascript:bizMOB.Device.Info = $json")

                // Device info is assigned first, so it is already set when the onReady handlers
                // run.
                BMCUtil.evaluateScript(view, "javascript:bizMOB.Device.Info = $json")

                if (client.fragment != null) {
                    // The fragment must have arguments; otherwise the !! throws and the outer
                    // catch ends the whole step.
                    val b = client.fragment!!.arguments!!
                    // A positive frameCount is copied from the arguments; anything else, including
                    // a missing key, sets 0.
                    if (b.getInt("frameCount") > 0) {
                        client.fragment!!.frameCount = b.getInt("frameCount")
                    } else {
                        client.fragment!!.frameCount = 0
                    }
                    if (b.containsKey("animation")) {
                        animation = b.getBoolean("animation")
                    }
                    if (b.getString("effect") != null) {
                        effect = b.getString("effect")
                    }
                    if (b.getString("data") != null) {
                        data = b.getString("data", "")
                    }
                    if (b.getString("dataKey") != null) {
                        b.getString("dataKey")
                        b.remove("dataKey")
                    }
                    if (b.getString("callback") != null) {
                        b.getString("callback")
                    }
                    // The external callback name and data are removed after reading, so a later
                    // page finish on the same fragment does not deliver them again.
                    if (b.getString("external_callback") != null) {
                        callbackEventName = b.getString("external_callback")!!
                        b.remove("external_callback")
                    }
                    if (b.getString("external_data") != null) {
                        callbackData = b.getString("external_data")!!
                        b.remove("external_data")
                    }

                    // FStorage and onReady are sent only when pageCount is 0. onReady is sent from
                    // the FStorage evaluation's result callback, so it follows FStorage; empty
                    // data becomes "{}", giving "{message:{}}".
                    if (client.fragment!!.pageCount == 0) {
                        AppLog.info(TAG, "================================== javascript:bizMOB.FStorage = " + manager.getPreferences()?.let { PreferenceJson.toJson(it) })

                        BMCUtil.evaluateScript(
                            view, "javascript:bizMOB.FStorage = " + manager.getPreferences()?.let { PreferenceJson.toJson(it) },
                            ValueCallback<String> { s ->
                                AppLog.debug(BMCUtil.TAG, "FStorage onReceiveValue data == $s")

                                data = if (data.isNotEmpty()) data else "{}"
                                AppLog.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:$data});")
                                BMCUtil.evaluateScript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:$data});")
                            }
                        )

                        // These scripts are issued right away, not from the FStorage callback, so
                        // they do not wait for onReady. onPush and onFcmPush go through
                        // EventManager, and any other name goes through CallbackManager with that
                        // name as the callback.
                        if (!TextUtils.isEmpty(callbackEventName)) {
                            if (callbackEventName == "onPush") {
                                callbackData = if (callbackData.isNotEmpty()) callbackData else "{}"
                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:$callbackData});"
                                )
                                BMCUtil.evaluateScript(
                                    view,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:$callbackData});"
                                )
                            } else if (callbackEventName == "onFcmPush") {
                                callbackData = if (callbackData.isNotEmpty()) callbackData else "{}"
                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:$callbackData});"
                                )
                                BMCUtil.evaluateScript(
                                    view,
                                    "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:$callbackData});"
                                )
                            } else {
                                callbackData = if (callbackData.isNotEmpty()) callbackData else "{}"
                                AppLog.debug(
                                    TAG,
                                    "javascript:bizMOBCore.CallbackManager.responser({callback:'$callbackEventName'}, {message:$callbackData}, {});"
                                )
                                BMCUtil.evaluateScript(
                                    view,
                                    "javascript:bizMOBCore.CallbackManager.responser({callback:'$callbackEventName'}, {message:$callbackData}, {});"
                                )
                            }
                        }
                    }
                } else {
                    // An activity owner with no fragment gets only an onReady event with an empty
                    // message and no FStorage.
                    if (client.bmcSlideFragmentActivity != null) {
                        AppLog.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:{}});")
                        BMCUtil.evaluateScript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:{}});")
                    }
                }

                // The reveal and entry animation run only for a fragment owner on its first
                // finished page, and never for a notice web view.
                if (!(client.fragment != null && client.isFirst && !client.webView.isNoticeWebView)) return
                client.isFirst = false
                val context = client.fragment!!.activity
                if (context != null && !context.isFinishing) {
                    // This code is already on the main thread, so runOnUiThread makes the view
                    // visible at once.
                    context.runOnUiThread { showFragmentView(client) }
                    if (client.fragment!!.isBMCWebFragment) {

                        // Unknown effects keep "slide_in_right", and "none" in any letter case
                        // turns the animation off. The other matches are case-sensitive, so "FADE"
                        // gives "slide_in_right".
                        var animName = "slide_in_right"
                        when {
                            effect == "top" -> animName = "slide_in_top"
                            effect == "bottom" -> animName = "slide_in_bottom"
                            effect == "right" -> animName = "slide_in_right"
                            effect == "left" -> animName = "slide_in_left"
                            effect == "fade" -> animName = "anim_fade_in"
                            effect.equals("none", ignoreCase = true) -> animName = ""
                        }
                        AppLog.debug(TAG, "animationName = $animName")
                        if (animation && animName != "") {
                            // The animation resource is looked up by name under the "anim" type,
                            // using the activity as the context.
                            val anim = AnimationUtils.loadAnimation(
                                context, ResourceUtil.getResourceId(context, "anim", animName)
                            )

                            client.fragment!!.view!!.animation = anim
                            client.fragment!!.view!!.animate()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                // Any failure in this step, including a !! on missing arguments or view, is only
                // logged.
                e.printStackTrace()
            }
        }

        /**
         * Makes the view of the fragment that contains the webView visible.
         */
        private fun showFragmentView(webViewClient: BMCWebViewClient) {
            // The fragment and its view must both be non-null at this point.
            val fragmentView: View = webViewClient.fragment!!.view!!
            fragmentView.visibility = View.VISIBLE
        }
    }


    /**
     * Only the fact that the native call returned matters; its event name, message and JSON are
     * ignored.
     */
    class MainFrameErrorCallback(
        private val request: WebResourceRequest?,
        private val view: WebView?
    ) : PluginCallback {
        override fun onResult(eventName: String?, message: String?, json: JsonObject2?) {
            try {
                if (request != null && request.isForMainFrame) {
                    val mHandler = Handler(Looper.getMainLooper())
                    // The reset runs on the main thread because it ends in WebView.loadUrl, and it
                    // is skipped for subresource failures.
                    mHandler.post { resetVersionsAndReload(view) }
                }
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }

        /**
         * Callback function that resets the current web page version and reloads a new web page.
         */
        private fun resetVersionsAndReload(view: WebView?) {
            // This is the same reset as resetContentsAndReload, done through BMCManager's config.
            // A null view skips the reload but keeps the zeroed versions.
            BMCManager.getAppConfig()!!.contentsMinorVersion = "0"
            BMCManager.getAppConfig()!!.contentsMajorVersion = "0"
            BMCManager.getAppConfig()!!.putSetting("contents_major_version", "0")
            BMCManager.getAppConfig()!!.putSetting("contents_minor_version", "0")

            view?.loadUrl(AppUrls.getIndexUrl())
        }
    }

    companion object {
        /**
         * Log tag shared by the client and its nested callbacks.
         */
        private const val TAG = "BMCWebViewClient"
    }
}
