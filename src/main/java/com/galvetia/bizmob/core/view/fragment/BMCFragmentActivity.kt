/*
 * Hosts a stack of web pages kept as BaseWebFragment instances in the shared list
 * BMCInit.fragmentList, whose last element is the page on top and receives touches,
 * session-timeout messages and activity results. pushFragment, popFragment, openPage,
 * openIndexPage and showLauncher change that list and the fragment transactions on content_frame
 * together, and keep BMCManager pointed at the page that ends on top. Before the activity is
 * attached, its context is rebuilt with the stored locale. onCreate saves the window's original
 * bar state and applies the status bar mode from AppUrls, which pages can later replace through
 * applyStatusBarStyle. onNewIntent turns session-timeout and kill_type extras into a timeout
 * message, a finish or a launcher rebuild.
 */
package com.galvetia.bizmob.core.view.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PersistableBundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.session.SessionObserver
import config.AppUrls
import json.JsonException
import json.JsonObject2
import log.AppLog
import resource.AssetDrawables
import resource.ResourceUtil
import storage.StoragePaths
import app.web.BaseWebFragment

open class BMCFragmentActivity : FragmentActivity() {

    /**
     * Guards onStart so the session window callback is installed only once per activity instance,
     * even though onStart runs again after every stop.
     */
    private var isSObserverInit = false
    /**
     * Spinner-style dialog and horizontal bar dialog (max 100), both created lazily; once created,
     * each getter hands back the same instance.
     */
    private var progressDialog: Dialog? = null
    /**
     * When true, attachBaseContext passes the base context through unchanged, with no locale
     * applied.
     */
    private var skipAttachBaseLogic = false
    private var progressBar: Dialog? = null
    @JvmField
    var originLayoutInDisplayCutoutMode: Int = 0
    @JvmField
    var originStatusBarColor: Int = 0
    @JvmField
    var originSystemUiVisibility: Int = 0
    private var progress: Int? = 0
    /**
     * Read only in attachBaseContext on API 24 and up, so changing it affects only contexts
     * attached after the change.
     */
    private var setDefaultLocaleList = true

    /**
     * Tells the last page in the list that it is visible again by calling onHiddenChanged(false)
     * directly, not through a fragment transaction; the list must not be empty.
     */
    private fun showTopFragment() {
        val lastFragment = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
        lastFragment.onHiddenChanged(false)
    }

    private fun restartLauncherOnUi(activity: BMCFragmentActivity) {
        activity.showLauncher()
    }

    /**
     * Wraps the base context in a configuration context whose locale comes from
     * StoragePaths.LOCALE, so resources this activity loads follow the stored language and not the
     * system one.
     */
    override fun attachBaseContext(baseContext: Context) {
        if (skipAttachBaseLogic) {
            super.attachBaseContext(baseContext)
            return
        }

        val config = android.content.res.Configuration()
        val locale = BMCUtil.parseLocale(StoragePaths.LOCALE)

        val newContext = if (Build.VERSION.SDK_INT >= 24) {
            config.setLocale(locale)
            // LocaleList.setDefault changes the process-wide default, not just this context, so
            // later Locale-dependent formatting anywhere in the app also follows the stored
            // locale.
            if (setDefaultLocaleList) {
                    val locales = LocaleList(locale)
                    LocaleList.setDefault(locales)
                    config.setLocales(locales)
            }
            baseContext.createConfigurationContext(config)

        } else {
            config.setLocale(locale)
            baseContext.createConfigurationContext(config)
        }
        super.attachBaseContext(newContext)
    }

