/*
 * Hosts a page in a web view inside a fragment, with an optional popup web view over it, and
 * carries native events, callbacks and stored data into whichever web view is active by evaluating
 * JavaScript. onActivityCreated builds the main web view from the fragment arguments: it loads by
 * GET or form POST, sets the layer type and the requested orientation. The resume, visibility and
 * orientation hooks then push MStorage and FStorage into the loaded page and deliver any pending
 * callback. Most entry points first register this fragment and its web view with BMCManager, which
 * then routes responses here. mActivity is only assigned in onActivityCreated, so every method
 * that uses it needs that call first.
 */
package app.web

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.StrictMode
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.PreferenceJson
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import com.galvetia.bizmob.core.view.webview.BmcWebView
import log.AppLog
import json.JsonException
import json.JsonObject2
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import resource.AssetDrawables
import resource.ResourceUtil
import java.io.UnsupportedEncodingException

abstract class BaseWebFragment2 : BaseWebFragment(), View.OnClickListener {
  private val TAG: String = "BMCWebFragment"

  /**
   * Must be set before onActivityCreated and must contain a LinearLayout with id "main_view" and a
   * RelativeLayout with id "popup", because the setup and popup methods dereference it with !!.
   */
  @JvmField
  var wrapper: View? = null
  private var targetPage: String? = null
  /**
   * Only tells the first resumeWeb apart from later ones. It turns false even when the page was
   * not loaded yet.
   */
  private var isFirst = true
  private var manager: BMCManager? = null
  /**
   * Assigned in onActivityCreated; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var mActivity: Activity
  /**
   * When true, onActivityCreated skips all web view setup and onInitialized, but still calls
   * super.
   */
  private var needToBlockLogic = false

