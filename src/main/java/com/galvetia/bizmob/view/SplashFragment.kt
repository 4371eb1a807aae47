package com.galvetia.bizmob.view

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.webkit.WebView
import android.widget.TextView
import config.AppUrls

/** The launcher page (LAUNCHER_FRAGMENT): a web page that loads the app's start page itself. */
class SplashFragment : MainFragment() {
    /** The launcher's download progress (bar and percent text), when it shows one; S3_DOWNLOAD drives it. */
    var progressBar: ProgressBar? = null
    var tvPer: TextView? = null
    /** The "(1/2)" count of the update's downloads, set by S3_UPDATE. */
    var tvPerCount: TextView? = null
    private var updateView: View? = null
    private val main = Handler(Looper.getMainLooper())

    override fun initialize() {
        assetWebView = fWebView
        fWebView?.loadUrl(AppUrls.getIndexUrl())
    }

    /** Step [step] of the start: the update view shows while [updating]. */
    fun setSplash(step: Int, updating: Boolean) {
        main.post { updateView?.visibility = if (updating) View.VISIBLE else View.GONE }
    }

    /** Shows the update's progress: a bar, its percent and the download count, above the page. */
    fun setUpdateView() {
        main.post {
            val root = view as? ViewGroup ?: return@post
            if (updateView != null) return@post
            val ctx = root.context
            val box = LinearLayout(ctx)
            box.orientation = LinearLayout.HORIZONTAL
            val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 100
            box.addView(bar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val per = TextView(ctx)
            val count = TextView(ctx)
            box.addView(per)
            box.addView(count)
            root.addView(box, 0)
            progressBar = bar
            tvPer = per
            tvPerCount = count
            updateView = box
        }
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
