/*
 * Shows a payment web page inside a fragment, configured from the fragment arguments. onCreateView
 * inflates a wrapper layout. onActivityCreated then sets up an optional title bar with a close
 * button, builds a BmcWebView with a view client and a chrome client, and loads the target page
 * with either a form-encoded POST or a plain GET. The view client sends non-web URL schemes to
 * other apps through intents. After a page finishes, it also asks the shared BMCManager for device
 * info and injects that, the stored preferences and the startup events into the page as
 * JavaScript. The chrome client supplies native alert and confirm dialogs, fullscreen video,
 * storage quota and geolocation answers, and closes the popup windows tracked by popupCount and
 * childList, which backPressed also reads. onResume registers this fragment and its web view with
 * the manager, and onDestroy tears the web view down.
 */
package com.galvetia.bizmob.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.PluginCallback;
import com.galvetia.bizmob.core.util.PreferenceJson;
import log.AppLog;
import resource.AssetDrawables;
import resource.ResourceUtil;
import app.web.BaseWebFragment;
import com.galvetia.bizmob.core.view.webview.BmcWebView;
import com.galvetia.bizmob.util.CustomAppConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.burgerkingjapan.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import json.JsonObject2;

public class PaymentFragment extends BaseWebFragment implements View.OnKeyListener {

    /**
     * Static, so shared by every instance: when true, the next onPageFinished clears the web
     * view's back history and resets the flag to false, so one setting affects one finished page
     * only.
     */
    public static boolean useHistoryClear;
    /**
     * When non-null, onActivityResult with FILECHOOSER_RESULTCODE hands it the picked Uri, or null
     * when the result intent is null, then sets it to null so it is answered once.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * The only request code onActivityResult acts on; the request code 0 used when starting
     * external apps in shouldOverrideUrlLoading never matches it.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;

    private LinearLayout mainView;
    /**
     * Default is replaced in onActivityCreated by the "method" argument, which is compared
     * case-insensitively, so "POST" and "post" both take the form-post path.
     */
    private String method = "post";
    private String postData = "";

    private BMCManager manager;

    private boolean isFirst = false;


    private View wrapper;

    /**
     * backPressed and onCloseWindow both treat childList.get(popupCount - 1) as the topmost popup,
     * so this count and the list size must move together.
     */
    private int popupCount = 0;
    private ArrayList<WebView> childList;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a field, not only set on the web view, so backPressed can call its onCloseWindow for
     * a popup that has no history left.
     */
    private CertificationWebChromeClient certificationWebChromeClient;

    private ImageView closeBtn = null;
    private LinearLayout titlebar = null;

    public PaymentFragment() {
    }