  /**
   * Handles a native button click by sending the button's action tag as the
   * callback of a "nativeButtonClick" event. Clicks within 1 sec after the web
   * was shown are ignored.
   * @param v View
   */
  @Suppress("UsePropertyAccessSyntax")
  private fun handleButtonClick(v: View) {
    // SHOW_WEB_TIME holds epoch milliseconds as a string. If it is 10000 and the click comes at
    // 10600, the gap is 600 < 1000 and the click is dropped; at 11000 it passes. A non-numeric
    // value throws in toLong and is caught below, which also drops the click.
    try {
      manager = BMCManager
      val timeString = manager?.getPreference("SHOW_WEB_TIME")
      if (!TextUtils.isEmpty(timeString)) {
        val lastTime = timeString!!.toLong()
        if (System.currentTimeMillis() - lastTime < 1000L) {
          AppLog.debug(TAG, "Ignore buttonEvent within 1 sec after show web")
          return
        }
      }

      // The tag key is the resource id named "action". A view without that tag makes the cast
      // fail, the catch swallows it, and no event is sent.
      val callback = v.getTag(ResourceUtil.getId(mActivity.applicationContext, "action")) as String
      // Registering this fragment and its web view before sendResponse makes the manager answer
      // into this page rather than a previously registered one.
      manager?.setAWebView(null)
      manager?.setFragment(this)
      manager?.setFWebView(fWebView)

      val json = JsonObject2()
      manager?.sendResponse(callback, "nativeButtonClick", json)
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  /**
   * Both branches register the fragment with BMCManager and push the storage, but only when the
   * page is loaded. Only JsonException is caught here; other failures reach the caller.
   */
  open fun resumeWeb() {
    try {
      if (fWebView != null) {
        // The first resume only pushes MStorage and FStorage. Later resumes also fire the page's
        // onResume event.
        if (isFirst) {
          manager = BMCManager
          manager?.setAWebView(null)
          manager?.setFragment(this)
          manager?.setFWebView(fWebView)
          if (fWebView!!.isLoaded) {
            AppLog.info(TAG, "================================== javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            AppLog.info(TAG, "================================== javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
            // When the manager has no preferences, the let yields null and string concatenation
            // writes "null", so the page gets FStorage = null.
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
          }
          isFirst = false
        } else {
          manager = BMCManager
          manager?.setAWebView(null)
          manager?.setFragment(this)
          manager?.setFWebView(fWebView)
          if (fWebView!!.isLoaded) {
            AppLog.info(TAG, "================================== javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            AppLog.info(TAG, "================================== javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
            AppLog.debug(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});")
          }
        }
      }
    } catch (e: JsonException) {
      e.printStackTrace()
    }

  }

  // Popup web view (SHOW_POPUP_VIEW / DISMISS_POPUP_VIEW), moved from BMCWebFragment.java.
  @JvmField var popupWebView: BmcWebView? = null
  /**
   * Read by backPressed, evalCallbackScript and evalEventScript to send input to the popup instead
   * of the main page.
   */
  @JvmField var showingPopupView = false
  /**
   * When true, the back key sends onBackButton to the popup page instead of closing the popup.
   */
  @JvmField var popupBackAction = false
  private var popupViewWidth = 0
  private var popupViewHeight = 0
  /**
   * Only overwritten when the popup data carries base_size_orientation, so a value set by one
   * openPopup call stays in effect for later calls.
   */
  private var popupViewOri = "auto"

  /** A page is loading until its web view has had its onReady. */
  val isLoading: Boolean get() = fWebView != null && !fWebView!!.isLoaded
  /** Busy while a popup shows; webView is the popup web view. */
  val isBusy: Boolean get() = showingPopupView
  /**
   * Returns the popup web view, not the main one; it is null when no popup was opened or after
   * openPage has closed it.
   */
  val webView: BmcWebView? get() = popupWebView
  /**
   * Closes the popup without calling anything back in the main page.
   */
  fun clearWebView() = openPage("", JsonObject2())

  /**
   * With COMPLEX_UNIT_PX, applyDimension returns its input unchanged, so width and height are
   * taken as pixels. The layout work is posted to the UI thread, so only the two sizes are set
   * before this method returns.
   */
  fun openPopup(url: String, width: Int, height: Int, data: JsonObject2, isWidthRatio: Boolean, isHeightRatio: Boolean) {
    popupViewWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width.toFloat(), resources.displayMetrics).toInt()
    popupViewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height.toFloat(), resources.displayMetrics).toInt()

    mActivity.runOnUiThread {
      showingPopupView = true

      val layoutBack = wrapper!!.findViewById<View>(ResourceUtil.getId(mActivity, "main_view")) as LinearLayout
      // Together with the clickable overlay set further down, this keeps touches from reaching the
      // main page while the popup shows.
      layoutBack.isClickable = false

      val layoutPopup = wrapper!!.findViewById<View>(ResourceUtil.getId(mActivity, "popup")) as RelativeLayout
      // The OLD AppConfig's WEBVIEW_DIALOGOUTSIDECOLOR default (the NEW settings have no such key).
      layoutPopup.setBackgroundColor(0x80000000.toInt())

      // An empty url shows only the dimmed overlay, and popupWebView keeps whatever it held
      // before.
      if (url != "") {
        popupWebView = BmcWebView(this@BaseWebFragment2)

        try {
          // The key is removed after use so it does not appear in the data stored under "data" in
          // the fragment arguments; only false switches the popup to a software layer.
          if (data.has("hardware_accelator")) {
            if (!data.getBoolean("hardware_accelator"))
              popupWebView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            data.remove("hardware_accelator")
          }

          if (data.has("base_size_orientation")) {
            popupViewOri = data.getString("base_size_orientation")
          }
        } catch (e: JsonException) {
          e.printStackTrace()
        }

        // A ratio flag replaces the pixel size with MATCH_PARENT (-1), and that value is then
        // swapped by the orientation step like any other size.
        if (isWidthRatio)
          popupViewWidth = ViewGroup.LayoutParams.MATCH_PARENT

        if (isHeightRatio)
          popupViewHeight = ViewGroup.LayoutParams.MATCH_PARENT

        var popViewW = popupViewWidth
        var popViewH = popupViewHeight

        // "horizontal" swaps the stored size itself. "auto" lays the view out swapped while in
        // landscape but leaves the stored values in portrait order.
        if (popupViewOri == "horizontal") {
          val tempInt = popupViewWidth
          popupViewWidth = popupViewHeight
          popupViewHeight = tempInt

          popViewW = popupViewWidth
          popViewH = popupViewHeight
        } else if (popupViewOri == "auto") {
          if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popViewW = popupViewHeight
            popViewH = popupViewWidth
          }
        }

        val params = ViewGroup.LayoutParams(popViewW, popViewH)
        layoutPopup.addView(popupWebView, params)

        // The remaining popup data, minus hardware_accelator, is kept as a string under "data" in
        // the fragment arguments, which reload and onActivityCreated also read.
        arguments?.putString("data", data.toString())

        val uri = AssetDrawables.getPageUrl(url)

        popupWebView!!.loadUrl(uri!!)
      }

      // Bringing the overlay to front puts it above main_view. Making it clickable lets it take
      // the touches that the main page would otherwise get.
      layoutPopup.bringToFront()
      layoutPopup.gravity = Gravity.CENTER
      layoutPopup.visibility = View.VISIBLE
      layoutPopup.isClickable = true
      // A transparent popup web view lets the layout colour show through.
      popupWebView?.setBackgroundColor(0x00000000)
    }
  }

