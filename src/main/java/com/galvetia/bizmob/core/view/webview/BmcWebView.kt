/*
 * Provides a WebView preconfigured for the app's web fragments. The fragment constructor calls
 * configureWebView, which sets up cache, JavaScript, storage, zoom, file access, cookies and the
 * "BMCManager" JavaScript bridge, then attaches a BMCWebViewClient and BmcWebChromeClient pair.
 * setFragment later rebinds that pair to another fragment and replaces the bmcWebChromeClient
 * reference.
 */
package com.galvetia.bizmob.core.view.webview

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import app.web.BaseWebFragment

/**
 * 웹뷰 기본 클래스
 */
@SuppressLint("SetJavaScriptEnabled")
class BmcWebView : WebView {

    /**
     * Exposed to Java as a plain public field instead of getter and setter methods.
     */
    @JvmField
    var isNoticeWebView = false

    var isLoaded = false
    /**
     * The chrome client currently attached; configureWebView and setFragment replace it with a new
     * instance.
     */
    var bmcWebChromeClient: BmcWebChromeClient? = null

    // 현재 작업 중인 global page view
    private var fragment: BaseWebFragment? = null
    private var bmcSlideFragmentActivity: BMCSlideFragmentActivity? = null

    // onscrollchange callback
    var onScrollChangedCallback: ScrollChangedCallback?
        get() = null
        set(onScrollChangedCallback) {}

    fun getFragment(): BaseWebFragment? {
        return fragment
    }

    /**
     * The fragment must already be attached to an Activity, or the !! throws before configuration
     * runs.
     */
    constructor(fm: BaseWebFragment) : super(fm.activity!!) {
        fragment = fm
        configureWebView()
    }

    fun configureWebView() {
        // Together with LOAD_NO_CACHE below, every page load starts from the network instead of
        // stored copies.
        clearCache(true)

        isFocusable = true

        if (BMCInit.BUILD_MODE == "dev") {
            // WebView debugging is a process-wide static switch, so enabling it here affects every
            // WebView in the app.
            setWebContentsDebuggingEnabled(true) // remote debugging for dev mode
        }

        settings.defaultTextEncodingName = "UTF-8"
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        settings.databaseEnabled = true
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.loadWithOverviewMode = true // !!! 전체 화면을 표시하려면 true로 설정해야 함.
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.textZoom = 100
        settings.setSupportZoom(true)
        settings.displayZoomControls = false
        settings.setAllowContentAccess(true)
        settings.setAllowFileAccess(true)
        settings.setAllowFileAccessFromFileURLs(false)
        settings.setAllowUniversalAccessFromFileURLs(false)
		// Page JavaScript can call the BMCManager object through the global name "BMCManager".
		addJavascriptInterface(BMCManager, "BMCManager")

        // https 페이지에서 http 이미지는 로딩하고, http 스크립트는 차단하도록 설정.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        val cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it is passed this instance.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        //하드웨어 가속 적용을 위한 코드
        this.setLayerType(LAYER_TYPE_HARDWARE, null)

        // Chromium
        if (fragment != null) {
            setWebViewClient(BMCWebViewClient(fragment, this))
            bmcWebChromeClient = BmcWebChromeClient(fragment!!.activity!!, this)
            setWebChromeClient(bmcWebChromeClient)
        } else if(bmcSlideFragmentActivity != null) {
            setWebViewClient(BMCWebViewClient(bmcSlideFragmentActivity, this))
            bmcWebChromeClient = BmcWebChromeClient(bmcSlideFragmentActivity!!, this)
            setWebChromeClient(bmcWebChromeClient)
        }

        setBackgroundColor(Color.WHITE)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
    }

    interface ScrollChangedCallback {
    }

    fun setFragment(frag: BaseWebFragment?) {
        fragment = frag
        // frag must be non-null and attached to an Activity, otherwise the !! throws.
        bmcWebChromeClient = BmcWebChromeClient(fragment!!.activity!!, this)
        setWebViewClient(BMCWebViewClient(fragment, this))
        setWebChromeClient(bmcWebChromeClient)
    }
}