    /**
     * Builds " EAV:EA_" plus the package versionCode, so versionCode 42 gives " EAV:EA_42"; when
     * the package lookup throws NameNotFoundException, the result is a single space.
     */
    private String GetAppVersion(Context context) {
        String packageName = context.getPackageName();
        String appVersion = " ";
        try {
            appVersion = " EAV:EA_" + Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Returns false when loading or applying the asset drawable throws anything, so callers can
     * fall back; the title bar setup uses this to decide whether to apply its color instead.
     */
    private boolean setBackgroundImage(View view, String originalValue) {
        boolean ret = true;
        try {
            Drawable dr = AssetDrawables.getDrawable(originalValue, getActivity());
            view.setBackground(dr);

        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }


    // 뒤로가기 버튼 처리
    public void backPressed() {
        // STACK처리, 팝업처리
        if (popupCount > 0) {
            // 팝업.
            if (this.childList.get(popupCount - 1).canGoBack())
                this.childList.get(popupCount - 1).goBack();
            else {
                certificationWebChromeClient.onCloseWindow(this.childList.get(popupCount - 1));
            }
        }
        // 메인
        else if (fWebView.canGoBack()) {
            fWebView.goBack();
        }
    }

    /**
     * Passes the touch event to the window callback unchanged and returns its answer.
     */
    @Override
    public boolean dispatchTouchEvent(Window.Callback callback, MotionEvent ev) {
        return callback.dispatchTouchEvent(ev);
    }

    @Override
    public void sendMessage(String eventName, String params) {
    }

    /**
     * Needs wrapper from onCreateView and non-null arguments; "method" and "orientation" are read
     * without defaults and dereferenced, so both keys must be present. super.onActivityCreated
     * runs last, after fWebView is built and loading has started.
     */
    @Override
    public void onActivityCreated(Bundle arg0) {
        final Bundle extras = getArguments();

        // Permits every operation StrictMode would otherwise flag, including disk and network
        // access, on the calling thread from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A clickable root consumes touches that no child handles, so they do not fall through to
        // views underneath the fragment.
        wrapper.setClickable(true);

        mainView = (LinearLayout) wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "main_view"));

        titlebar = (LinearLayout) wrapper.findViewById(R.id.titlebar);
        // title bar 사용 여부
        boolean use_title = extras.getBoolean("use_title", true);
        if (use_title) {
            int titlebar_height = AppConfig.DEFAULT_TITLEBAR_HEIGHT;
            // Converts the dp height to pixels for this screen; 44 dp at a density of 3.0 gives
            // 132 px.
            titlebar_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titlebar_height, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams titlebar_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titlebar_height);
            titlebar.setLayoutParams(titlebar_layout);
            titlebar.setVisibility(View.VISIBLE);
            // Zero means "no color": it is kept when the setting is empty or unparsable, and the
            // later checks then leave the layout's own background in place.
            int titlebar_color = 0x00000000;

            try {
                if (!CustomAppConfig.DEFAULT_TITLEBAR_COLOR.equals(""))
                    titlebar_color = (int) Long.parseLong(CustomAppConfig.DEFAULT_TITLEBAR_COLOR, 16);
            } catch (Exception e) {
                titlebar_color = 0x00000000;
                e.printStackTrace();
            }

            // A configured image takes precedence, and the color is applied only when the image
            // fails and the color is non-zero; with no image setting, a non-zero color is used
            // directly.
            if (!AppConfig.DEFAULT_TITLEBAR_IMAGE.equals("")) {
                // 이미지 설정에 실패하면 색상을 사용함.
                if (!setBackgroundImage(titlebar, AppConfig.DEFAULT_TITLEBAR_IMAGE) && titlebar_color != 0x00000000)
                    titlebar.setBackgroundColor(titlebar_color);
            } else
                if (titlebar_color != 0x00000000)
                    titlebar.setBackgroundColor(titlebar_color);

            // 닫는 버튼
            closeBtn = (ImageView) wrapper.findViewById(R.id.closeBtn);
            closeBtn.setVisibility(View.VISIBLE);

            // Defaults to empty, in which case the close button keeps the background from its
            // layout.
            String back_image = extras.getString("back_image", "");

            if (!back_image.equals("")) {
                setBackgroundImage(closeBtn, back_image);
            }

            // 닫기 버튼 클릭
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JsonObject2 jsonData = new JsonObject2();
                        JSONObject jsonEventParam = new JSONObject();

                        //콜백함수명
                        jsonEventParam.put("callback", "callback");

                        jsonData.put("id", "CLOSE_WEB_PAYMENT");
                        jsonData.put("param", jsonEventParam);
                        BMCManager.INSTANCE.execNativeCall("CLOSE_WEB_PAYMENT", jsonData, new PluginCallback() {
                            @Override
                            public void onResult(String result, String message, JsonObject2 data) {
                            }
                            // The OLD form; the manager answers through onResult.
                            @Override
                            public void resultCallback(String result, String message, JSONObject data) {
                            }
                        });
                    } catch (JSONException e) {
                        // Only the JSON put calls can raise this, and the failure is just printed,
                        // so no native call is made.
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Without a title bar, closeBtn stays null.
            titlebar.setVisibility(View.GONE);
        }

        // fWebView is not declared in this class; it is assigned here and read by backPressed,
        // onKey, onResume and onDestroy.
        fWebView = new BmcWebView(this);
        fWebView.setBackgroundColor(Color.parseColor("#bebebe"));

        // getBoolean without a default yields false when the key is missing, so hardware layering
        // is opt-in.
        if (extras.getBoolean("hardwareAccelator")) {
            fWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Mixed content mode and third-party cookies are set only on Lollipop and later, the API
        // level where these methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(fWebView, true);
        }

        // With LOAD_NO_CACHE every page load goes to the network instead of the HTTP cache.
        fWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WebSettings settings = fWebView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);

