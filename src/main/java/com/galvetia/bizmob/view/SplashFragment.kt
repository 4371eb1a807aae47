package com.galvetia.bizmob.view

import android.app.Activity
import android.webkit.WebView
import config.AppUrls

/** The launcher page (LAUNCHER_FRAGMENT): a web page that loads the app's start page itself. */
class SplashFragment : MainFragment() {

    override fun initialize() {
        assetWebView = fWebView
        fWebView?.loadUrl(AppUrls.getIndexUrl())
    }

    // What AppInfoPageClient reads: the splash's web view, whether the page gets the app info, the
    // activity, and the error code and text the page shows.
    var assetWebView: WebView? = null
    var isShowConfig = true
    val mActivity: Activity get() = requireActivity()
    val errorCode = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "" }
    val errorText = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = "" }
    private val appInfoPageClient by lazy { AppInfoPageClient(errorCode, this, errorText) }

    /** A finished page load (the app's web view client calls this) also goes to AppInfoPageClient. */
    override fun handleUrlLoading(view: WebView?, url: String?) {
        super.handleUrlLoading(view, url)
        appInfoPageClient.onPageFinished(view, url)
    }
}
