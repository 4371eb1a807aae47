/*
 * Connects a BmcWebView to the screen that hosts it, which is a fragment, an activity or a slide
 * fragment activity, with one constructor for each. When a page finishes, it asks BMCManager for
 * device info. The callback then posts to the main thread, which injects bizMOB.Device.Info,
 * MStorage and FStorage into the page and fires start-up events built from the host's launch
 * arguments. For selected load errors it replaces the page with generated HTML that shows device
 * and app versions. The errorURL field links that error path to the page-finish path. Key events
 * and intercepted navigation are forwarded to the host; for a slide activity host they go to the
 * last entry of BMCInit.list.
 */
package com.galvetia.bizmob.core.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.CompleteListener;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.core.util.log.Logger;
import resource.ResourceUtil;
import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Web view client for web view
 */
public class BMCWebViewClient extends WebViewClient {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "BMCWebViewClient";

    /**
     * Activity Object
     */
    BMCActivity activity = null;

    /**
     * Web view
     */
    BmcWebView webView = null;

    /**
     * Fragment Object
     */
    BMCFragment fragment = null;

    /**
     * Set only by the third constructor. When it is the host, page-finish, key and URL callbacks
     * go to the last entry of BMCInit.list, and the onReady event is sent with an empty message.
     */
    BMCSlideFragmentActivity bmcSlideFragmentActivity = null;

    /**
     * Cleared on the first finished load of a fragment-hosted main web view. This makes the
     * fragment visible and plays its entry animation only once per client instance, not on every
     * later page.
     */
    private boolean isFirst = true;

    /**
     * Holds the failing URL from the latest onReceivedError. onPageFinished returns early for that
     * same URL and clears it, so a failed page gets no injections or events.
     */
    String errorURL = "";

    // ----- Constructor --------------------------------------- //

