/*
 * Base activity for screens that host a BmcWebView and bridge page requests to native code. In
 * handleUrlLoading, URLs starting with "mcnc" are URL-decoded and handed to the shared
 * BridgeManager, while http and https URLs are loaded only when their host passes the allowed-host
 * list. Before the activity is created, attachBaseContext wraps the context in a locale taken from
 * Theme.language. Activity results and permission results go, after rebinding the bridge, to the
 * single stored plugin, which is then cleared. Subclasses supply the layout, the callback handling
 * and the event dispatch.
 */
package com.galvetia.bizmob.core.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.webkit.WebView;

import json.JsonException;
import json.JsonObject2;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import f6.Theme;

import g6.BridgeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import k6.ActivityLifecycle;
import k6.WebViewUtils;

import l6.AppConfig;

import q6.LogBuffer;

import resource.ResourceUtil;

import com.galvetia.bizmob.core.view.webview.BmcWebView;

public abstract class BMCActivity extends Activity {

    public BmcWebView webView;

	public Dialog progressDialog;
    public Dialog loadingDialog;

    public int pendingState = 0;
    public int pendingFlags = 0;
	
    public boolean backPressed = false;
    public boolean useNativeBack = true;
    public boolean skipLocale = false;
    public boolean forceLocale = true;

