/*
 * Bridges the WebView's browser-side callbacks to the hosting Activity: JavaScript alert and
 * confirm dialogs, console logging, geolocation prompts, file picking and full-screen video.
 * Full-screen video uses the customView, fullscreenContainer, customViewCallback and
 * originalOrientation fields, which onShowCustomView fills and onHideCustomView clears, so the two
 * calls must alternate. setFullscreen toggles the window flag for both. File picking hands its
 * callback to the Activity, which must be a BMCSlideFragmentActivity and is expected to deliver
 * the picked result.
 */
package com.galvetia.bizmob.core.view.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import log.AppLog
import json.JsonObject2

/**
 * 웹 크롬 클라이언트
 */
class BmcWebChromeClient(
    private val activity: Activity,
    private val webView: BmcWebView
) : WebChromeClient() {

    private val MAX_QUOTA: Long = 100L * 1024 * 1024 // 100 MB

    /**
     * Requested orientation saved by onShowCustomView and restored by onHideCustomView; zero until
     * the first full-screen view is shown.
     */
    private var originalOrientation = 0
    /**
     * Non-null exactly while a full-screen view is shown; both show and hide use it as the guard.
     */
    private var customView: View? = null
    private var fullscreenContainer: FrameLayout? = null
    private var customViewCallback: CustomViewCallback? = null

    private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )

    // full screen mode (video, youtube...)
    private fun setFullscreen(enabled: Boolean) {

        // Changing window.attributes in place has no effect until it is assigned back to the
        // window at the end.
        val window = activity.window
        val winParams = window.attributes
        val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN

        if (enabled) {
            winParams.flags = winParams.flags or bits

        } else {
            // Clears only the FLAG_FULLSCREEN bit and keeps every other window flag.
            winParams.flags = winParams.flags and bits.inv()

            // onHideCustomView calls this before nulling customView, so the view still exists here
            // and its system UI flags can be reset.
            if (customView != null) {
                customView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        window.attributes = winParams
    }

    /**
     * Application provides a Bitmap that will be displayed during video buffering.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        // WebView asks for a poster while video buffers; a 10x10 ARGB_8888 bitmap is blank, so
        // nothing visible is shown in place of the default poster.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    private var videoProgressView: View? = null

    override fun getVideoLoadingProgressView(): View? {
        // The view is cached in videoProgressView, so later calls return the same instance instead
        // of building a new one.
        if (videoProgressView == null) {
            // 가운데 정렬된 레이아웃에 progressbar 를 담아 한 번만 생성한다.
            val rl = LinearLayout(activity)
            rl.orientation = LinearLayout.VERTICAL
            val rlp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT)
            rl.layoutParams = rlp
            val pgBar = ProgressBar(activity)
            val pgbLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            pgbLp.gravity = Gravity.CENTER
            pgBar.layoutParams = pgbLp
            rl.addView(pgBar)
            videoProgressView = rl
        }
        return videoProgressView
    }

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        // Maps the console level to one letter, for example WARNING becomes "W" and DEBUG falls
        // through to "D"; logUtil later receives it lowercased as "w".
        var strLevel = "D"
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            strLevel = "E"
        } else if (message.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
            strLevel = "L"
        } else if (message.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
            strLevel = "T"
        } else if (message.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            strLevel = "W"
        } else {
            strLevel = "D"
        }

        if(AppLog.logging) {
            AppLog.logBuffer.append(
                "${AppLog.timestamp} ${strLevel}/chromium: ${message.message()}, source: ${message.sourceId()}, line: (${message.lineNumber()})"
                )
        }

        if(AppLog.isWriteFile) {

            // Writes to file only when the message's level appears in
            // AppLog.getConsoleLogLevelValues(); this line uses the full level name rather than
            // the single letter.
            for(logLevel in AppLog.getConsoleLogLevelValues()) {
                if(message.messageLevel() == logLevel) {
                    AppLog.writeAsync(
                        "${AppLog.timestamp} ${message.messageLevel()}/chromium: ${message.message()}, source: ${message.sourceId()}, line: (${message.lineNumber()})"
                        )
                }
            }
        }

        // Forwards every console message as a "log" event whenever logUtil is set, regardless of
        // the logging and file flags above.
        AppLog.logUtil?.let {
            val json = JsonObject2()
            json.put("log_level", strLevel.lowercase())
            json.put("log", "${AppLog.timestamp} ${strLevel}/chromium: ${message.message()}, source: ${message.sourceId()}, line: (${message.lineNumber()})")
            AppLog.logUtil!!.send("log", json)
        }

        return super.onConsoleMessage(message)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        allow: GeolocationPermissions.Callback
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, allow);
        // Only the app's own pages (http://localhost, served by BMCWebViewClient) get the location.
        allow.invoke(origin, Uri.parse(origin).host == "localhost", false);
    }

    override fun onHideCustomView() {
        // Without a shown custom view there is nothing to undo, and customViewCallback may be
        // null.
        if (customView == null) {
            return
        }

        setFullscreen(false)

        // Assumes the decor view is a FrameLayout, the same cast onShowCustomView used when adding
        // the container.
        val decorView = activity.window.decorView as FrameLayout
        decorView.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // WebView is told the custom view is gone only after the container is removed and the
        // fields are cleared, so a new onShowCustomView is accepted.
        customViewCallback!!.onCustomViewHidden();

        activity.requestedOrientation = originalOrientation
    }

    /**
     * 레이블이 "알림"인 알림사용자에 의해 확인되도록 경고 대화 상자를 표시합니다.
     */
    override fun onJsAlert(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // While the Activity is finishing, no dialog is created.
        if (activity.isFinishing == false) {
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setMessage(message)
            alertBuilder.setTitle("Alert")
            alertBuilder.setCancelable(true)
            alertBuilder.setPositiveButton(android.R.string.ok) { di, i ->
                result.confirm()
            }
            alertBuilder.setOnCancelListener { di ->
                result.cancel()
            }
            // Back confirms the alert and returns false, so the key is not consumed; every other
            // key is consumed by returning true.
            alertBuilder.setOnKeyListener { di, i, event ->
                if (i == KeyEvent.KEYCODE_BACK) {
                    result.confirm()
                    false
                } else true
            }
            alertBuilder.create()
            alertBuilder.show()

        }
        // Returning true tells WebView the app handles the alert instead of the default dialog.
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (!activity.isFinishing) {
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setMessage(message)
            alertBuilder.setTitle("Confirm")
            alertBuilder.setCancelable(true)
            alertBuilder.setPositiveButton(android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which -> result.confirm() })
            alertBuilder.setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which -> result.cancel() })
            // Cancelling the dialog, for example by touching outside it while it is cancelable,
            // resolves the JavaScript confirm() as false.
            alertBuilder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    result.cancel()
                }
            })
            alertBuilder.setOnKeyListener(
                DialogInterface.OnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.cancel()
                        return@OnKeyListener false
                    }
                    true
                })
            alertBuilder.create()
            alertBuilder.show()

        }
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        return super.onJsAlert(view, url, message, result)
    }


    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {

        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback!!.onCustomViewHidden();
            return
        }

        // Saves the current orientation before forcing landscape, so onHideCustomView can restore
        // it.
        originalOrientation = activity.requestedOrientation;
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val decorView = activity.window.decorView as FrameLayout

        // The container covers the whole decor view with a black background and swallows touches,
        // so the page underneath cannot be touched.
        fullscreenContainer = FullscreenContainer(activity)
        fullscreenContainer!!.addView(view, COVER_SCREEN_PARAMS);
        decorView.addView(fullscreenContainer, COVER_SCREEN_PARAMS)

        customView = view
        setFullscreen(true)
        customViewCallback = callback

        super.onShowCustomView(view, callback)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Throws ClassCastException if the host Activity is not a BMCSlideFragmentActivity.
        val fileCallback = (activity as BMCSlideFragmentActivity)!!.fileCallback
        // A pending earlier request is closed with null first, since WebView waits for a value on
        // each callback it hands out.
        fileCallback?.onReceiveValue(null)


        (activity as BMCSlideFragmentActivity)!!.fileCallback = filePathCallback

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Accepts any MIME type and, with EXTRA_ALLOW_MULTIPLE false, a single document.
        intent.setType("*/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)

        val chooserIntent = Intent.createChooser(intent, "파일 선택")

        (activity as BMCSlideFragmentActivity)!!.fileChooserLauncher.launch(chooserIntent)

        // Returning true tells WebView the chooser was shown and filePathCallback will be answered
        // later.
        return true
    }

    private class FullscreenContainer(ctx: Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        /**
         * Consuming every touch keeps taps from reaching views below the full-screen container.
         */
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            // As the container is not at the top of the view hierarchy, it consumes clicks anyway
            return true
        }
    }
}