  /** Closes the popup; a non-empty callback goes to the main page with the message. */
  fun openPage(callbackName: String, message: JsonObject2) {
    // All view work runs on the UI thread. The reference is cleared before removeAllViews, so
    // routing falls back to the main web view at once.
    mActivity.runOnUiThread {
      showingPopupView = false

      val layoutBack = wrapper!!.findViewById<View>(ResourceUtil.getId(mActivity, "main_view")) as LinearLayout
      layoutBack.isClickable = true

      val layoutPopup = wrapper!!.findViewById<View>(ResourceUtil.getId(mActivity, "popup")) as RelativeLayout
      layoutPopup.visibility = View.GONE

      popupWebView = null
      layoutPopup.removeAllViews()
      // Hides any keyboard the popup page had opened, using the overlay's window token.
      val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(layoutPopup.windowToken, 0)

      if (fWebView != null) {
        if (callbackName != "") {
          // JSONObject.quote turns the name into an escaped JS string literal, so "done" becomes
          // callback:"done". The message JSON is inserted as-is.
          AppLog.debug(TAG, "javascript:bizMOBCore.CallbackManager.responser({callback:" + org.json.JSONObject.quote(callbackName) + "}, {message:" + message.toString() + "});")
          BMCUtil.evaluateScript(fWebView, "javascript:bizMOBCore.CallbackManager.responser({callback:" + org.json.JSONObject.quote(callbackName) + "}, {message:" + message.toString() + "});")
        }
      }
    }
  }