    /**
     * The original status bar colour, UI visibility and cutout mode are saved before
     * applyStatusBarMode changes them. Below API 28 the cutout mode stays 0. (This was the
     * persistable onCreate, which only persistableMode activities get, so it never ran.)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 현재 상태 저장

        originStatusBarColor = window.statusBarColor
        originSystemUiVisibility = window.decorView.systemUiVisibility
        // layoutInDisplayCutoutMode exists only from API 28, so below that the saved value keeps
        // its initial 0.
        if (Build.VERSION.SDK_INT >= 28) {
            originLayoutInDisplayCutoutMode = window.attributes.layoutInDisplayCutoutMode
        }

        applyStatusBarMode(AppUrls.STATUS_BAR_MODE, AppUrls.STATUS_BAR_LIGHT_MODE)
    }


    fun setDefaultLocaleList(defaultLocaleList: Boolean) {
        this.setDefaultLocaleList = defaultLocaleList
    }

    /**
     * DEFAULT and EXTEND show the status bar and FULL hides all system bars, which a swipe reveals
     * for a moment; any other mode string leaves bar visibility as it is and uses the automatic
     * style. The chosen style goes to enableEdgeToEdge, and padding is then set from the insets
     * each time they change.
     */
    fun applyStatusBarMode(mode: String, isLightMode: Boolean) {

        // Below API 30 the window is set to resize for the keyboard; from 30 on, the IME inset
        // handled in applyInsetsPadding plays that part.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        var statusBarStyle = SystemBarStyle.auto(0, 0)

        when {
            mode.equals("DEFAULT", ignoreCase = true) -> {
                // 기본모드
                statusBarStyle = SystemBarStyle.auto(0, 0)
                controller.show(WindowInsetsCompat.Type.statusBars())
            }

            mode.equals("FULL", ignoreCase = true) -> {
                // 상하단 컨텐츠 영역 포함 전체 화면 모드
                statusBarStyle = SystemBarStyle.auto(0, 0)
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE // 시스템 바 토글
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }

            mode.equals("EXTEND", ignoreCase = true) -> {
                // 상단 영역까지 컨텐츠 영역으로 확장
                statusBarStyle = if (isLightMode) SystemBarStyle.light(0, 0) else SystemBarStyle.dark(0)
                controller.show(WindowInsetsCompat.Type.statusBars())
            }



        }

        enableEdgeToEdge(statusBarStyle)
        // Setting this listener replaces any earlier one on the content view, so each call leaves
        // only the padding rule of the latest mode; the content view must already exist, or the !!
        // throws.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!) { v, insets ->
            applyInsetsPadding(mode, v, insets)
        }
    }

    /** STATUS_BAR: the page's mode and light mode, then its colour ("#RRGGBB"; empty keeps it). */
    fun applyStatusBarStyle(mode: String, bgColor: String, isLightMode: Boolean) {
        applyStatusBarMode(mode, isLightMode)
        // Runs after applyStatusBarMode so the colour overrides the one enableEdgeToEdge set; a
        // string parseColor cannot read throws IllegalArgumentException to the caller.
        if (bgColor.isNotEmpty()) window.statusBarColor = android.graphics.Color.parseColor(bgColor)
    }

    /**
     * Pads the content view so it sits clear of the bars, keeping its left and right padding.
     * Example: status bar 24, navigation bar 48, keyboard 300 open; DEFAULT gives top 24 and
     * bottom 300, while EXTEND with the keyboard closed gives top 0 and bottom 48. The insets are
     * returned unconsumed, so child views still receive them.
     */
    private fun applyInsetsPadding(mode: String, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

        val top     = if (mode.equals("EXTEND", ignoreCase = true)) 0 else systemBars.top
        val bottom  = if (imeVisible) ime.bottom else systemBars.bottom

        v.setPadding(v.paddingLeft, top, v.paddingRight, bottom)
        return insets
    }

    override fun onStart() {
        super.onStart()
        if (!isSObserverInit) {
            SessionObserver.installWindowCallback(this)
            isSObserverInit = true
        }
        // Called on every start, but the dialogs are built only when their fields are still null.
        initProgressDialogs()
    }

    fun initProgressDialogs() {
        if (progressBar == null) {
            progressBar = ProgressDialog(this)
            (progressBar as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (progressBar as ProgressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")))
            (progressBar as ProgressDialog).max = 100
            (progressBar as ProgressDialog).setCancelable(false)
            (progressBar as ProgressDialog).isIndeterminate = false
        }
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            (progressDialog as ProgressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")))
            (progressDialog as ProgressDialog).setCancelable(false)
            (progressDialog as ProgressDialog).isIndeterminate = false
        }
    }

    /**
     * Builds the horizontal bar, non-cancelable and starting at 0 of 100, if onStart has not built
     * it yet; the message comes from the "pleaseWait" string found through ResourceUtil.
     */
    fun getProgressBar(): Dialog {
        if (progressBar == null) {
            progressBar = ProgressDialog(this)
            (progressBar as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (progressBar as ProgressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")))
            (progressBar as ProgressDialog).max = 100
            (progressBar as ProgressDialog).setProgress(0)
            (progressBar as ProgressDialog).setCancelable(false)
            (progressBar as ProgressDialog).isIndeterminate = false
        }
        return progressBar!!
    }

    /**
     * Same lazy pattern for the spinner dialog, which has no maximum or progress style.
     */
    fun getProgressDialog(): Dialog {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            (progressDialog as ProgressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")))
            (progressDialog as ProgressDialog).setCancelable(false)
            (progressDialog as ProgressDialog).isIndeterminate = false
        }
        return progressDialog!!
    }

    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, such as the external_callback and external_data
        // extras in showLauncher, see this intent instead of the one that first started the
        // activity.
        setIntent(intent)
        val extras = intent.extras
        if (extras != null) {
            // A session timeout takes precedence: when the flag is set, kill_type is not looked
            // at.
            if (extras.getBoolean("session_timeout", false)) {
                notifySessionTimeout()
            } else if (extras.getString("kill_type", "") == "exit" || extras.getString("kill_type", "") == "kill") {
                // exit and kill empty the page list and finish the activity, with no fragment
                // transaction.
                clearFragments()
            } else if (extras.getString("kill_type", "") == "restart" || extras.getString("kill_type", "") == "logout") {
                // restart and logout rebuild the stack from the launcher page on the UI thread.
                runOnUiThread { restartLauncherOnUi(this@BMCFragmentActivity) }
            } else if (extras.getString("kill_type", "") == "refresh") {
            }
        }
    }



    /**
     * Sends the touch to the page on top together with the window callback; subclasses may
     * override where touches go.
     */
    open fun dispatchTouchToTop(callback: Window.Callback, ev: MotionEvent): Boolean {
        val lastFragment = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
        return lastFragment.dispatchTouchEvent(callback, ev)
    }

    /**
     * Closes the top page and reopens the one below it. params may hold callback and message,
     * which are handed to that page, plus effect or animation for the exit animation. A
     * JsonException while reading callback or message is caught at the end, so nothing is removed.
     */
    fun popFragment(params: JsonObject2) {
        var tran = supportFragmentManager.beginTransaction()
        var message = ""
        var cbID = ""
        try {
            val callbackExists = params.has("callback")
            cbID =  if (callbackExists) params.getString("callback") else ""
            val messageExists = params.has("message")
            message =  if (messageExists) params.get("message").toString()  else ""

            // animation is true when it is absent or cannot be read as a boolean.
            val animation =
                if (params.has("animation")) {
                    try {
                        params.getBoolean("animation")
                    } catch (e2: JsonException) {
                        e2.printStackTrace()
                        true
                    }
                } else {
                    true
                }

            // A present effect always wins over animation: top, bottom, right, left and fade slide
            // or fade the closing page out while the revealed page holds, and none or any other
            // value uses no custom animation.
            if (params.has("effect")) {
                try {
                    val effect: String = params.getString("effect")
                    if (effect == "top") {
                        tran  = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "anim_slide_out_top"))
                    } else if (effect == "bottom") {
                        tran  = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "anim_slide_out_bottom"))
                    } else if (effect == "right") {
                        tran  = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "anim_slide_out_right"))
                    } else if (effect == "left") {
                        tran  = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "anim_slide_out_left"))
                    } else if (effect == "fade") {
                        tran  = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "anim_fade_out"))
                    } else if (effect.equals("none", ignoreCase = true)) {
                    } else {
                    }
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            } else if (animation) {
                tran = tran.setCustomAnimations(ResourceUtil.getResId(applicationContext, "anim", "hold"), ResourceUtil.getResId(applicationContext, "anim", "zoom_exit"))
            }
            // Example: with [A, B, C], C is removed and B shown; B is set in BMCManager and gets
            // the callback while still at size - 2, then C leaves the list, so size - 1 below is
            // B.
            if (BMCInit.fragmentList.size > 1) {
                val nextFrag = BMCInit.fragmentList[BMCInit.fragmentList.size - 2]
                val currentFrag = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
                tran.remove(currentFrag).show(nextFrag).commit()

                BMCManager.setFragment(BMCInit.fragmentList[BMCInit.fragmentList.size - 2])
                BMCManager.setFWebView(BMCInit.fragmentList[BMCInit.fragmentList.size - 2].fWebView)
                BMCInit.fragmentList[BMCInit.fragmentList.size - 2].setCallback(cbID, message)
                BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)

                // Posted to the UI thread because the revealed page's onHiddenChanged(false) is
                // called directly rather than by the transaction.
                runOnUiThread { showTopFragment() }

                BMCInit.fragmentList[BMCInit.fragmentList.size - 1].applyOrientation()
            } else {
                // With one page or none there is nothing below to return to, so the list is
                // cleared and the activity finishes.
                clearFragments()
                if (BMCInit.fragmentList.isNotEmpty()) {
                    BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /** NAVIGATION by index: the page at that place in the stack shows, those above it go. */
    fun openIndexPage(index: Int, callback: String, message: String?, param: JsonObject2) {
        moveToPage(index, callback, message)
    }

    /** NAVIGATION by page_name: the topmost page of that name shows, those above it go. */
    fun openPage(serviceName: String?, param: JsonObject2, pageName: String, callback: String, message: String?) {
        // indexOfLast gives -1 when no page has that name, which moveToPage treats as out of
        // range, so nothing happens.
        moveToPage(BMCInit.fragmentList.indexOfLast { it.pageName == pageName }, callback, message)
    }

    /** An index outside the stack does nothing. The page shown gets callback with message. */
    private fun moveToPage(index: Int, callback: String, message: String?) {
        if (index < 0 || index >= BMCInit.fragmentList.size) return
        val tran = supportFragmentManager.beginTransaction()
        // Example: with [A, B, C, D] and index 1, D and then C leave both the list and the
        // transaction, leaving [A, B]; an index equal to the top removes nothing and only shows
        // that page and sends it the callback.
        while (BMCInit.fragmentList.size - 1 > index) {
            tran.remove(BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1))
        }
        val target = BMCInit.fragmentList[index]
        tran.show(target).commit()
        BMCManager.setFragment(target)
        BMCManager.setFWebView(target.fWebView)
        // A null message is sent as an empty string.
        target.setCallback(callback, message ?: "")
        runOnUiThread { showTopFragment() }
    }

    /**
     * Needs a non-null fragment and at least one page already in the list. The current page is
     * only told it is hidden through onHiddenChanged(true); its view stays in content_frame under
     * the new page.
     */
    fun pushFragment(fragment: BaseWebFragment?, params: JsonObject2?) {
        var tran = supportFragmentManager.beginTransaction()

        val currentFrag = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]

        runOnUiThread { hideFragment(currentFrag) }

        tran.add(ResourceUtil.getId(
            this@BMCFragmentActivity,
            "content_frame"
            )
            , fragment!!
            )
            .commit()

        BMCInit.fragmentList.add(fragment)
    }
    /**
     * Drops every page and starts over with a fresh launcher page. The orientation text from
     * BMCManager must be present and numeric, since !! and toInt throw otherwise.
     */
    fun showLauncher() {
        val orientation =  BMCManager.getManager()!!.getOrientation()!!.toInt()
        AssetDrawables.setOrientation(orientation)
        AppLog.refreshLogLevel()

        val fragmentManager = supportFragmentManager
        var tran = fragmentManager.beginTransaction()


        // Removals and the launcher add share one transaction, so the old pages go and the new one
        // appears in one commit.
        while (BMCInit.fragmentList.size >= 1) {
            tran.remove(BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
            BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)
        }

        // LAUNCHER_FRAGMENT is built by reflection and needs an accessible no-argument
        // constructor; if building fails the result is null and the !! on the arguments line
        // throws.
        val launcherFragment: BaseWebFragment? = try {
            val launcherCls = BMCInit.LAUNCHER_FRAGMENT!!
            launcherCls.newInstance() as BaseWebFragment
        } catch (e: InstantiationException) {
            e.printStackTrace()
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        }

        val launcherIntent = intent
        val launcherFragmentArgs = Bundle()

        if (
            @Suppress("DEPRECATION")
            (
                    resources.getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE)) {

            launcherFragmentArgs.putString("orientation", "landscape")
        } else if (
            @Suppress("DEPRECATION")
            (
                    resources.getConfiguration().orientation ==
                            Configuration.ORIENTATION_PORTRAIT)) {

            launcherFragmentArgs.putString("orientation", "portrait")
        } else {
            launcherFragmentArgs.putString("orientation", "portrait")
        }

        launcherFragmentArgs.putString("page_name", "index")
        launcherFragmentArgs.putString("callback", "onReady")
        launcherFragmentArgs.putString("data", "")
        launcherFragmentArgs.putString("dataKey", "")

        // Extras missing from the current intent are stored as null strings.
        launcherFragmentArgs.putString("external_callback", launcherIntent.getStringExtra("external_callback"))
        launcherFragmentArgs.putString("external_data", launcherIntent.getStringExtra("external_data"))

        launcherFragment!!.arguments = launcherFragmentArgs
        // commitAllowingStateLoss lets this commit run even after the state has been saved, for
        // example when a restart arrives through onNewIntent, without the IllegalStateException a
        // plain commit would throw.
        tran.add(ResourceUtil.getId(this, "content_frame")
            , launcherFragment
            , "center").commitAllowingStateLoss()

        BMCInit.fragmentList.add(launcherFragment)
    }

    private fun hideFragment(hideFragment: BaseWebFragment) {
        hideFragment.onHiddenChanged(true)
    }

    /**
     * Only the shared list is emptied; the fragments themselves go away with the finishing
     * activity.
     */
    fun clearFragments() {
        BMCInit.fragmentList.clear()
        finish()
    }

    /**
     * Sends onSessionTimeout with a JSON body holding sec from SessionObserver.getTime() to the
     * top page; any exception, including an empty page list, is printed and swallowed.
     */
    fun notifySessionTimeout() {
        try {
            val param = JsonObject2()
            param.put("sec", SessionObserver.getTime())
            BMCInit.fragmentList[BMCInit.fragmentList.size - 1].sendMessage("onSessionTimeout", param.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * From the OLD BMCActivity: the result of a screen that a plugin started from the activity (an
     * SDK given only the Activity) goes to the running plugin of the top page, once.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no pages there is nothing to forward to, so the result is dropped after the default
        // handling.
        val top = BMCInit.fragmentList.lastOrNull() ?: return
        top.getRunningTask()?.onActivityResult(requestCode, resultCode, data)
        top.setRunningTask(null)
    }
}
