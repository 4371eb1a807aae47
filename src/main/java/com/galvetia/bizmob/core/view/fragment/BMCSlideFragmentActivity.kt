/*
 * Hosts a stack of web fragments kept in BMCInit.fragmentList, with the last entry as the visible
 * top page. The back key goes first to the top fragment, and backPressed() pops the stack: it
 * removes the top, shows the one below and points BMCManager at it. The same activity manages left
 * and right slide-menu web views inside a DrawerLayout that onResume looks up, so the menu methods
 * need onResume to have run. It also relays web file-chooser results: the launcher registered in
 * onCreate hands the chosen URIs to fileCallback.
 */
package com.galvetia.bizmob.core.view.fragment

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.web.BaseWebFragment2
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.view.custom.DrawerLayout
import com.galvetia.bizmob.core.view.webview.BmcWebView
import json.JsonObject2
import resource.AssetDrawables
import resource.ResourceUtil

open class BMCSlideFragmentActivity : BMCFragmentActivity() {
    var drawerLayout: DrawerLayout? = null

    /**
     * Holds the pending web file-chooser callback; handleFileChooserResult clears it before
     * answering, so each callback gets exactly one reply.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration happens in onCreate because the activity result API needs launchers
        // registered before the activity is started.
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handleFileChooserResult(this, result)
        }
    }

    /** The back key goes to the top page first (BaseWebFragment2.backPressed, the in-app browser's handleBackPress, the payment page's backPressed), which may come back to backPressed(). */
    override fun onBackPressed() {
        val top = BMCInit.fragmentList.lastOrNull()
        if (top is BaseWebFragment2) top.backPressed()
        else if (top is com.galvetia.bizmob.view.internal.CustomInternalBrowserFragment) top.handleBackPress()
        else if (top is com.galvetia.bizmob.view.PaymentFragment) top.backPressed()
        else backPressed()
    }

    /**
     * With list [A, B, C], C is removed and B shown, BMCManager is pointed at B, the list becomes
     * [A, B], and B is told it is visible and reapplies its orientation.
     */
    fun backPressed() {
        if (BMCInit.fragmentList.size > 1) {
            supportFragmentManager.beginTransaction()
                .remove(BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
                .show(BMCInit.fragmentList[BMCInit.fragmentList.size - 2])
                .commit()

            // These indices are read before removeAt below; moving the removal earlier would make
            // size - 2 select the wrong fragment.
            BMCManager.setFragment(BMCInit.fragmentList[BMCInit.fragmentList.size - 2])
            BMCManager.setFWebView(BMCInit.fragmentList[BMCInit.fragmentList.size - 2].fWebView)

            BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)

            runOnUiThread {
                showTopFragment2()
            }

            // After the removal, size - 1 indexes the fragment that was just shown.
            BMCInit.fragmentList[BMCInit.fragmentList.size - 1].applyOrientation()
        } else {
            // Last remaining fragment: clear the fragments (which empties the list) and finish.
            clearFragments()
        }
    }

    /**
     * Calls onHiddenChanged(false) directly on the top fragment, and needs a non-empty list.
     */
    private fun showTopFragment2() {
        BMCInit.fragmentList[BMCInit.fragmentList.size - 1].onHiddenChanged(false)
    }

    override fun onResume() {
        super.onResume()

        // The drawer is found only on the first resume. The locked-closed mode stops user swipes,
        // but openDrawer below can still open menus from code.
        if (drawerLayout == null) {
            drawerLayout = findViewById<View>(ResourceUtil.getId(this, "dl_activity_main")) as DrawerLayout
            drawerLayout!!.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // This runs on each resume, so the window background follows the current night mode; any
        // value other than "night no" gets black.
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            // 라이트 모드일 때 처리
            val colorDrawable = ColorDrawable(Color.WHITE)
            window.setBackgroundDrawable(colorDrawable)
        } else {
            // 다크 모드일 때 처리
            val colorDrawable = ColorDrawable(Color.BLACK)
            window.setBackgroundDrawable(colorDrawable)
        }
    }

    // Slide menus (CREATE/SHOW/SEND_DATA/CLOSE_MENU_VIEW): a web view on the left or right edge
    // of the drawer; target_view names the side ("left" or "right").
    @JvmField var leftWebView: BmcWebView? = null
    @JvmField var rightWebView: BmcWebView? = null
    @JvmField var isLeftWebViewOpened = false
    @JvmField var isRightWebViewOpened = false
    /**
     * Set only through setSlideMode; it defaults to "push".
     */
    var slideMode = "push"
        private set

    /**
     * Any target other than "left" or "right" yields null.
     */
    private fun menuView(target: String): BmcWebView? = when (target) { "left" -> leftWebView; "right" -> rightWebView; else -> null }

    /** param: target_view, target_page (a contents page, as SHOW_WEB's). */
    fun createMenuView(param: JsonObject2) {
        val target = param.getString("target_view")
        // A menu already present on that side is removed, so creating it again replaces it rather
        // than stacking views.
        menuView(target)?.let { drawerLayout!!.removeView(it) }
        // The web view is built with the top fragment, so the fragment list must not be empty.
        val view = BmcWebView(BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
        val lp = androidx.drawerlayout.widget.DrawerLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
            if (target == "left") Gravity.START else Gravity.END)
        drawerLayout!!.addView(view, lp)
        // Any target other than "left" is placed at the END edge and stored as the right menu.
        if (target == "left") leftWebView = view else rightWebView = view
        AssetDrawables.getPageUrl(param.getString("target_page"))?.let { view.loadUrl(it) }
    }

    fun setSlideMode(mode: String) {
        slideMode = mode
    }

    /** Opens the menu (DrawerLayout takes no speed: it opens at once). */
    fun showMenuView(target: String, message: JsonObject2, speed: Int) {
        // The !! throws if no menu was created for this side.
        val view = menuView(target)!!
        drawerLayout!!.openDrawer(view, false)
        if (target == "left") isLeftWebViewOpened = true else isRightWebViewOpened = true
    }

    /** The menu page gets the callback with the message; no menu there throws (the plugin answers "view is null"). */
    fun sendDataToMenuView(target: String, callback: String, message: JsonObject2) {
        val view = menuView(target)!!
        // The message's JSON text is pasted in as a JavaScript object literal, and the callback
        // name goes inside single quotes.
        BMCUtil.evaluateScript(view, "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:$message});")
    }

    /** Closes the menu. */
    fun closeMenuView(target: String, message: JsonObject2) {
        // Closing a side with no menu does nothing.
        val view = menuView(target) ?: return
        drawerLayout!!.closeDrawer(view, false)
        if (target == "left") isLeftWebViewOpened = false else isRightWebViewOpened = false
    }

    /**
     * A cancelled result answers null. Two picks via clipData give an array of two URIs, a single
     * pick via data gives one, and an OK result with no data gives an empty array.
     */
    private fun handleFileChooserResult(activity: BMCSlideFragmentActivity, result: ActivityResult) {
        val callback = activity.fileCallback ?: return
        activity.fileCallback = null

        if (result.resultCode != Activity.RESULT_OK) {
            callback.onReceiveValue(null)
            return
        }

        val data = result.data
        val uris = when {
            data?.clipData != null -> Array(data.clipData!!.itemCount) { index -> data.clipData!!.getItemAt(index).uri!! }
            data?.data != null -> arrayOf(data.data!!)
            else -> emptyArray()
        }

        callback.onReceiveValue(uris)
    }

}
