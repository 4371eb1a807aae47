package com.galvetia.bizmob.view

import config.AppUrls

/** The launcher page (LAUNCHER_FRAGMENT): a web page that loads the app's start page itself. */
class SplashFragment : MainFragment() {

    override fun initialize() {
        fWebView?.loadUrl(AppUrls.getIndexUrl())
    }
}