    /**
     * Builds both dialogs lazily, so a subclass that has already assigned one keeps it. Both show
     * the "pleaseWait" string, looked up by name, and neither can be cancelled. The progress
     * dialog is a horizontal bar from 0 to 100.
     */
    private void initDialogs() {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
            ((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ((ProgressDialog) progressDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
            ((ProgressDialog) progressDialog).setMax(100);
            ((ProgressDialog) progressDialog).setCancelable(false);
            ((ProgressDialog) progressDialog).setIndeterminate(false);
        }

        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            ((ProgressDialog) loadingDialog).setMessage(getString(ResourceUtil.getStringId(this, "pleaseWait")));
            ((ProgressDialog) loadingDialog).setCancelable(false);
            ((ProgressDialog) loadingDialog).setIndeterminate(false);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // attachBaseContext runs before onCreate, so skipLocale and forceLocale only take effect
        // when a subclass sets them in its field initializers or constructor.
        if (!skipLocale) {
            Configuration config = new Configuration();
            Locale locale = WebViewUtils.getLocale(Theme.language);
            if (Build.VERSION.SDK_INT >= 24) {
                config.setLocale(locale);
                // With forceLocale, the process-wide default LocaleList is also replaced. Later
                // lookups outside this context then see the same language.
                if (forceLocale) {
                    LocaleList localeList = new LocaleList(locale);
                    LocaleList.setDefault(localeList);
                    config.setLocales(localeList);
                }
                context = context.createConfigurationContext(config);
            } else {
                // Before API 24 there is no LocaleList, so only the single locale is set.
                config.setLocale(locale);
                context = context.createConfigurationContext(config);
            }
        }
        super.attachBaseContext(context);
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Only a prefix check: "mcncfoo" matches too. A null url throws, so callers must pass a
     * non-null value.
     */
    public boolean isMcncUrl(final String url) {
        return url.startsWith("mcnc");
    }

    /**
     * A leading dot allows subdomains only: ".example.com" matches "a.example.com" but not
     * "example.com". Without the dot, "example.com" matches itself and "a.example.com", but not
     * "badexample.com".
     */
    private static boolean isHostAllowed(String host, String allowed) {
        if (allowed.startsWith(".")) {
            return host.endsWith(allowed);
        }
        return host.equals(allowed) || host.endsWith("." + allowed);
    }

    public void handleUrlLoading(WebView view, String url) {
    	if (isMcncUrl(url)) {
    		String body = null;
    		try {
				// The whole URL is decoded, scheme included. If decoding throws, body stays null
				// and is still dispatched.
				body = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		try {
	            // The bridge is a static shared instance, so each use binds it to this activity
	            // and web view and clears any listener or handler before dispatching.
	            bridge = BridgeManager.instance;
	            bridge.attach(this);
	            bridge.setWebView(webView);
	            bridge.setEventListener(null);
	            bridge.setResultHandler(null);
	            bridge.dispatch(body);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	else if (url.startsWith("http://")) {
    		boolean result = false;
    		// A missing or empty list lets every host through. The loop does not stop at the first
    		// match, and an entry that throws JsonException is skipped after logging.
    		if (AppConfig.allowedHosts != null && AppConfig.allowedHosts.size() > 0) {
    			Uri uri = Uri.parse(url);
    			String host = uri.getHost();
    			for (int i = 0; i < AppConfig.allowedHosts.size(); i++) {
					try {
						if (isHostAllowed(host, AppConfig.allowedHosts.getString(i))) {
							result =true;
						}
					} catch (JsonException e) {
						e.printStackTrace();
					}
				}
    		}
    		else {
				result = true;
			}
    		
    		if (result)
    			webView.loadUrl(url);
    		else
    			LogBuffer.log("BMCFragment", "not allowed url");
    	}
        else if (url.startsWith("https://")) {
            // Same host rule as the http branch.
            boolean result = false;
            if (AppConfig.allowedHosts != null && AppConfig.allowedHosts.size() > 0) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                for (int i = 0; i < AppConfig.allowedHosts.size(); i++) {
                    try {
                        if (isHostAllowed(host, AppConfig.allowedHosts.getString(i))) {
                            result =true;
                        }
                    } catch (JsonException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                result = true;
            }

            if (result)
                webView.loadUrl(url);
            else
                LogBuffer.log("BMCFragment", "not allowed url");
        }
    	else if (url.startsWith("file://")) {
    		// file URLs load without a host check. Any other scheme is silently ignored.
    		webView.loadUrl(url);
        }
    }
    
    private BridgeManager bridge;
    /**
     * Holds one pending plugin at a time, so a second startPluginActivityForResult replaces the
     * first.
     */
    private BMCPlugin plugin;
	
    public void setPlugin(BMCPlugin plugin) {
    	this.plugin = plugin;
    }
    
    public void startPluginActivityForResult(BMCPlugin plugin, Intent intent, int requestCode) {
    	this.plugin = plugin;
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      bridge = BridgeManager.instance;
      bridge.attach(this);
      bridge.setWebView(webView);
      bridge.setEventListener(null);
      bridge.setResultHandler(null);

      // The plugin receives one callback and is then cleared. Because the field is shared with
      // onRequestPermissionsResult, whichever callback comes first consumes it.
      if(plugin != null) {
    	plugin.onActivityResult(requestCode, resultCode, data);
    	plugin = null;
      }

      // The page is told it has resumed after returning from the launched activity. onResume
      // itself sends no such event.
      if (webView != null) {
          WebViewUtils.executeScript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
          LogBuffer.log("event call", "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
      }
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	this.finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The dialogs exist before initLayout runs, so subclass layout code can use them.
    	initDialogs();
    	super.onCreate(savedInstanceState);
    	initLayout(savedInstanceState);
        ActivityLifecycle.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, mirroring registration after setup in onCreate.
        ActivityLifecycle.unregister(this);
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      bridge = BridgeManager.instance;
      bridge.attach(this);
      bridge.setWebView(webView);
      bridge.setEventListener(null);
      bridge.setResultHandler(null);

      // The permission result reaches the stored plugin only once, then the reference is dropped.
      if(plugin != null) {
    	plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	plugin = null;
      }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Empty hook for subclasses that want key events forwarded to them.
     */
    public void onKeyEvent(KeyEvent event) {
    }
    
    /**
     * Called from onCreate after super.onCreate and the dialogs are ready.
     */
    public abstract void initLayout(Bundle savedInstanceState);
    public abstract void setCallback(JsonObject2 json);
    public abstract void dispatchEvent(String eventXpath, String format, String dataString);

}