    /**
     * Set fragment object
     *
     * @param fragment fragment
     * @param webView webView
     */
    public BMCWebViewClient(BMCFragment fragment, BmcWebView webView) {
        // Each constructor sets one host and leaves the other two null. The if/else chains below
        // test them in the order fragment, activity, slide activity.
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * Set activity object
     *
     * @param activity activity
     * @param webView webView
     */
    public BMCWebViewClient(BMCActivity activity, BmcWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Builds a client whose page, key and URL callbacks are routed through the newest BMCInit.list
     * entry instead of a directly held fragment or activity.
     */
    public BMCWebViewClient(BMCSlideFragmentActivity bmcSlideFragmentActivity, BmcWebView webView) {
        this.bmcSlideFragmentActivity = bmcSlideFragmentActivity;
        this.webView = webView;
    }

    /**
     * Host pageFinished runs synchronously here. Everything that touches the page happens later,
     * inside the device-info callback and a main-looper post.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.i(TAG, "onPageFinished in");

        // The early return also skips super.onPageFinished.
        if (url.equals(errorURL)) {
            errorURL = "";
            return;
        }
        // URLs that start with data:text/html get no injection or events.
        if (url.startsWith("data:text/html")) {
            return;
        }

        try {
            if (view != null) {

                if (fragment != null) {
                    fragment.pageFinished(view, url);
                }

                // The size check guards get(size - 1) against an empty list.
                if (bmcSlideFragmentActivity != null && BMCInit.list.size() > 0) {
                    BMCInit.list.get(BMCInit.list.size() - 1).pageFinished(view, url);
                }

                final BMCManager manager = BMCManager.getInstance();


                // The result object of GET_DEVICEINFO becomes bizMOB.Device.Info. The cast to
                // BmcWebView assumes the view passed in is one, and setLoaded(true) is set before
                // the injection work is posted.
                manager.executeInterfaceFromID("GET_DEVICEINFO", new JSONObject(), new CompleteListener() {
                    @Override
                    public void resultCallback(String resultCode, String resultMessage, final JSONObject object) {
                        ((BmcWebView) view).setLoaded(true);

                        // WebView must be driven from the main thread. Posting to the main looper
                        // keeps the JavaScript calls valid whichever thread delivers this
                        // callback.
                        Handler handler = new Handler(Looper.getMainLooper() );
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    // The globals are assigned before any event is fired, so page
                                    // handlers for onReady or onPush can already read Device.Info,
                                    // MStorage and FStorage.
                                    BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOB.Device.Info = " + object.toString());

                                    Logger.i(TAG, "================================== javascript:bizMOB.Device.Info = " + object.toString());

                                    BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOB.MStorage = " + JsonUtil.getMapToJson(manager.getMStorage()).toString());
                                    BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOB.FStorage = " + JsonUtil.getPreferencesToJson(manager.getFStorage()));

                                    Logger.i(TAG, "================================== javascript:bizMOB.MStorage = " + JsonUtil.getMapToJson(manager.getMStorage()).toString());
                                    Logger.i(TAG, "================================== javascript:bizMOB.FStorage = " + JsonUtil.getPreferencesToJson(manager.getFStorage()));

                                    // Defaults for keys the host does not supply: animation on,
                                    // effect "right", and empty strings for the rest.
                                    String animationName = "";
                                    boolean animation = true;
                                    String effect = "right";
                                    String data = "";
                                    String dataKey = "";
                                    String callback = "";
                                    String externalCallback = "";
                                    String externalData = "";

                                    // Fragment hosts read their arguments Bundle. dataKey,
                                    // external_callback and external_data are removed after
                                    // reading, so a later page finish on the same fragment does
                                    // not see them again; data, callback and effect stay.
                                    if (fragment != null) {
                                        Bundle bundle = fragment.getArguments();

                                        // getInt returns 0 for a missing key. A missing value and
                                        // any value that is zero or negative all leave frameCount
                                        // at 0.
                                        if (bundle.getInt("frameCount") > 0) {
                                            fragment.frameCount = bundle.getInt("frameCount");
                                        } else {
                                            fragment.frameCount = 0;
                                        }

                                        if (bundle.containsKey("animation")) {
                                            animation = bundle.getBoolean("animation");
                                        }

                                        if (bundle.getString("effect") != null) {
                                            effect = bundle.getString("effect");
                                        }

                                        if (bundle.getString("data") != null) {
                                            data = bundle.getString("data");
                                        }

                                        if (bundle.getString("dataKey") != null) {
                                            dataKey = bundle.getString("dataKey");
                                            bundle.remove("dataKey");
                                        }

                                        if (bundle.getString("callback") != null) {
                                            callback = bundle.getString("callback");
                                        }

                                        if (bundle.getString("external_callback") != null) {
                                            externalCallback = bundle.getString("external_callback");
                                            bundle.remove("external_callback");
                                        }

                                        if (bundle.getString("external_data") != null) {
                                            externalData = bundle.getString("external_data");
                                            bundle.remove("external_data");
                                        }

                                        // Events fire only while the host's pageCount is 0.
                                        if (fragment.pageCount == 0) {
                                            if (data != null) {
                                                // Empty data is sent as an empty object. For
                                                // example, data "" becomes {} and data "abc" becomes
                                                // the quoted JavaScript string "abc" after
                                                // toJsonLiteral.
                                                if (data.length() <= 0) {
                                                    data = "{}";
                                                }
                                                data = toJsonLiteral(data);
                                                Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
                                                BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
                                            }
                                            // external_callback picks the event. "onPush" and
                                            // "onFcmPush" go to EventManager under that event
                                            // name. Any other value goes to CallbackManager as a
                                            // quoted callback name with the external data as its
                                            // message.
                                            if (externalCallback.equals("onPush")) {
                                                if (externalData.length() <= 0) {
                                                    externalData = "{}";
                                                }
                                                externalData = toJsonLiteral(externalData);
                                                Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + externalData + "});");
                                                BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + externalData + "});");
                                            } else if (externalCallback.equals("onFcmPush")) {
                                                if (externalData.length() <= 0) {
                                                    externalData = "{}";
                                                }
                                                externalData = toJsonLiteral(externalData);
                                                Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + externalData + "});");
                                                BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onFcmPush'}, {message:" + externalData + "});");
                                            }

                                            else {
                                                if (externalData.length() <= 0) {
                                                    externalData = "{}";
                                                }
                                                externalData = toJsonLiteral(externalData);
                                                Logger.d(TAG, "javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(externalCallback) + "}, {message:" + externalData + "}, {});");
                                                BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.CallbackManager.responser({callback:" + JSONObject.quote(externalCallback) + "}, {message:" + externalData + "}, {});");
                                            }
                                        }
                                    } else if (activity != null) {

                                        // Activity hosts read Intent extras. A missing data extra
                                        // sets data to null, so onReady is skipped, whereas the
                                        // fragment path sends {} in that case. Only dataKey is
                                        // removed from the Intent.
                                        Intent intent = activity.getIntent();

                                        if (intent.hasExtra("frameCount")) {
                                            activity.frameCount = intent.getExtras().getInt("frameCount");
                                        }

                                        if (intent.hasExtra("data")) {
                                            data = intent.getExtras().getString("data");
                                        } else {
                                            data = null;
                                        }

                                        if (intent.hasExtra("dataKey")) {
                                            dataKey = intent.getExtras().getString("dataKey");
                                            intent.removeExtra("dataKey");
                                        }

                                        if (intent.hasExtra("callback")) {
                                            callback = intent.getExtras().getString("callback");
                                        }

                                        // With pageCount 0, onReady fires only when a data extra
                                        // exists, and onResume fires every time, always after
                                        // onReady.
                                        if (activity.pageCount == 0) {

                                            if (data != null) {

                                                if (data.length() <= 0) {
                                                    data = "{}";
                                                }
                                                data = toJsonLiteral(data);

                                                Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
                                                BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + data + "});");
                                            }
                                            // onResume 이벤트 추가
                                            BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
                                            Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{{}}});");
                                        }
                                    } else if (bmcSlideFragmentActivity != null) {

                                        // Slide activity hosts always get onReady with an empty
                                        // message. There is no pageCount check and no argument
                                        // reading.
                                        Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + "{}" + "});");
                                        BMCUtil.loadUrlOrEvaluateJavascript(view, "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + "{}" + "});");
                                    }

                                    // The first-load reveal and animation apply only to fragment
                                    // hosts whose web view is not a popup, notice or side-menu
                                    // view.
                                    if (fragment != null && isFirst && !webView.isPopupWebView && !webView.isNoticeWebView && !webView.isSideMenuWebView) {
                                        isFirst = false;
                                        try {

                                            // This local shadows the activity field; from here on,
                                            // activity means the fragment's own Activity.
                                            Activity activity = fragment.getActivity();
                                            if (activity != null && !activity.isFinishing()) {

                                                // webview 갱신
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragment.getView().setVisibility(View.VISIBLE);
                                                    }
                                                });

                                                // No entry animation for URLs that contain
                                                // AppConfig.START_PAGE or for fragments not flagged
                                                // isBMCWebFragment.
                                                if (!url.contains(AppConfig.START_PAGE) && fragment.isBMCWebFragment) {

                                                    // Only "none" is matched ignoring case; the other
                                                    // effect names must match exactly. For example,
                                                    // "Top" falls through to the default slide_in_right.
                                                    if (effect.equals("top")) {
                                                        animationName = "slide_in_top";
                                                    } else if (effect.equals("bottom")) {
                                                        animationName = "slide_in_bottom";
                                                    } else if (effect.equals("right")) {
                                                        animationName = "slide_in_right";
                                                    } else if (effect.equals("left")) {
                                                        animationName = "slide_in_left";
                                                    } else if (effect.equals("fade")) {
                                                        animationName = "anim_fade_in";
                                                    } else if (effect.equalsIgnoreCase("none")) {
                                                        animationName = "";
                                                    } else {
                                                        animationName = "slide_in_right";
                                                    }
                                                    Logger.d(TAG, "animationName = " + animationName);

                                                    if (animation && !animationName.equals("") && !((BmcWebView) view).isPopupWebView) {
                                                        // The anim resource is resolved by name through
                                                        // ResourceUtil, so animationName must match an anim
                                                        // resource in the app.
                                                        Animation slideAnimation = AnimationUtils.loadAnimation(activity, ResourceUtil.getR(activity, "anim", animationName));
                                                        fragment.getView().setAnimation(slideAnimation);
                                                        fragment.getView().animate();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } catch (Exception e) {
                                    // Any exception in the posted block stops the rest of the
                                    // injections for that page and is only printed.
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The device-info request has only been started at this point, so super runs before the
        // posted injections.
        super.onPageFinished(view, url);
    }

    /**
     * Turns a host-supplied string into a JavaScript literal. Input that parses as exactly one
     * JSON object, array, number, boolean or null is re-serialized as that value. A parsed string
     * is quoted. Anything else, including input with trailing text, is quoted whole. For example,
     * {"a":1} stays {"a":1}, 42 stays 42, and "a b" parses "a", finds b left over and becomes the
     * quoted string "a b".
     */
    private static String toJsonLiteral(String value) {
        try {
            JSONTokener tokener = new JSONTokener(value);
            Object parsed = tokener.nextValue();
            // nextClean returns 0 only at the end of input, so any other character means more than
            // one value was given.
            if (tokener.nextClean() != 0) {
                return JSONObject.quote(value);
            }
            if (parsed instanceof JSONObject || parsed instanceof JSONArray || parsed instanceof Number
                    || parsed instanceof Boolean || parsed == JSONObject.NULL) {
                return parsed.toString();
            }
            if (parsed instanceof String) {
                // Unquoted or quoted text such as hello or "hello" both come out as the quoted
                // string "hello".
                return JSONObject.quote((String) parsed);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a parse failure or for any parsed type not handled above.
        return JSONObject.quote(value);
    }

    /**
     * Every error records failingUrl so onPageFinished ignores it. Only file-not-found, timeout
     * and unknown errors also load the generated error page; other error codes just record the
     * URL.
     */
    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {

        errorURL = failingUrl;

        if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_UNKNOWN)) {
            try {

                BMCManager.getInstance().executeInterfaceFromID("GET_DEVICEINFO", new JSONObject(), new CompleteListener() {
                    @Override
                    public void resultCallback(String resultCode, String resultMessage, JSONObject object) {
                        try {

                            String appTitle = "";
                            Context context = null;
                            String errorMessage = "";
                            String strErrorMessage = "";

                            // A fragment that is no longer attached to an Activity gets no error
                            // page.
                            if (fragment != null) {
                                Activity fragmentActivity = fragment.getActivity();
                                if (fragmentActivity == null) {
                                    return;
                                }
                                // appTitle stays empty for a slide activity host, since only
                                // fragment and activity hosts look up app_name.
                                appTitle = fragmentActivity.getString(ResourceUtil.getR(fragmentActivity, "string", "app_name"));
                            } else if (activity != null) {
                                appTitle = activity.getString(ResourceUtil.getR(activity, "string", "app_name"));
                            }

                            if (fragment != null) {
                                context = fragment.getActivity();
                            } else if (activity != null) {
                                context = activity;
                            } else if (bmcSlideFragmentActivity != null) {
                                context = bmcSlideFragmentActivity;
                            }

                            // A result of 0 means the page_load_error_message string was not
                            // found, so the text from txt_network_error_msg is used instead.
                            int i = ResourceUtil.getStringR(context, "page_load_error_message");

                            if (i == 0) {
                                i = ResourceUtil.getStringR(context, "txt_network_error_msg");
                                errorMessage = context.getResources().getString(i);
                            } else {
                                errorMessage = context.getResources().getString(i);
                            }

                            // Each of these keys must be in the device-info result. A missing key
                            // throws JSONException, which is caught below, and no error page is
                            // loaded.
                            strErrorMessage = "Device model : " + object.getString("model") + "<br>" + "OS version : Android " + object.getString("device_os_version") + "<br>" + "App name : " + appTitle + "<br>" + "App version : " + object.getString("app_major_version") + "." + object.getString("app_minor_version") + "." + object.getString("app_build_version") + "<br>" + "Content version : " + object.getString("content_major_version") + "." + object.getString("content_minor_version") + "<br>" + "App key : " + object.getString("app_key") + "<br><br>" + errorMessage;

                            // The viewport meta fixes the scale at 1.0 and turns off zoom, so the
                            // text fits the device width.
                            final String error_html = "<!DOCTYPE html>" + "<html>" + "<head>" + "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" + "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' />" + "</head>" + "<body>" + strErrorMessage + "</body>" + "</html>";

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    // loadData needs the main thread, hence the post. The charset
                                    // is given inside the MIME type, so the encoding argument is
                                    // null.
                                    view.loadData(error_html, "text/html; charset=UTF-8", null);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every primary error code ends in handler.cancel(), so the load stops whatever the
     * certificate fault. The branches differ only in the message they log.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        if (error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
            // site certificate does not match host name
            Logger.e(TAG, "SslError.SSL_IDMISMATCH");
            handler.cancel();
        } else if (error.getPrimaryError() == SslError.SSL_EXPIRED) {
            // expired site certificate
            Logger.e(TAG, "SslError.SSL_EXPIRED");
            handler.cancel();
        } else if (error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
            // not yet valid site certificate
            Logger.e(TAG, "SslError.SSL_NOTYETVALID");
            handler.cancel();
        } else if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
            // untrusted certificate authority
            Logger.e(TAG, "SslError.SSL_UNTRUSTED");
            handler.cancel();
        } else {
            // any other certificate error
            Logger.e(TAG, "error.getPrimaryError()");
            handler.cancel();
        }
    }

    /**
     * Unhandled key event overriding
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

        // Super runs first; the event is then passed to the first host found in the order
        // fragment, activity, slide activity.
        super.onUnhandledKeyEvent(view, event);

        if (fragment != null) {
            fragment.overrideUnhandledKeyEvent(event);
        } else if (activity != null) {
            activity.overrideUnhandledKeyEvent(event);
        } else if (bmcSlideFragmentActivity != null && BMCInit.list.size() > 0) {
            // The size check guards get(size - 1) against an empty list.
            BMCInit.list.get(BMCInit.list.size() - 1).overrideUnhandledKeyEvent(event);
        }

    }

    /**
     * URL overriding
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.startsWith("file://")) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        Logger.d(TAG, "shouldOverrideUrlLoading in, url = " + url);

        // The host decides what to do with the URL; this method does not load it.
        if (fragment != null) {
            fragment.overrideUrlLoading(view, url);
        } else if (activity != null) {
            activity.overrideUrlLoading(view, url);
        } else if (bmcSlideFragmentActivity != null && BMCInit.list.size() > 0) {
            BMCInit.list.get(BMCInit.list.size() - 1).overrideUrlLoading(view, url);
        }

        // Returning true for every non-file URL keeps the WebView from loading it, even when no
        // host handled it.
        return true;
    }
}
