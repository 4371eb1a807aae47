/*
 * Leaves page-finished handling to the base WebViewClient and adds nothing of its own.
 */
package com.galvetia.bizmob.view

import android.webkit.WebView
import android.webkit.WebViewClient

internal class DefaultPageClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }
}