  /** The back key (BMCWebFragment.java's backPressed). */
  fun backPressed() {
    // Four cases. With a popup, either onBackButton goes to the popup page (popupBackAction) or
    // the popup is closed. Without one, either onBackButton goes to the main page (backAction) or
    // the activity's own back handling runs, which requires mActivity to be a
    // BMCSlideFragmentActivity.
    if (showingPopupView) {
      if (popupBackAction) {
        mActivity.runOnUiThread {
          val callbackScript = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"
          AppLog.debug("onBackPressed", callbackScript)
          if (popupWebView != null) {
            BMCUtil.evaluateScript(popupWebView, callbackScript)
          }
        }
      } else {
        openPage("", JsonObject2())
      }
    } else {
      if (backAction) {
        mActivity.runOnUiThread {
          val callbackScript = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});"
          AppLog.debug("onBackPressed", callbackScript)
          if (fWebView != null) {
            BMCUtil.evaluateScript(fWebView, callbackScript)
          }
        }
      } else {
        (mActivity as BMCSlideFragmentActivity).backPressed()
      }
    }
  }

  // Title bar, toolbar, side bars and badges (SET_APP, BADGE_BUTTON): BMCWebFragment.java's, in SetAppLayout.
  private val setAppLayout by lazy { SetAppLayout(this) }

  /** SET_APP: the title bar and toolbar its param describes. */
  fun setCallback(params: JsonObject2) = setAppLayout.setApp(params)

  /** BADGE_BUTTON: the count on that native button; the page gets callback with the outcome. */
  fun updateBadge(buttonId: String, count: Int, callback: String) = setAppLayout.setBadge(buttonId, count, callback)

  // Hook called once the web view has been set up.
  fun onInitialized() {}

  /** REPLACE_WEB: takes up the arguments it rewrote; ViewManagerPlugin then loads the new target_page. */
  fun reload() {
    // Each value is replaced only when its argument is present, so a missing key keeps the current
    // page, name or orientation.
    val args = arguments ?: return
    targetPage = args.getString("target_page") ?: targetPage
    pageName = args.getString("page_name") ?: pageName
    orientation = args.getString("orientation") ?: orientation
  }

  protected fun isBlockingLogic() : Boolean {
    return this.needToBlockLogic
  }

  /**
   * Only takes effect when called before onActivityCreated, which reads the flag once.
   */
  protected fun setBlockLogic(block: Boolean) {
    this.needToBlockLogic = block
  }

  override fun dispatchEvent(callback: String?, result: String, error: String?) {
    // A finishing activity gets no callback, because evalCallbackScript casts and uses it.
    // Otherwise the script is run on the UI thread, as WebView calls require.
    if (!mActivity.isFinishing) {
      mActivity.runOnUiThread {
        evalCallbackScript(this@BaseWebFragment2, callback, result, error)
      }
    } else {
      AppLog.debug(TAG, "Activity does not exist, cannot call rect_sky callback method. Do not press the back button while processing.")
    }
  }

  override fun sendMessage(callback: String, result: String) {
    mActivity.runOnUiThread { evalEventScript(callback, result, this@BaseWebFragment2) }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    // Must come first, since the layout lookup, the orientation requests and every later
    // runOnUiThread use mActivity.
    mActivity = this.requireActivity()
    this.isBMCWebFragment = true
    if (!needToBlockLogic) {
      // Lifts every StrictMode thread-policy check for the thread running this method.
      val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
      StrictMode.setThreadPolicy(policy)
      wrapper!!.isClickable = true
      val body = wrapper!!.findViewById<View>(ResourceUtil.getId(mActivity.applicationContext.applicationContext, "main_view")) as LinearLayout
      fWebView = BmcWebView(this)
      val layoutParams = ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT)
      body.addView(fWebView, layoutParams)
      val args = arguments
      if (args != null) {
        if (args.getString("target_page") != null) {
          targetPage = args.getString("target_page")
          // method and target_page_param default to "", so a missing method means GET and a
          // missing param means an empty form.
          val webview_target_page = if (targetPage != null) AssetDrawables.getPageUrl(targetPage!!) else null
          val method = if (args.getString("method") != null) args.getString("method") else ""
          val postParam = if (args.getString("target_page_param") != null) args.getString("target_page_param") else ""

          // Each top-level key of target_page_param becomes a form field, URL-encoded as UTF-8.
          // For example {"id":7,"q":"a b"} gives id=7&q=a+b, with fields in keys() order. If the
          // JSON does not parse, the page is posted with an empty body.
          if (method == "post") {
            try {
              val paramArray = ArrayList<BasicNameValuePair>()
              try {
                val jsonObj = JsonObject2(postParam)

                for (key in jsonObj.keys()) {
                  paramArray.add(BasicNameValuePair(key, jsonObj.get(key).toString()))
                }
              } catch (e: Exception) {
                AppLog.debug(TAG, e.message)
              }

              try {
                val paramEntity = UrlEncodedFormEntity(paramArray, "UTF-8")

                if (webview_target_page != null)
                  fWebView!!.postUrl(webview_target_page, EntityUtils.toByteArray(paramEntity))
              } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
              } catch (e: Exception) {
                e.printStackTrace()
              }

            } catch (e: Exception) {
              e.printStackTrace()
            }

          } else {
            if (webview_target_page != null)
              fWebView!!.loadUrl(webview_target_page)
          }
        }

        // The layer type stays as it is unless the argument is present and false.
        if (!args.getBoolean("hardware_accelator", true)) {
          fWebView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // page_name must be present; a missing one throws at the !!.
        pageName = args.getString("page_name")!!
        if (args.getString("orientation") != null) {
          orientation = args.getString("orientation")!!
          // The match is case-sensitive and "land" is tested first. So "landscape" and
          // "reverse_landscape" give LANDSCAPE, while "sensorLandscape" does not contain "land"
          // and reaches its own branch. Any other value gives UNSPECIFIED.
          if (orientation!!.contains("land"))
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          else if (orientation!!.contains("portrait"))
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          else if (orientation == "sensorLandscape")
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          else if (orientation == "sensorPortrait")
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
          else
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else
          mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
      }
      // Subclasses get this hook only after the web view exists and its first load has started.
      onInitialized()
    }
    super.onActivityCreated(savedInstanceState)
  }

  override fun onClick(v: View) {
    handleButtonClick(v)
  }

  /**
   * Only logs the new orientation. Storage pushes on rotation come from applyOrientation.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // Checks the orientation of the screen
    when (newConfig.orientation) {
      Configuration.ORIENTATION_PORTRAIT -> {
        AppLog.debug(TAG, "orientation changed to portrait")
      }
      Configuration.ORIENTATION_LANDSCAPE -> {
        AppLog.debug(TAG, "orientation changed to landscape")
      }
    }
  }

  /**
   * When the fragment becomes visible again, pushes the stored preferences to
   * the page and delivers a pending callback.
   * @param hidden Boolean
   */
  override fun onHiddenChanged(hidden: Boolean) {
    // The manager used here is whichever one this fragment last stored, so the storage push relies
    // on an earlier resume or click having set it.
    super.onHiddenChanged(hidden)
    if (fWebView != null) {
      AppLog.debug(TAG, " onHiddenChanged, hidden = $hidden")
      if (!hidden) {
        if (fWebView!!.isLoaded) {
          try {
            AppLog.info(TAG, "================================== javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.MStorage = " + org.json.JSONObject(manager!!.getMStorage()))
            AppLog.info(TAG, "================================== javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
            BMCUtil.evaluateScript(fWebView, "javascript:bizMOB.FStorage = " + manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
          } catch (e: JsonException) {
            e.printStackTrace()
          }

        }
        // A pending callback is sent once the fragment is shown and then cleared, so it is not
        // delivered twice.
        if (callbackName !== "") {
          dispatchEvent(callbackName, callbackMessage, "")
          callbackName = ""
          callbackMessage = ""
        }
      }
    }
  }

  /**
   * Every fragment with a web view registers itself here, but only the last entry in
   * BMCInit.fragmentList, compared by identity, goes on to resumeWeb.
   */
  override fun onResume() {
    super.onResume()
    if (fWebView != null) {
      manager = BMCManager
      manager?.setAWebView(null)
      manager?.setFragment(this)
      manager?.setFWebView(fWebView)
      // The top page, shown again when the activity resumes, gets MStorage, FStorage and onResume (a
      // page not yet loaded gets nothing).
      if (BMCInit.fragmentList.lastOrNull() === this) resumeWeb()
    }
  }

  /**
   * Hides the keyboard first, then sends MStorage and FStorage to the page. It uses
   * fragment.manager, so that must have been set.
   */
  private fun pushStorageToWeb(fragment: BaseWebFragment2) {
    try {
      val inputMethodManager = fragment.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      inputMethodManager.hideSoftInputFromWindow(fragment.fWebView!!.windowToken, 0)

      AppLog.info("BMCWebFragment", "================================== javascript:bizMOB.MStorage = " + org.json.JSONObject(fragment.manager!!.getMStorage()))
      BMCUtil.evaluateScript(fragment.fWebView, "javascript:bizMOB.MStorage = " + org.json.JSONObject(fragment.manager!!.getMStorage()))
      AppLog.info("BMCWebFragment", "================================== javascript:bizMOB.FStorage = " + fragment.manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
      BMCUtil.evaluateScript(fragment.fWebView, "javascript:bizMOB.FStorage = " + fragment.manager!!.preferences?.let { PreferenceJson.toJsonString(it) })
    } catch (e: JsonException) {
      e.printStackTrace()
    }

  }

  override fun handleUrlLoading(view: WebView?, url: String?) {
  }

  /**
   * After the base handling, the storage push is posted to the UI thread only for a loaded page
   * and a live activity. The pending callback is then sent the same way onHiddenChanged sends it.
   */
  override fun applyOrientation() {
    super.applyOrientation()

    if (fWebView != null) {
      if (fWebView!!.isLoaded) {
        if (!mActivity.isFinishing) {
          mActivity.runOnUiThread { pushStorageToWeb(this@BaseWebFragment2) }
        }
      }
      if (callbackName !== "") {
        dispatchEvent(callbackName, callbackMessage, "")
        callbackName = ""
        callbackMessage = ""
      }
    }
  }

  companion object {
    /**
     * An empty callback sends nothing.
     */
    private fun evalCallbackScript(fragment: BaseWebFragment2, callback: String?, messageIn: String?, error: String?) {
      // A callback handed on with no message (POP_VIEW, NAVIGATION without one) gets {}: an
      // empty one would make the script "{message:}", which no page can run.
      val message = if (messageIn.isNullOrEmpty()) "{}" else messageIn
      val activity = fragment.mActivity as BMCSlideFragmentActivity
      var webView: BmcWebView? = null
      if (!TextUtils.isEmpty(callback)) {
        // Target: the popup while one shows, an opened left side web view, then an opened right one, then this fragment's own
        // web view.
        if (fragment.showingPopupView) {
          webView = fragment.popupWebView
        } else if (activity.leftWebView != null && activity.isLeftWebViewOpened) {
          webView = activity.leftWebView
        } else if (activity.rightWebView != null && activity.isRightWebViewOpened) {
          webView = activity.rightWebView
        } else if (fragment.fWebView != null) {
          webView = fragment.fWebView
        }

        // "error" and "exception" send the message as the error with an empty message. A non-empty
        // error becomes a third argument. Otherwise, for callback cb1 and message {"a":1}, the
        // script is responser({callback:'cb1'}, {message:{"a":1}}).
        val script = if (callback == "error" || callback == "exception") {
          "javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, {message:{}, error:$message});"
        } else if (error != null && !error.isEmpty()) {
          "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:$message}, $error);"
        } else {
          "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:$message});"
        }
        AppLog.info("BMCWebFragment", "================================== javascript:$script")
        BMCUtil.evaluateScript(webView, script)
      }
    }

    /**
     * Events follow only the popup-or-main rule; the side web views that evalCallbackScript checks
     * are not used here.
     */
    private fun evalEventScript(event: String, message: String, fragment: BaseWebFragment2) {
      AppLog.debug("BMCWebFragment", "javascript:bizMOBCore.EventManager.responser({eventname:'$event'}, {message:$message});")

      BMCUtil.evaluateScript(if (fragment.showingPopupView) fragment.popupWebView else fragment.fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'$event'}, {message:$message});")
    }
  }
}