        // Built-in zoom controls end up enabled whatever "zoom" says, because of the call just
        // after this block; the flag additionally turns on setSupportZoom.
        if (extras.getBoolean("zoom")) {
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
        }

        fWebView.getSettings().setBuiltInZoomControls(true);
        fWebView.setVerticalScrollbarOverlay(true);
        fWebView.getSettings().setJavaScriptEnabled(true);

        ProgressBar progress = (ProgressBar) wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "progress"));
        // Both clients get the same progress bar; the chrome client also gets the activity as the
        // context for its dialogs and video spinner.
        fWebView.setWebViewClient(new CertificationWebViewClient(this, fWebView, progress));
        certificationWebChromeClient = new CertificationWebChromeClient(this, getActivity(), fWebView, progress);
        fWebView.setWebChromeClient(
                certificationWebChromeClient);

        // Routes key events from the web view to onKey, which turns the back key into history
        // navigation.
        fWebView.setOnKeyListener(this);


        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainView.addView(fWebView, params);

        // "targetPage" is turned into a loadable URL by AssetDrawables.getPageUrl before either
        // load path uses it.
        String fileRootPath = AssetDrawables.getPageUrl(extras.getString("targetPage"));

        method = extras.getString("method");
        // Each key of the JSON text in "targetPageParam" becomes one form field, URL-encoded as
        // UTF-8, so {"a":"1","b":"x y"} posts a=1&b=x+y, with field order following the
        // JSONObject's key iteration. A parse or encoding failure is printed and nothing is
        // loaded, which leaves the web view empty.
        if (method.equalsIgnoreCase("post")) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                JSONObject jsonParam = new JSONObject(extras.getString("targetPageParam"));
                Iterator<String> iterator = jsonParam.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    nameValuePairs.add(new BasicNameValuePair(key, jsonParam.getString(key).toString()));
                }

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

                fWebView.postUrl(fileRootPath, EntityUtils.toByteArray(entity));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Any method other than "post" loads the URL with GET, so parameters must already be
            // part of the target page URL.
            fWebView.loadUrl(fileRootPath);
        }

        // Only the exact string "portrait" locks portrait; every other value, including an empty
        // string, locks landscape.
        orientation = extras.getString("orientation");
        if (orientation.equals("portrait"))
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onActivityCreated(arg0);
    }

    /**
     * A null intent, as on a cancelled pick, still answers the pending upload callback, with null,
     * so the page is not left waiting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri mURI = null;
        if (intent == null) {      //sometimes the intent is null
            mURI = null;
        } else {
            mURI = intent.getData();
        }

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null != mUploadMessage) {
                mUploadMessage.onReceiveValue(mURI);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void initialize() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // wrapper is kept because onActivityCreated looks up every child view through it, which
        // relies on onCreateView having run first.
        wrapper = inflater.inflate(ResourceUtil.getLayoutR(getActivity(), "internal_browser"), null);

        return wrapper;
    }

    /**
     * The web view is detached from its parent before destroy(), and the field is nulled so a
     * second teardown is skipped by the null check.
     */
    @Override
    public void onDestroy() {
        if (fWebView != null) {
            fWebView.getSettings().setDisplayZoomControls(false);
            fWebView.getSettings().setBuiltInZoomControls(false);

            fWebView.clearAnimation();
            fWebView.clearHistory();
            fWebView.clearView();

            fWebView.destroyDrawingCache();
            fWebView.removeAllViews();
            if (fWebView.getParent() != null) ((ViewGroup) fWebView.getParent()).removeView(fWebView);
            fWebView.destroy();
            fWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    /**
     * While history exists, both the down and up events of the back key are consumed, but
     * navigation happens only on ACTION_DOWN, so one press goes back one page; without history it
     * returns false and the back key is handled elsewhere.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && fWebView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                fWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * On every resume, passes null to setAWebView and this fragment and fWebView to the other
     * manager setters, so the registration follows whichever screen resumed last.
     */
    @Override
    public void onResume() {
        super.onResume();

        manager = BMCManager.INSTANCE;
        manager.setAWebView(null);
        manager.setFragment(this);
        manager.setFWebView(fWebView);
    }

    @Override
    public void handleUrlLoading(WebView view, String url) {
    }

    public void setApp(JSONObject param) {
    }

    public void setBadge(String type, int count, String wcaFifoScrnId) throws JSONException {
    }

    @Override
    public void dispatchEvent(String callback, String params, String targetPage) {
    }

    /**
     * A non-static inner class, so it can call the enclosing fragment's startActivity,
     * startActivityForResult and getActivity when it hands URLs to other apps.
     */
    public class CertificationWebViewClient extends WebViewClient {

        private static final String TAG = "EtudeProgressWebViewClient";
        /**
         * When a finished page's URL equals this value, the field is reset to empty and that page
         * skips the loaded flag and the script injection.
         */
        private String errorURL = "";
        private BmcWebView webView;
        private BaseWebFragment fragment;
        private ProgressBar progressBar;


        public CertificationWebViewClient(BaseWebFragment fragment) {
            this.fragment = fragment;
        }

        public CertificationWebViewClient(BaseWebFragment fragment, BmcWebView webView) {
            super();

            this.fragment = fragment;
            this.webView = webView;
        }

        public CertificationWebViewClient(BaseWebFragment fragment, BmcWebView webView, ProgressBar progressBar) {
            this.fragment = fragment;
            this.webView = webView;
            this.progressBar = progressBar;
        }

        private void dismissProgress() {
        }

        private void showProgress() {
        }

        /**
         * Returns true when the URL was handed off, which makes shouldOverrideUrlLoading stop the
         * web view from loading it. A URL that Intent.parseUri rejects, or any exception escaping
         * the branches, returns false, and the web view then loads the URL itself.
         */
        public boolean callApp(String redirectURL) {
            Intent intent = null;

            try {
                intent = Intent.parseUri(redirectURL, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            try {
                // Rebuilds a view intent from the "srCode" query parameter; a missing parameter is
                // concatenated as the text "null". If starting it throws, a store details page for
                // a fixed package is opened instead, and a failure there is only printed, so this
                // branch still returns true.
                if (redirectURL.contains("kb-acp")) {
                    try {
                        Uri link = Uri.parse(redirectURL);
                        String srCode = link.getQueryParameter("srCode");
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.setData(Uri.parse("kb-acp://pay?srCode=" + srCode + "&kb-acp://"));
                        startActivity(newIntent);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                            final String appPackageName = "com.kbcard.kbkookmincard";

                            // 마켓의 앱 상세 페이지로 이동
                            try {
                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newIntent.setData(Uri.parse("market://details?id=" + appPackageName));
                                startActivity(newIntent);
                            } catch (Exception anfe) {
                                anfe.printStackTrace();
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                            return false;
                        }

                    }
                } else if (redirectURL.startsWith("intent")) {

                    // 앱이 설치되어 있으면...

                    if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        try {
                            // Request code -1 asks for no result, so onActivityResult is not
                            // called for this launch.
                            getActivity().startActivityIfNeeded(intent, -1);
                        } catch (ActivityNotFoundException ex) {
                            return false;
                        }
                    } else {
                        // With nothing installed to handle the intent, a store search for the
                        // intent's package is opened; an intent without a package opens nothing,
                        // yet callApp still returns true.
                        String packageName = intent.getPackage();
                        if (packageName != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            Intent installService = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(installService);
                        }
                    }
                } else {
                    // Any other URL is offered to the system as a plain ACTION_VIEW; if no app
                    // handles it, the exception is caught below and callApp returns false.
                    Uri link = Uri.parse(redirectURL);
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, link);
                    startActivity(newIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Order matters: history clearing and the errorURL and data: checks run before the
            // page is marked loaded and before any script injection.
            dismissProgress();

            if (useHistoryClear) {
                view.clearHistory();
                useHistoryClear = false;
            }

            if (url.equals(errorURL)) {
                errorURL = "";
                return;
            }

            // Pages loaded from data:text/html URLs return here, so they are neither marked loaded
            // nor given device info and events.
            if (url.startsWith("data:text/html")) {
                return;
            }

            // The cast requires every web view using this client to be a BmcWebView; another
            // WebView type would throw ClassCastException here.
            BmcWebView webview = (BmcWebView) view;
            webview.setLoaded(true);
            if (view != null) {
                // This fragment's handleUrlLoading override is empty, so for PaymentFragment this
                // step has no effect.
                fragment.handleUrlLoading(view, url);
                try {

                    final BMCManager manager = BMCManager.INSTANCE;

                    // Device info is requested once per finished page and arrives in onResult; the
                    // empty resultCallback is not the path the answer takes.
                    manager.execNativeCall("GET_DEVICEINFO", new JsonObject2(), new PluginCallback() {
                        // The OLD form; the manager answers through onResult.
                        @Override
                        public void resultCallback(String name, String result, JSONObject param) {
                        }


                        @Override
                        final public void onResult(final String name, final String result, final JsonObject2 param) {
                            /* 디바이스 정보를 웹뷰에 삽입하기 위한 Asynchronous 핸들러 생성 */
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        /* 디바이스 정보 등록 */
                                        view.loadUrl("javascript:bizMOB.Device.Info = " + param.toString());
                                        AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.Device.Info = " + param.toString());

                                        view.loadUrl("javascript:bizMOB.FStorage = " + PreferenceJson.toJson(manager.getPreferences()));
                                        AppLog.info("BMCWebViewClient", "================================== javascript:bizMOB.FStorage = " + PreferenceJson.toJson(manager.getPreferences()));

                                        Bundle extras = fragment.getArguments();

                                        // getInt returns 0 for a missing key, so missing, zero or
                                        // negative frame counts all become 0.
                                        if (extras.getInt("frameCount") > 0) {
                                            fragment.setFrameCount(extras.getInt("frameCount"));
                                        } else {
                                            fragment.setFrameCount(0);
                                        }

                                        String strTempData = "";
                                        String strData = "";
                                        String strDataKey = "";
                                        String strCallback = "";
                                        String strExternalCallback = "";
                                        String strExternalData = "";

                                        // Each optional string starts as "" and is replaced only
                                        // when the argument is present. "dataKey" is removed from
                                        // the arguments after it is read, so later pages see none,
                                        // while the other keys stay and are read again on every
                                        // finished page.
                                        strTempData = extras.getString("data");
                                        if (strTempData != null)
                                            strData = extras.getString("data");

                                        strTempData = extras.getString("dataKey");
                                        if (strTempData != null) {
                                            strDataKey = extras.getString("dataKey");
                                            extras.remove("dataKey");
                                        }

                                        strTempData = extras.getString("callback");
                                        if (strTempData != null)
                                            strCallback = extras.getString("callback");

                                        strTempData = extras.getString("external_callback");
                                        if (strTempData != null)
                                            strExternalCallback = extras.getString("external_callback");

                                        strTempData = extras.getString("external_data");
                                        if (strTempData != null)
                                            strExternalData = extras.getString("external_data");

                                        // Runs only while the base fragment's page count is 0.
                                        // Empty data becomes "{}", giving
                                        // responser({eventname:'onReady'}, {message:{}}); the data
                                        // is pasted into the script as is, so it must be valid
                                        // JavaScript such as a JSON object.
                                        if (fragment.getPageCount() == 0) {
                                            if (strData != null) {
                                                if (strData.length() <= 0)
                                                    strData = "{}";
                                                final String strCallbackFunction = "javascript:bizMOBCore.EventManager.responser({eventname:'onReady'}, {message:" + strData + "});";
                                                AppLog.debug("BMCWebViewClient", strCallbackFunction);
                                                view.loadUrl(strCallbackFunction);
                                            }

                                            // An external callback of "onPush" fires the onPush
                                            // event with the external data; any other value, even
                                            // an empty one, goes to CallbackManager, so with no
                                            // extras the page gets responser({callback:''},
                                            // {message:{}}).
                                            if (strExternalCallback.equals("onPush")) {
                                                if (strExternalData.length() <= 0)
                                                    strExternalData = "{}";
                                                final String strCallbackFunction = "javascript:bizMOBCore.EventManager.responser({eventname:'onPush'}, {message:" + strExternalData + "});";
                                                AppLog.debug("BMCWebViewClient", strCallbackFunction);
                                                view.loadUrl(strCallbackFunction);
                                            } else {
                                                if (strExternalData.length() <= 0)
                                                    strExternalData = "{}";
                                                final String strCallbackFunction = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + strExternalCallback + "'}, {message:" + strExternalData + "});";
                                                AppLog.debug("BMCWebViewClient", strCallbackFunction);
                                                view.loadUrl(strCallbackFunction);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) { // the NEW manager throws its JsonException undeclared
                    // Catches any exception thrown while making the native call, prints it, and
                    // skips the injection; super.onPageFinished still runs.
                    e.printStackTrace();
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // showProgress is empty, so the progress bar is not touched when a page starts.
            showProgress();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            dismissProgress();

            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        /**
         * Every branch, including the final else, calls handler.cancel(), so any SSL error stops
         * that resource from loading.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            //Notify the host application that an SSL error occurred while loading a resource.
            //The host application must call either handler.cancel() or handler.proceed().

            if (error.getPrimaryError() == SslError.SSL_IDMISMATCH) {
                handler.cancel();
            } else if (error.getPrimaryError() == SslError.SSL_EXPIRED) {
                handler.cancel();
            } else if (error.getPrimaryError() == SslError.SSL_MAX_ERROR) {
                handler.cancel();
            } else if (error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
                handler.cancel();
            } else if (error.getPrimaryError() == SslError.SSL_UNTRUSTED) {
                handler.cancel();
            } else {
                handler.cancel();
            }

        }

        public void setWebView(BmcWebView webView) {
            this.webView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {

                if (url.toLowerCase().startsWith("mcnc://")) {
                    fragment.loadUrl(view, url);
                    return true;
                } else if (url.startsWith("ispmobile")) {
                    // ISP 앱이 설치되어 있지 않으면 설치 페이지로 이동.
                    Uri uri = Uri.parse(url);
                    Intent ispIntent = new Intent(Intent.ACTION_VIEW, uri);
                    ispIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    ispIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());

                    try {
                        // Request code 0 does not match FILECHOOSER_RESULTCODE, so a result from
                        // this app is ignored by onActivityResult.
                        startActivityForResult(ispIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
                        startActivity(newIntent);
                    }
                    return true;
                } else if (
                        url.contains("market://")
                                || url.endsWith(".apk")
                                || url.contains("http://market.android.com")
                                || url.contains("vguard")
                                || url.contains("v3mobile")
                                || url.contains("ansimclick")
                                || url.contains("smhyundaiansimclick://")
                                || url.contains("smshinhanansimclick://")
                                || url.contains("smshinhancardusim://")
                                || url.contains("hanaansim://")
                                || url.contains("citiansimmobilevaccine://")
                                || url.contains("droidxantivirus")
                                || url.contains("market://details?id=com.shcard.smartpay")
                                || url.contains("shinhan-sr-ansimclick://")
                                || url.contains("lottesmartpay")
                                || url.contains("com.ahnlab.v3mobileplus")
                                || url.contains("v3mobile")
                                || url.contains("mvaccine")
                                || url.contains("http://m.ahnlab.com/kr/site/download")
                                || url.contains("com.lotte.lottesmartpay")
                                || url.contains("com.lcacApp")
                                || url.contains("lotteappcard://")
                                || url.contains("eftpay")
                                || url.contains("cloudpay")
                ) {
                    // Schemes that match none of the branches reach callApp as well, through the
                    // final else.
                    return callApp(url);
                } else if (url.startsWith("smartxpay-transfer://")) {
                    // 통신사 인증시 URL
                    Uri uri = Uri.parse(url);
                    Intent simSafeIntent = new Intent(Intent.ACTION_VIEW, uri);
                    simSafeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    simSafeIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());

                    try {
                        startActivityForResult(simSafeIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                        startActivity(newIntent);
                    }
                    return true;
                } else if (url.startsWith("smartxpay-transfer://")) {
                    // 통신사 인증시 URL
                    Uri uri = Uri.parse(url);
                    Intent simSafeIntent = new Intent(Intent.ACTION_VIEW, uri);
                    simSafeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    simSafeIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());

                    try {
                        startActivityForResult(simSafeIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.uplus.ecredit"));
                        startActivity(newIntent);
                    }
                    return true;
                } else if (url.startsWith("lguthepay")) {
                    // app2app for lguthepay
                    Uri uri = Uri.parse(url);
                    Intent lguthepayIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivityForResult(lguthepayIntent, 0);
                    } catch (ActivityNotFoundException e) {
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lguplus.paynow"));
                        startActivity(newIntent);
                    }
                    return true;
                } else {
                    return callApp(url);
                }
            }
            return false;
        }
    }

    /**
     * A non-static inner class, so onCloseWindow can update the fragment's popupCount and
     * childList directly.
     */
    class CertificationWebChromeClient extends WebChromeClient {

        private BmcWebView webView;
        private BaseWebFragment fragment;
        private ProgressBar progressBar;

        private View mCustomView;
        private FullscreenHolder mFullscreenContainer;
        private CustomViewCallback mCustomViewCallback;
        private Context context;
        private View mVideoProgressView;
        private int mOriginalOrientation;
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes, the largest database quota granted.
         */
        private long MAX_QUOTA = 100 * 1024 * 1024;

        public CertificationWebChromeClient(BaseWebFragment fragment, BmcWebView webView) {
            super();
            this.fragment = fragment;
            this.webView = webView;
        }

        public CertificationWebChromeClient(BaseWebFragment fragment, Context context, BmcWebView webView, ProgressBar progressBar) {
            super();
            this.context = context;
            this.fragment = fragment;
            this.webView = webView;
            this.progressBar = progressBar;
        }


        /**
         * Built once and cached: a vertical layout, centered in a RelativeLayout parent, holding
         * one centered spinner. It uses the context from the four-argument constructor.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.setLayoutParams(params);
                ProgressBar bar = new ProgressBar(context);
                LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                barParams.gravity = Gravity.CENTER;
                bar.setLayoutParams(barParams);
                layout.addView(bar);
                mVideoProgressView = layout;
            }
            return mVideoProgressView;
        }

        /**
         * View cleanup runs only for a non-null window with a URL, but the count and list shrink
         * whenever popupCount is above zero. From 2 popups, popupCount becomes 1 and childList
         * index 1, the last entry, is removed.
         */
        @Override
        public void onCloseWindow(WebView window) {

            if (window != null && window.getUrl() != null) {
                window.clearAnimation();
                window.clearHistory();
                window.clearView();

                window.destroyDrawingCache();
                window.removeAllViews();
                ((ViewGroup) window.getParent()).removeView(window);
                window.destroy();
                // Nulling the parameter before the super call means the superclass receives null
                // for a window that was torn down here.
                window = null;
            }

            if (popupCount > 0) {
                popupCount--;
                childList.remove(popupCount);
            }
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Defers to WebChromeClient, whose default returns false, so no new window is created
            // for the page.
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // An estimate below the cap is granted in full, so 5 MiB gets 5 MiB, while 150 MiB
            // keeps the current quota unchanged.
            if (estimatedSize < MAX_QUOTA) {
                quotaUpdater.updateQuota(estimatedSize);
            } else {
                quotaUpdater.updateQuota(currentQuota);
            }
        }

        /**
         * An origin that Uri.parse gives no host for compares unequal to "localhost" and is
         * denied.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);

            callback.invoke(origin, "localhost".equals(Uri.parse(origin).getHost()), false);
            /**
             * Whether or not permission is granted: only to the app's own pages (http://localhost).
             *
             * false -> Whether or not the permission should be retained beyond the current session.
             * false일 경우 다른사이트 방문시 항상 Alert가 생성.
             * true일 경우 초기 한번만 Alert가 생성.
             */
        }

        /**
         * Does nothing when no custom view is showing. Otherwise it removes the fullscreen holder
         * from the decor view, clears the fields, tells the web view the view is hidden, and
         * restores the orientation saved in onShowCustomView.
         */
        @Override
        public void onHideCustomView() {
            Log.e("", "onHideCustomView");
            if (mCustomView == null)
                return;

            FrameLayout decor = (FrameLayout) fragment.getActivity().getWindow().getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            fragment.getActivity().setRequestedOrientation(mOriginalOrientation);
        }

        /**
         * Returning true tells the web view the app shows the dialog itself, so the script stays
         * blocked until result is confirmed or cancelled. OK and back confirm, dismissal cancels,
         * and every other key is swallowed.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setMessage(message);
            b.setTitle("Alert");
            b.setCancelable(true);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });

            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.confirm();
                        return false;
                    }
                    // Swallow all other events.
                    return true;
                }
            });

            b.create();
            b.show();

            return true;
        }

        /**
         * OK confirms, making the page's confirm() return true; Cancel, dismissal and the back key
         * cancel it, making confirm() return false.
         */
        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setMessage(message);
            b.setTitle("Confirm");
            b.setCancelable(true);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });

            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.cancel();
                        return false;
                    }
                    // Swallow all other events.
                    return true;
                }
            });

            b.create();
            b.show();

            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * Only one custom view at a time: a second request is hidden right away through its own
         * callback. The requested orientation is saved for onHideCustomView, and the view is
         * wrapped in a black FullscreenHolder added last, so on top, in the decor view.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            Log.e("", "onShowCustomView");
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mOriginalOrientation = fragment.getActivity().getRequestedOrientation();

            FrameLayout decor = (FrameLayout) fragment.getActivity().getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(fragment.getActivity());
            mFullscreenContainer.addView(view, -1);
            decor.addView(mFullscreenContainer, -1);
            mCustomView = view;
            mCustomViewCallback = callback;

            fragment.getActivity().setRequestedOrientation(mOriginalOrientation);
        }

        public void setWebView(BaseWebFragment fragment, BmcWebView webView) {
            this.fragment = fragment;
            this.webView = webView;
        }
    }

    /**
     * Black background behind fullscreen video; onTouchEvent returns true so touches the video
     * view does not handle stop here instead of reaching the page underneath.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    // The OLD settings names the lines above use, given their OLD values.
    private static class AppConfig {
        /**
         * Title bar height in dp, turned into pixels in onActivityCreated.
         */
        static int DEFAULT_TITLEBAR_HEIGHT = 44;
        /**
         * An empty value makes the title bar skip the image and use the configured color, if any.
         */
        static String DEFAULT_TITLEBAR_IMAGE = "";
    }
}
