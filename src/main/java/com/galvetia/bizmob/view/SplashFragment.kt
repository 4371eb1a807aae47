package com.galvetia.bizmob.view

import android.widget.ProgressBar
import android.widget.TextView
import config.AppUrls

/** The launcher page (LAUNCHER_FRAGMENT): a web page that loads the app's start page itself. */
class SplashFragment : MainFragment() {
    /** The launcher's download progress (bar and percent text), when it shows one; S3_DOWNLOAD drives it. */
    var progressBar: ProgressBar? = null
    var tvPer: TextView? = null

    override fun initialize() {
        fWebView?.loadUrl(AppUrls.getIndexUrl())
    }
}
