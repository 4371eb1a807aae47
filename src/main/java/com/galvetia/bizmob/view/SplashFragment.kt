package com.galvetia.bizmob.view

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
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
}
