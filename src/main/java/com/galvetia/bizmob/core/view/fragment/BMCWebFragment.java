package com.galvetia.bizmob.core.view.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.JsonUtil;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.util.res.ImageWrapper;
import resource.ResourceUtil;
import com.galvetia.bizmob.core.view.webview.BmcWebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting a BmcWebView with native titlebar, bottom toolbar, side bars and a popup web
 * view. Callbacks and events reach the page as javascript: calls to bizMOBCore.
 */
public abstract class BMCWebFragment extends BMCFragment implements View.OnClickListener{
	
	/**
	 * When true, onActivityCreated skips creating the web view, reading the arguments and building
	 * the header and toolbar, so a subclass must set it before that method runs.
	 */
	protected boolean needToBlockLogic = false;
	/**
	 * Log tag used by most log calls in this class.
	 */
	private final String TAG = "BMCWebFragment";
	
	/**
	 * Lets resume() tell its first call from later ones; only later calls fire the onResume page
	 * event.
	 */
	private boolean isFirst = true;
	/**
	 * Cached BMCManager singleton, assigned in buttonEvent, onResume and resume, and read by
	 * onHiddenChanged and showFragment to fetch the storage maps.
	 */
	private BMCManager manager;
	
	/**
	 * Set when the "fixlayer" argument does not start with "{"; setHeader uses it as a key into
	 * AppConfig.titlebarsConfig.
	 */
	private String fixLayerKey;
	/**
	 * Fixed titlebar description, either parsed inline from the "fixlayer" argument or looked up
	 * by key in setHeader; while it is non-null, buttonEvent also accepts the "callback" tag as
	 * the action.
	 */
	private JSONObject singleTitlebarConfig;
	/**
	 * titleVisible decides whether the header is shown again on turning to portrait, titleHidden
	 * whether it is hidden on turning to landscape; both start from AppConfig in setHeader and
	 * setApp may override them.
	 */
	private boolean titleVisible, titleHidden;
	/**
	 * Same pair of flags for the bottom toolbar, set in setBottom and setApp and read by
	 * onConfigurationChanged.
	 */
	private boolean toolVisible, toolHidden;
	
	/**
	 * headerLayout is the header_view container; the three panes are new LinearLayouts placed
	 * inside it, created in setHeader and created again on each setApp titlebar update.
	 */
	private LinearLayout headerLayout,headerTitleLayout,headerLeftLayout,headerRightLayout;
    /**
     * The bottom_view container, found in setBottom and refilled by setApp.
     */
    private LinearLayout toolbarLayout;
    /**
     * Maps a titlebar button id to the TextView showing its badge count; rebuilt empty on every
     * setApp call and read by setBadge.
     */
    private HashMap<String, View> badgeButtons;
	
    //Side Bar Layout
    protected LinearLayout leftSidebarButtonContainer;
    /**
     * Full-size row holding the left button column and its handle; created once by makeLeftSidebar
     * and reused on later calls.
     */
    protected LinearLayout leftSidebarContainer;
    protected ImageView leftHandle;
    /**
     * Toggled by openRightSidebar and reset to false whenever makeRightSidebar rebuilds the bar,
     * which also places it in its closed position.
     */
    protected boolean isRightSidebarOpened = false;
    /**
     * Toggled by openLeftSidebar and reset to false by makeLeftSidebar.
     */
    protected boolean isLeftSidebarOpened = false;
    /**
     * Vertical column of right side-bar buttons, 44 dp wide and 210 dp tall, kept across rebuilds.
     */
    protected LinearLayout rightSidebarButtonContainer;
    /**
     * Row holding the right handle followed by the right button column, added to the "wrapper"
     * FrameLayout.
     */
    protected LinearLayout rightSidebarContainer;
    /**
     * Tapping this image toggles the right side bar through onClick; its drawable switches between
     * the open and close images.
     */
    protected ImageView rightHandle;
    
	/**
	 * Root view of the fragment layout; main_view, popup, header_view, bottom_view and the
	 * "wrapper" frame are all found through it, so it must be set before onActivityCreated.
	 */
	public View wrapper;
	
	//popup
	private int popupViewWidth, popupViewHeight;
	/**
	 * Popup sizing mode taken from the "base_size_orientation" data key: "horizontal" swaps width
	 * and height once, "auto" follows the device orientation; it keeps its last value for later
	 * popups when the key is absent.
	 */
	private String popupViewOri = "auto";

	/**
	 * Page path from the "target_page" argument, used to load the page and to test it against the
	 * home page list.
	 */
	private String targetPage;

	/**
	 * Public no-argument constructor, which Android uses to re-create fragments; setup happens in
	 * onActivityCreated.
	 */
	public BMCWebFragment() {
		
	}
	
	/**
	 * Handle taps toggle their side bar; every other view registered with this listener is treated
	 * as a native button and passed to buttonEvent.
	 */
	@Override
	public void onClick(View v) {
		if(v == rightHandle){
			Logger.d(TAG, "onClick rightHandle ");
			openRightSidebar();
		}
		else if(v == leftHandle){
			Logger.d(TAG, "onClick leftHandle ");
			openLeftSidebar();
		}else{
			buttonEvent(v);
		}
	}
	
	/**
	 * Looks up the action tagged on the tapped view and hands it to BMCManager.sendCallback with
	 * the event name "nativeButtonClick" and an empty JSON message; any exception is printed and
	 * the tap is dropped.
	 */
	private void buttonEvent(View v){
		String action;
		try {
			// "SHOW_WEB_TIME" holds a millisecond timestamp; taps within one second of it are
			// ignored. Example: stored 10000, tap at 10600 gives 600 < 1000 and is dropped, a tap
			// at 11000 gives 1000 and is processed; a non-numeric value makes Long.valueOf throw,
			// so the catch below drops the tap.
			String timePref = BMCManager.getInstance().getFStorage("SHOW_WEB_TIME");
			if (!TextUtils.isEmpty(timePref)) {
				Long timenow = System.currentTimeMillis();
				Long timeShow = Long.valueOf(timePref);
				if ((timenow - timeShow) < 1000) {
					Logger.d(TAG, "Ignore buttonEvent within 1 sec after show web");
					return;
				}

			}
			// setApp buttons, side-bar buttons and the default back button carry their action
			// under the "action" tag; the back button's value is "POP_VIEW".
			action = (String) v.getTag(ResourceUtil.getIdR(getActivity(), "action"));
			
			// fixed titlebar buttons carry their callback under a separate tag
			if (singleTitlebarConfig != null && action == null)
    			action = (String) v.getTag(ResourceUtil.getIdR(getActivity(), "callback"));

			// The manager is pointed at this fragment and its web view, with the activity and
			// activity web view cleared, before sending, so the reply is routed back to this
			// fragment; onResume and resume repeat the same four calls.
			manager = BMCManager.getInstance();
			manager.setActivity(null);
			manager.setWebView(null);
			manager.setFragment(this);
			manager.setFWebView(fWebView);
			// A view without either tag sends a null action.
			manager.sendCallback(action, "nativeButtonClick", new JSONObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns the inherited orientation field, filled from the "orientation" argument in
     * onActivityCreated; it stays at its inherited value when no such argument was given.
     */
    public String getOrientation() {
		return orientation;
	}
    
	/**
	 * Shows or hides the header and toolbar by orientation and, for an "auto" popup, swaps its
	 * width and height. Example: stored size 300x500; turning to landscape sees width 300 equal to
	 * the stored width and sets 500x300, turning back sees 500 differ and restores 300x500.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Orientations other than portrait and landscape change nothing.
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	    	Logger.d(TAG, "orientation changed to portrait");
	    	// Showing in portrait and hiding in landscape use separate flags, so a header with
	    	// titleVisible false stays in whatever state it had.
	    	if (titleVisible)
	    		headerLayout.setVisibility(View.VISIBLE);
	    	if (toolVisible)
	    		toolbarLayout.setVisibility(View.VISIBLE);
	    	// Only a popup that is on screen is resized; the comparison against popupViewWidth
	    	// works because showPopupview stores the portrait size for "auto" popups.
	    	if (popupWebView != null && showingPopupView) {
	    		ViewGroup.LayoutParams params = popupWebView.getLayoutParams();
	    		// Popups in "horizontal" or fixed mode keep their size across rotation.
	    		if (popupViewOri.equals("auto"))
	    			if (params.width != popupViewWidth) { // Landscape -> Portrait
	    				params.width = popupViewWidth;
	    				params.height = popupViewHeight;
	    				popupWebView.setLayoutParams(params);
	    			}
	    	}
	    }
	    else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	Logger.d(TAG, "orientation changed to landscape");
	    	// With titleHidden false the header stays visible in landscape.
	    	if (titleHidden)
	    		headerLayout.setVisibility(View.GONE);
	    	if (toolHidden)
	    		toolbarLayout.setVisibility(View.GONE);
	    	if (popupWebView != null && showingPopupView) {
	    		ViewGroup.LayoutParams params = popupWebView.getLayoutParams();
	    		// A width still equal to the stored portrait width means the popup has not yet
	    		// been swapped for landscape, which keeps repeated landscape events from swapping
	    		// it twice.
	    		if (popupViewOri.equals("auto"))
	    			if (params.width == popupViewWidth) {  // Portrait -> Landscape
	    				// The new width is the current height, and the stored portrait width
	    				// becomes the height.
	    				params.width   = params.height;
	    				params.height  = popupViewWidth;
	    				popupWebView.setLayoutParams(params);
	    			}
	    	}
	    }
	}

	/**
	 * When the fragment is shown again, the current MStorage and FStorage are written into the
	 * page as globals, then any callback queued in callbackName is delivered once.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(fWebView != null){
			Logger.d(TAG, " onHiddenChanged, hidden = " + hidden);
			// Nothing happens when the fragment is being hidden or when no web view exists.
			if(!hidden){
				// Storage is only pushed into a page that has finished loading, as reported by
				// isLoaded.
				if(fWebView.isLoaded()){
					try {
						Logger.i(TAG, "================================== javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						Logger.i(TAG, "================================== javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The queued callback is cleared right after delivery so it is not delivered again
				// on the next show.
				if(callbackName!=""){
					callback(callbackName, callbackMessage, "");
					callbackName = "";
					callbackMessage = "";
				}
			}
		}
	}

	/**
	 * Re-registers this fragment and its web view with the manager each time the fragment resumes,
	 * so native replies reach this page rather than one registered earlier.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Fragments whose setup was skipped, and so have no web view, are left unregistered.
		if(fWebView!=null){
			manager = BMCManager.getInstance();
			manager.setActivity(null);
			manager.setWebView(null);
			manager.setFragment(this);
			manager.setFWebView(fWebView);
		}
	}

	/**
	 * The popup takes precedence over the main page; in each case the page either receives an
	 * onBackButton event or the default action runs.
	 */
	@Override
	public void backPressed() { 
		// While a popup is showing, popupBackAction decides whether its page handles the key
		// itself.
		if(showingPopupView){
			// The event goes to the popup page, which stays open unless that page closes it.
			if(popupBackAction)
	    	{
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

					    String callbackScript = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});";

					    Logger.d("onBackPressed", callbackScript);
						if (popupWebView != null){
							BMCUtil.loadUrlOrEvaluateJavascript(popupWebView, callbackScript);								
						}
						
					}
				});
	    	}
	    	else {
	    		// Without page handling, the popup is closed and no callback is sent.
	    		closePopupview("", new JSONObject());
	    	}
		} else {
			// For the main page, backAction decides between sending the event and letting the
			// hosting BMCFragmentActivity handle the key, so the host must be of that type.
			if(backAction)
	    	{
				getActivity().runOnUiThread(new Runnable() {
					public void run() {

					    String callbackScript = "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});";

					    Logger.d("onBackPressed", callbackScript);
						if (fWebView != null){
							BMCUtil.loadUrlOrEvaluateJavascript(fWebView, callbackScript);
						}
						
					}
				});
			} else {
				((BMCFragmentActivity)getActivity()).backPressed();
			}
		}
	}
	
	/**
	 * Tears down the popup on the UI thread and, when callbackName is not empty, delivers the
	 * message to that callback in the main page.
	 */
	@Override
	public void closePopupview(final String callbackName,final JSONObject message) {
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				// Cleared first so callbacks and events issued afterwards go to the main page.
				showingPopupView = false;

				// Restores clicks on the main view, which showPopupview turned off.
				ViewGroup layoutBack = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "main_view"));
				layoutBack.setClickable(true);
				
				RelativeLayout layoutPopup = (RelativeLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "popup"));
				layoutPopup.setVisibility(View.GONE);
					
				// The reference is dropped and the container emptied, so the next showPopupview
				// builds a fresh web view.
				popupWebView = null;
				layoutPopup.removeAllViews();
				// The soft keyboard opened for the popup is hidden using the popup container's
				// window token.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(layoutPopup.getWindowToken(), 0);
					
				// The callback name goes through JSONObject.quote to become a quoted script
				// string, while the message is inserted as its JSON text.
				if (fWebView != null){
					if(!callbackName.equals("")){
						
						Logger.d(TAG, "javascript:bizMOBCore.CallbackManager.responser({callback:"+JSONObject.quote(callbackName)+"}, {message:"+message.toString()+"});");
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOBCore.CallbackManager.responser({callback:"+JSONObject.quote(callbackName)+"}, {message:"+message.toString()+"});");
					}
				}
			}
		});
			
		
	}

	/**
	 * Delivers a native result to the page's callback manager on the UI thread, choosing the
	 * target view by what is on screen; calls made when the activity is gone or finishing are only
	 * logged.
	 */
	@Override
	public void callback(final String name,final String message,final String outputjson) {
		
		// A missing activity and a finishing one are logged separately and deliver nothing.
		if(getActivity()!=null){
			if(!getActivity().isFinishing()){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The hosting activity must be a BMCSlideFragmentActivity, because its
						// side web views are checked below.
						BMCSlideFragmentActivity activity = (BMCSlideFragmentActivity)getActivity();
						// A null or empty callback name sends nothing.
						if (name != null && !name.equals("")) {
							
							BmcWebView targetView = null;
							// The popup has priority; its view may be null if the popup was opened
							// with an empty URL.
							if(showingPopupView){
								targetView = (popupWebView != null ? popupWebView : null);
									
							} else {
								
								// An open left side web view is chosen before an open right one;
								// with neither open the main view receives the call.
								if (activity != null && activity.leftWebView != null && activity.isLeftWebViewOpened) // change target WebView if sidemenu
			            		{
			            			targetView = (activity.leftWebView != null ? activity.leftWebView : null); 
			            		}
								else if (activity != null && activity.rightWebView != null && activity.isRightWebViewOpened)
			            		{
			            			targetView = (activity.rightWebView != null ? activity.rightWebView : null); 
			            		}
			            		else
			            		{
			            			targetView = (fWebView != null ? fWebView : null);
			            		}
							}
							
							String script = null;

							// "error" and "exception" both go to the fixed 'exception' callback
							// with the message placed under error. Example: callback("error",
							// "{\"code\":1}", "") sends responser({callback:'exception'},
							// {message:{}, error:{"code":1}}).
							if(name.equals("error") || name.equals("exception")){
								script = "javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, {message:{}, error:"+message+"});";
							}
							else{
								// A non-empty outputjson is added as a third argument; message and
								// outputjson are inserted unquoted, so they must be valid script
								// expressions such as JSON text.
								if(outputjson != null && outputjson.length() > 0){
									script = "javascript:bizMOBCore.CallbackManager.responser({callback:"+JSONObject.quote(name)+"}, {message:"+message+"}, "+outputjson+");";

								}
								else
									script = "javascript:bizMOBCore.CallbackManager.responser({callback:"+JSONObject.quote(name)+"}, {message:"+message+"});";
							}
							
							Logger.i(TAG, "================================== javascript:"+script);
							// The chosen view and script go to
							// BMCUtil.loadUrlOrEvaluateJavascript.
							BMCUtil.loadUrlOrEvaluateJavascript(targetView, script);
						}				
					}
				});
			}
			else
				Logger.d(TAG,"Activity does not exist, cannot call rect_sky callback method. Do not press the back button while processing.");
		}
		else
			Logger.d(TAG,"Activity does not exist, cannot call rect_sky callback method.");	
	}
	
	/**
	 * Raises a named page event on the UI thread in the popup when it is showing, otherwise in the
	 * main page; the name is quoted and the message is inserted as is.
	 */
	@Override
	public void event(final String eventName, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The popup view is used as is while showingPopupView is set, even when it was
            	// opened with an empty URL.
            	if(showingPopupView){
            		Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:" + JSONObject.quote(eventName) + "}, {message:" + message + "});");
            		BMCUtil.loadUrlOrEvaluateJavascript(popupWebView, "javascript:bizMOBCore.EventManager.responser({eventname:"+JSONObject.quote(eventName)+"}, {message:"+message+"});");
            		
            	}
            	else {
            		Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'" + eventName + "'}, {message:" + message + "});");
                	BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:"+JSONObject.quote(eventName)+"}, {message:"+message+"});");
            	}
            }
        });
    } 
	
	/**
	 * Builds the main web view, reads the fragment arguments, then creates the header, body and
	 * toolbar; the super call comes last so the views exist when it runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set even when needToBlockLogic skips the rest of the setup.
		isBMCWebFragment  = true;
		// The whole block depends on wrapper having been assigned.
		if(!needToBlockLogic){
			
			// permitAll lifts the StrictMode thread policy for this thread, so disk and network
			// calls made on the main thread are not penalised.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			// A clickable wrapper consumes touch events, so taps do not fall through to views
			// behind this fragment.
			wrapper.setClickable(true);
			
			ViewGroup linearLayout = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "main_view"));
			
			// The web view is built with a reference to this fragment and fills the main_view
			// container.
			fWebView = new BmcWebView(BMCWebFragment.this);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.MATCH_PARENT);

			linearLayout.addView(fWebView, params);
			
			// Recognised arguments are target_page, method, target_page_param, hardware_accelator,
			// page_name, orientation and fixlayer; without arguments no page is loaded and no
			// orientation is requested.
			Bundle b = getArguments();
			if(b!=null){
				// Without target_page no page is loaded and the fragment is not checked against
				// the home list.
				if (b.getString("target_page") != null) {
					targetPage = b.getString("target_page");

					// The page path is turned into a loadable URI by ImageWrapper.getUri.
					String targetUrl = ImageWrapper.getUri(targetPage);

					String method = "";
					if (b.getString("method") != null)
						method = b.getString("method");
					
					String param = "";
					if (b.getString("target_page_param") != null)
						param = b.getString("target_page_param");

					// Only the exact lowercase "post" sends a form POST; any other method loads by
					// GET.
					if (method.equals("post")) {
						try {
							// Post
							List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
							// Each JSON key becomes a form field in key iteration order. Example:
							// {"id":7,"q":"a b"} posts id=7&q=a+b; an unparsable param is only
							// logged and an empty body is posted.
							try {
							    JSONObject json = new JSONObject(param);
							    
							    Iterator<String> iter = json.keys();

							    while (iter.hasNext()) {
							    	String key = (String) iter.next();
							        // getString turns non-string values into text, so the number 7
							        // is posted as "7".
							        nameValuePairs.add(new BasicNameValuePair(key, json.getString(key).toString()));
							    }
							    
							} catch (Exception e) {
								Logger.d(TAG, e.getMessage());
							}
							
							try {
								// The pairs are form-URL-encoded as UTF-8 and the body read out as
								// bytes for postUrl.
								UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
							    
								byte[] postData = EntityUtils.toByteArray(entity);

							    // Exceptions from encoding or posting are printed and the page
							    // stays unloaded.
							    fWebView.postUrl(targetUrl, postData);
							    
							} catch (UnsupportedEncodingException e) {
							    e.printStackTrace();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Query parameters for a GET must already be part of target_page, since
						// target_page_param is not used on this path.
						fWebView.loadUrl(targetUrl);
					}
										
					// isHomeFragment is set before setHeader runs, which hides the default back
					// button on home pages.
					if (isHome(targetPage)) {
						isHomeFragment = true;
					}
					
				} 
				
				// Hardware acceleration is the default when the key is missing; an explicit false
				// moves the web view to a software layer.
				if (!b.getBoolean("hardware_accelator", true))
					fWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				
				// page_name is stored even when absent, leaving pageName null.
				pageName = b.getString("page_name");
				
				// Branch order matters: "landscape" and "portrait" match by prefix, while
				// "sensorLandscape" starts with "sensor", misses the first test and reaches its
				// exact match; unknown values and a missing argument leave the orientation
				// unspecified.
				if(b.getString("orientation") != null){
    				orientation = b.getString("orientation");
    				
    				if(orientation.startsWith("land")){
        				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        			}
        			else if(orientation.startsWith("portrait")) {
        				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        			}
    				else if(orientation.equals("sensorLandscape")) {
        				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        			}
        			else if(orientation.equals("sensorPortrait")) {
        				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        			}
    				else{
        				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        			}
    			}
				else{
    				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    			}
				
				// A value starting with "{" is a full titlebar description; any other value is a
				// key looked up by setHeader.
				if (b.getString("fixlayer") != null) {
					String fixlayer = b.getString("fixlayer");
					// A malformed inline description is printed and leaves singleTitlebarConfig
					// null, so setHeader falls back to the default titlebar.
					if (fixlayer.startsWith("{")) {
						try {
							singleTitlebarConfig = new JSONObject(b.getString("fixlayer"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						fixLayerKey = fixlayer;
					}
				}
				
			}
			
			// setHeader depends on fixLayerKey, singleTitlebarConfig and isHomeFragment set above,
			// so these calls must follow the argument handling.
			setHeader();
			setBody();
			setBottom();

		}
		// The super call comes after setup, so it sees the created web view.
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Builds a three-pane header: left and right panes wrap their content and the title pane takes
	 * the remaining width through its weight of 1; a fixed titlebar config is used when present,
	 * otherwise the AppConfig defaults.
	 */
	public void setHeader() {
		
        // The header container is found in the layout through wrapper; the panes are created below
        // and added at the end.
        headerLayout = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "header_view")); 
        
        
        // New panes are made on every call, so calling setHeader again would add a second set to
        // headerLayout.
        headerLeftLayout = new LinearLayout(getActivity());
        headerTitleLayout = new LinearLayout(getActivity());
        headerRightLayout = new LinearLayout(getActivity());
      
        headerLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        headerTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        headerRightLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
        // The rotation flags start from the app defaults here and may be overridden later by
        // setApp.
        this.titleVisible = AppConfig.DEFAULT_TITLEBAR_VISIBLE;
        this.titleHidden = AppConfig.TITLEBAR_AUTO_HEDDEN;
        
		// When the launcher fragment class is BMCWebFragment itself, the header is hidden and
		// nothing is built.
		if(BMCInit.LAUNCHER_FRAGMENT != BMCWebFragment.class){
			headerLayout.setBackgroundColor(Color.WHITE);
			
			// The fixed path runs for an inline config or a key that exists in titlebarsConfig; an
			// unknown key falls through to the default titlebar.
			if(singleTitlebarConfig!=null || (fixLayerKey!=null && AppConfig.titlebarsConfig!=null && AppConfig.titlebarsConfig.has(fixLayerKey))){
				
				// A key lookup replaces any inline config.
				if(fixLayerKey != null && AppConfig.titlebarsConfig.has(fixLayerKey)){
					try {
						singleTitlebarConfig = AppConfig.titlebarsConfig.getJSONObject(fixLayerKey);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				Logger.d(TAG,"fixLayer = "+singleTitlebarConfig.toString());
				
				try {
					// the fixed titlebar is shown only when VISIBLE is present and true
					if(singleTitlebarConfig.has("VISIBLE") ? singleTitlebarConfig.getBoolean("VISIBLE") : false){
						
						headerLayout.setVisibility(View.VISIBLE);
						
						// Keys of the fixed config are uppercase: BACKGROUNDIMAGE, HEIGHT,
						// TITLETEXT, TEXTALIGN, TEXTSIZE, TEXTCOLOR, LEFT and RIGHT.
						String image = singleTitlebarConfig.has("BACKGROUNDIMAGE") ?  singleTitlebarConfig.getString("BACKGROUNDIMAGE") : "";
						if(!image.equals("")){
							try {
								headerLayout.setBackground(ImageWrapper.getDrawable(image, getActivity()));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						// HEIGHT is in dp and converted to pixels for the current density.
						// Example: 50 dp at density 2.0 gives 100 px.
						int height = AppConfig.DEFAULT_TITLEBAR_HEIGHT;
						int realsize = (int) TypedValue.applyDimension(
		                        TypedValue.COMPLEX_UNIT_DIP, singleTitlebarConfig.has("HEIGHT") ? singleTitlebarConfig.getInt("HEIGHT") : height, getResources().getDisplayMetrics());
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
						headerLayout.setLayoutParams(params);
						
						final String title = singleTitlebarConfig.has("TITLETEXT") ? singleTitlebarConfig.getString("TITLETEXT") : "";
						if (!title.equals("")) {
							// Only "LEFT" and "RIGHT" change the alignment; any other value,
							// including lowercase, centres the title.
							String aligh = singleTitlebarConfig.has("TEXTALIGN") ?  singleTitlebarConfig.getString("TEXTALIGN") : "CENTER";
							int gravity = Gravity.CENTER;
							if(!aligh.equals("CENTER")) {
								if(aligh.equals("LEFT")) {
									gravity = Gravity.LEFT;
								}
								else if(aligh.equals("RIGHT")){
									gravity = Gravity.RIGHT;
								}
							}
							
							headerTitleLayout.setGravity(gravity);
							
							TextView txtview = new TextView(getActivity());
							txtview.setGravity(Gravity.CENTER);
							txtview.setText(title);
							
							int size = AppConfig.DEFAULT_TITLEBAR_TEXTSIZE;
							
							// TEXTSIZE is in dp, converted to whole pixels and applied as a pixel
							// size.
							txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleTitlebarConfig.has("TEXTSIZE") ?  
									(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, singleTitlebarConfig.getInt("TEXTSIZE"), getResources().getDisplayMetrics())
								  : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()));
							
							// Fallback text colour when TEXTCOLOR is missing or cannot be parsed.
							int color = Def.topTitleColor_02;
							if(singleTitlebarConfig.has("TEXTCOLOR"))
		        			{
		        				try
		        				{
		        					// The hex string is parsed as a long and cast to int, so it
		        					// must include alpha. Example: "FF000000" gives opaque black,
		        					// while "FF0000" gives 0x00FF0000, whose alpha of 0 draws
		        					// nothing.
		        					color = (int)Long.parseLong((singleTitlebarConfig.getString("TEXTCOLOR")), 16);
		        				}
		        				catch (Exception e)
		        				{
		        					e.printStackTrace();
		        				}
		        			}
							
							txtview.setTextColor(color);
							headerTitleLayout.addView(txtview, ViewGroup.LayoutParams.WRAP_CONTENT, realsize);
							
						}
						
						// Left buttons are built only for a non-empty LEFT array and replace
						// anything already in the pane.
						if(singleTitlebarConfig.has("LEFT") && singleTitlebarConfig.getJSONArray("LEFT").length() > 0){
							
							headerLeftLayout.removeAllViews();
							JSONArray arrayButtons = singleTitlebarConfig.getJSONArray("LEFT");
							
							int buttonSize = arrayButtons.length();							
						
							// The pane width is split evenly among the buttons; a pane not yet
							// laid out reports 0, which leaves image-less buttons with zero width.
							int viewWidth = headerLeftLayout.getWidth() / buttonSize;
							
							// These are declared outside the loop, so a button lacking IMAGENAME
							// or CALLBACK reuses the previous button's value.
							String image_name = "", action = "";
							int margin = (int) TypedValue.applyDimension(
			                        TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());			
							LinearLayout.LayoutParams params_margin = new LinearLayout.LayoutParams(margin,realsize);
							
							for(int i=0; i<buttonSize; i++){
								
								// Entries that fail isButtonObject are logged and skipped without
								// consuming a slot.
								if(!isButtonObject(arrayButtons.get(i)))
								{
									Logger.i("set_app", "not Button Object left : "+i+" "+arrayButtons.get(i));
								}
								else
								{								
									LinearLayout llLayout = new LinearLayout(getActivity());
									llLayout.setLayoutParams(params_margin);
									JSONObject object = (JSONObject) arrayButtons.get(i);
									
									if(object.has("IMAGENAME"))
										image_name = object.getString("IMAGENAME");
									if(object.has("CALLBACK"))
										action = object.getString("CALLBACK");
									
									AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
									View view = imageView;
			
									// Without an image the button keeps viewWidth and the full bar
									// height.
									int buttonWidth = viewWidth;
									int buttonHeight = realsize;
									if(!image_name.equals("")){
										try {
											Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());											
											Bitmap bitmap = drawableToBitmap(dr);
											// The image is scaled to the bar height keeping its
											// aspect. Example: a 60x40 bitmap with a 100 px bar
											// gives ratio 2.5 and a 150x100 button.
											float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
											buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
											buttonHeight = (int) (bitmap.getHeight() * aspectRatio );
											Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
											dr = new BitmapDrawable(getResources(), scaledBitmap);
											imageView.setBackground(dr);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									
									LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
									buttonParams.gravity = Gravity.CENTER;
									view.setLayoutParams(buttonParams);
									view.setOnClickListener(BMCWebFragment.this);
									
									// Fixed titlebar buttons store their action under "callback",
									// which buttonEvent reads when the action tag is missing.
									view.setTag(ResourceUtil.getIdR(getActivity(), "callback"), action);
									headerLeftLayout.addView(view, i);
								}
							}
							
							Logger.d("TEST","setHeader Left Button Created");
						}
						
						// The RIGHT array is handled the same way as LEFT, into the right pane.
						if(singleTitlebarConfig.has("RIGHT") && singleTitlebarConfig.getJSONArray("RIGHT").length() > 0){
							
							headerRightLayout.removeAllViews();
							JSONArray arrayButtons = singleTitlebarConfig.getJSONArray("RIGHT");
							int buttonSize = arrayButtons.length();
							
							// Even split of the right pane width; 0 before layout, as on the left.
							int viewWidth = headerRightLayout.getWidth() / buttonSize;
							
							String image_name = "", action = "";
							int margin = (int) TypedValue.applyDimension(
			                        TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
							LinearLayout.LayoutParams params_margin = new LinearLayout.LayoutParams(margin,realsize);
							
							for(int i=0; i<buttonSize; i++){

								if(!isButtonObject(arrayButtons.get(i)))
								{
									Logger.i("set_app", "not Button Object left : "+i+" "+arrayButtons.get(i));
								}
								else
								{
									LinearLayout llLayout = new LinearLayout(getActivity());
									llLayout.setLayoutParams(params_margin);
									JSONObject object = (JSONObject) arrayButtons.get(i);
									
									if(object.has("IMAGENAME"))
										image_name = object.getString("IMAGENAME");
									if(object.has("CALLBACK"))
										action = object.getString("CALLBACK");
									
									AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
									View view = imageView;
			
									int buttonWidth = viewWidth;
									int buttonHeight = realsize;
									if(!image_name.equals("")){
										try {
											Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());											
											Bitmap bitmap = drawableToBitmap(dr);
											float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
											buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
											buttonHeight = (int) (bitmap.getHeight() * aspectRatio );
											Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
											dr = new BitmapDrawable(getResources(), scaledBitmap);
											imageView.setBackground(dr);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									
			
					
									LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
									buttonParams.gravity = Gravity.CENTER;
									view.setLayoutParams(buttonParams);
									view.setOnClickListener(BMCWebFragment.this);
									
									view.setTag(ResourceUtil.getIdR(getActivity(), "callback"), action);
									headerRightLayout.addView(view, i);
								}
							}
							Logger.d("TEST","setHeader Right Button Created");
						}
					}
					else {
						// A missing or false VISIBLE hides the fixed header entirely.
						headerLayout.setVisibility(View.GONE);
					}
					
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
			} 
			else {
				// Default titlebar from AppConfig when no fixed config applies.
				if (AppConfig.DEFAULT_TITLEBAR_VISIBLE) {
					headerLayout.setVisibility(View.VISIBLE);
					// The background image is loaded only when one is configured; the white
					// background set above stays otherwise.
					if(AppConfig.DEFAULT_TITLEBAR_IMAGE.length() > 0){
						try {
							headerLayout.setBackground(ImageWrapper.getDrawable(AppConfig.DEFAULT_TITLEBAR_IMAGE, getActivity()));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Height in dp from DEFAULT_TITLEBAR_HEIGHT, converted to pixels.
					int realsize = (int) TypedValue.applyDimension(
	                        TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_TITLEBAR_HEIGHT, getResources().getDisplayMetrics());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
					headerLayout.setLayoutParams(params);
					
					

					// The default back button appears on non-home pages when
					// USE_DEFAULT_BACKBUTTON is on.
					if(AppConfig.USE_DEFAULT_BACKBUTTON && !isHomeFragment){
						
						final String image = AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE;
						int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());			
						LinearLayout.LayoutParams params_margin = new LinearLayout.LayoutParams(margin,realsize);		
						
						LinearLayout llLayout = new LinearLayout(getActivity());
						llLayout.setLayoutParams(params_margin);
						
						View view = null;
						
						final ImageButton imageButton = new ImageButton(getActivity());
						// Starting width before the image sets the real width from its aspect
						// ratio.
						int viewWidth = headerLeftLayout.getWidth() / 1;
						int buttonWidth, buttonHeight;
						
						buttonWidth = viewWidth;
						buttonHeight = realsize;

						try {
							// An empty configured image falls back to the bundled asset
							// native/back_btn.png.
							Drawable dr = image.length() > 0 ? ImageWrapper.getDrawable(image, getActivity()) : ImageWrapper.getDrawableAsset("native/back_btn.png", getActivity());
							Bitmap bitmap = drawableToBitmap(dr);
							float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
							buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
							buttonHeight = (int) (bitmap.getHeight() * aspectRatio );
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
							dr = new BitmapDrawable(getResources(), scaledBitmap);
							imageButton.setBackground(dr);
						} catch (IOException e) {
							e.printStackTrace();
						}

						view = imageButton;
						
						// "POP_VIEW" is the action sent through buttonEvent when this button is
						// tapped.
						view.setTag(ResourceUtil.getIdR(getActivity(), "action"), "POP_VIEW");
						view.setOnClickListener(BMCWebFragment.this);
						
						View topLeftView = headerLeftLayout.getChildAt(0);
						Logger.d("", "topLeftView::"+topLeftView);
						
						// The left pane is emptied so the back button is its only child.
						if(headerLeftLayout != null)
							headerLeftLayout.removeAllViews();
						
						headerLeftLayout.addView(view);
					}			
				}
				else {
					headerLayout.setVisibility(View.GONE);
				}
				
			}

			// The panes are attached in left, title, right order on both the fixed and default
			// paths.
			headerLayout.addView(headerLeftLayout);
			headerLayout.addView(headerTitleLayout);
			headerLayout.addView(headerRightLayout);
		}
		else{
			// Launcher case: the header stays hidden and no panes are attached.
			headerLayout.setVisibility(View.GONE);	
		}
	}
	


	/**
	 * Accepts only JSON objects carrying control_id, image_name or IMAGENAME. Example:
	 * {"action":"x"} alone and plain strings are rejected, so their entries are skipped by the
	 * callers.
	 */
	private boolean isButtonObject(Object obj){
		if(obj instanceof JSONObject){
			JSONObject item = (JSONObject) obj;
			if(item.has("control_id") || item.has("image_name") || item.has("IMAGENAME")){
				return true;
			}
			else{
				return false;			
			}
		}
		else{
			return false;
		}
	}
	
	/**
	 * Empty hook run between setHeader and setBottom, for subclasses to build extra body content.
	 */
	public void setBody() {}
	
	/**
	 * Builds the left side bar: a 44x210 dp button column beside a 25x90 dp handle, placed in the
	 * "wrapper" frame with a negative left margin so only the handle shows until openLeftSidebar
	 * slides it in.
	 */
	public void makeLeftSidebar(JSONObject sidemenu) throws JSONException {

		// Sizes are fixed dp values turned into pixels; buttons are 44 dp squares matching the
		// column width.
		int containerH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics()));
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		int keyW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		int keyH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
		int buttonSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		
		// SIDE BAR FRAME
		if(leftSidebarContainer == null)
		{
			// The frame and column are created once and reused, so repeated calls keep the same
			// views and only refresh their content.
			leftSidebarContainer = new LinearLayout(getActivity());
			leftSidebarContainer.setOrientation(LinearLayout.HORIZONTAL);
			leftSidebarContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			leftSidebarContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		// SIDE BAR BUTTON CONTAINER
		if(leftSidebarButtonContainer == null)
		{
			// The column is a fixed size regardless of how many buttons it holds.
			leftSidebarButtonContainer = new LinearLayout(getActivity());
			leftSidebarButtonContainer.setLayoutParams(new ViewGroup.LayoutParams(containerW, containerH));
			leftSidebarButtonContainer.setGravity(Gravity.CENTER);
		}
		
    	// An image_name key replaces the background, an empty value keeps the current one, and a
    	// missing key uses the sidebar_bg drawable.
    	if(sidemenu.has("image_name"))
    	{
    		String image = sidemenu.getString("image_name");
    		if(image.length() > 0)
    		{
    			try
    			{
    				Drawable dr = ImageWrapper.getDrawable(image, getActivity());
    				leftSidebarButtonContainer.setBackground(dr);
    			}
    			catch(IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	else {      		
    		// Default column background when the menu names no image.
    		leftSidebarButtonContainer.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_bg")));
    	}
		
		// HANDLE
		if(leftHandle == null)
		{
			// Created once with the "open" arrow image; onClick routes its taps to
			// openLeftSidebar.
			leftHandle = new ImageView(getActivity());
			leftHandle.setLayoutParams(new ViewGroup.LayoutParams(keyW, keyH));
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_open")));
			
			leftHandle.setOnClickListener(this);
		}
		
		// Buttons are rebuilt only for a non-empty array; otherwise the previous buttons stay.
		if(sidemenu.has("buttons") && sidemenu.getJSONArray("buttons").length() > 0){
    		JSONArray buttons = sidemenu.getJSONArray("buttons");
    		
    		// Old buttons are removed and the column made vertical before new ones are added.
    		leftSidebarButtonContainer.removeAllViews();
    		leftSidebarButtonContainer.setOrientation(LinearLayout.VERTICAL);
    		
    		// left side button container
    		for(int i=0; i<buttons.length(); i++){
    			
    			if(!isButtonObject(buttons.get(i)))
    			{
    				Logger.d(TAG, "not Button Object arrayButtons : "+i+" "+buttons.get(i));
    			}
    			else
    			{
    				JSONObject object = (JSONObject) buttons.get(i);
    				
    		    	// Both keys are required: getString throws JSONException when image_name or
    		    	// action is missing, which ends the whole call.
    		    	String image_name = object.getString("image_name");
    		    	String action = object.getString("action");
    		    	
    		    	Logger.d(TAG,"imageName::"+image_name);
    		    	Logger.d(TAG,"action::"+action);
    				
    				
    				LinearLayout llLayout = new LinearLayout(getActivity());
    				llLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    				llLayout.setGravity(Gravity.CENTER);
    				llLayout.setOrientation(LinearLayout.VERTICAL);
    				
    				View button = null;
    				
    				// An empty image_name adds no button for that entry.
    				if(!image_name.equals(""))
    				{
    					ImageView imageView = null;
    					
    					imageView = new ImageView(getActivity());
    					try {
							Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());
							imageView.setImageDrawable(dr); 
    					} 
    					catch (Exception e)
    					{
							e.printStackTrace();
						}
    					
						button = imageView;
    					
						// Add View
						button.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
				    	button.setOnClickListener(this);				    	
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
				    	// The entry index is stored as a string under the "control_seq" tag next
				    	// to the action.
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "control_seq"), String.valueOf(i));
				    	button.setBackgroundColor(Color.TRANSPARENT);
				    	
				    	llLayout.addView(button);
				    	leftSidebarButtonContainer.addView(llLayout);
    				}
    			}
    		}
    	}
		
		// The column comes before the handle on the left side; the right side bar uses the
		// opposite order.
		leftSidebarContainer.removeAllViews();
		leftSidebarContainer.addView(leftSidebarButtonContainer);
		leftSidebarContainer.addView(leftHandle);
		isLeftSidebarOpened = false;
		
		// The container is removed before it is added again, so repeated calls do not add it twice
		// and it ends up last, drawn above the other children.
		FrameLayout layoutWrapper = (FrameLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "wrapper"));
		layoutWrapper.removeView(leftSidebarContainer);
		layoutWrapper.addView(leftSidebarContainer);
		// After addView, the FrameLayout holds its own LayoutParams type for the child, which this
		// cast relies on.
		FrameLayout.MarginLayoutParams padding = (FrameLayout.LayoutParams)leftSidebarContainer.getLayoutParams();
		// The negative left margin equal to the column width hides the column off-screen. Example:
		// at density 2.0 the column is 88 px and the margin is -88 px.
		padding.setMargins(-containerW, 0, 0, 0);
		leftSidebarContainer.setLayoutParams(padding);
	}
	
	/**
	 * Mirror of makeLeftSidebar for the right edge: the handle comes first and the container is
	 * pushed off-screen with a negative right margin.
	 */
	public void makeRightSidebar(JSONObject sidemenu) throws JSONException {

		int containerH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics()));
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		
		int keyW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		int keyH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
		
		int buttonSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		
		if(rightSidebarContainer == null)
		{
			rightSidebarContainer = new LinearLayout(getActivity());
			rightSidebarContainer.setOrientation(LinearLayout.HORIZONTAL);
			rightSidebarContainer.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			rightSidebarContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		if(rightSidebarButtonContainer == null)
		{
			rightSidebarButtonContainer = new LinearLayout(getActivity());
			rightSidebarButtonContainer.setLayoutParams(new ViewGroup.LayoutParams(containerW, containerH));
			rightSidebarButtonContainer.setGravity(Gravity.CENTER);
		}
    	// Same background rule as the left bar: a named image, the current background for an empty
    	// name, or sidebar_bg when absent.
    	if(sidemenu.has("image_name"))
    	{
    		String image = sidemenu.getString("image_name");
    		if(image.length() > 0)
    		{
    			try
    			{
    				Drawable dr = ImageWrapper.getDrawable(image, getActivity());
    				rightSidebarButtonContainer.setBackground(dr);
    			}
    			catch(IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	else {
    		rightSidebarButtonContainer.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_bg")));
    	}
		
		// Created once with the right "open" image; its taps reach openRightSidebar.
		if(rightHandle == null)
		{
			rightHandle = new ImageView(getActivity());
			rightHandle.setLayoutParams(new ViewGroup.LayoutParams(keyW, keyH));
			rightHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_right_open")));
			
			rightHandle.setOnClickListener(this);
		}
		
		if(sidemenu.has("buttons") && sidemenu.getJSONArray("buttons").length() > 0){
    		JSONArray buttons = sidemenu.getJSONArray("buttons");
    		
    		rightSidebarButtonContainer.removeAllViews();
    		rightSidebarButtonContainer.setOrientation(LinearLayout.VERTICAL);
    		
    		// right side button container
    		for(int i=0; i<buttons.length(); i++){
    			
    			if(!isButtonObject(buttons.get(i)))
    			{
    				Logger.d(TAG, "not Button Object arrayButtons : "+i+" "+buttons.get(i));
    			}
    			else
    			{
    				JSONObject object = (JSONObject) buttons.get(i);
    				
    		    	String image_name = object.getString("image_name");
    		    	String action = object.getString("action");
    		    	
    		    	Logger.d(TAG,"imageName::"+image_name);
    		    	Logger.d(TAG,"action::"+action);
    				
    				
    				LinearLayout llLayout = new LinearLayout(getActivity());
    				llLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    				llLayout.setGravity(Gravity.CENTER);
    				llLayout.setOrientation(LinearLayout.VERTICAL);
    				
    				View button = null;
    				
    				if(!image_name.equals(""))
    				{
    					ImageView imageView = null;
    					
    					imageView = new ImageView(getActivity());
    					try { 
							Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());
							imageView.setImageDrawable(dr); 
    					} 
    					catch (Exception e)
    					{
							e.printStackTrace();
						}
    					
						button = imageView;
    					
						// Add View
						button.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
				    	button.setOnClickListener(this);				    	
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "control_seq"), String.valueOf(i));
				    	button.setBackgroundColor(Color.TRANSPARENT);
				    	
				    	llLayout.addView(button);
				    	rightSidebarButtonContainer.addView(llLayout);
    				}
    			}
    		}
    	}
		// Handle first, then the button column, so the handle sits inward of the hidden column.
		rightSidebarContainer.removeAllViews();
		rightSidebarContainer.addView(rightHandle);
		rightSidebarContainer.addView(rightSidebarButtonContainer);
		isRightSidebarOpened = false;

		FrameLayout layoutWrapper = (FrameLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "wrapper"));
		layoutWrapper.removeView(rightSidebarContainer);
		layoutWrapper.addView(rightSidebarContainer);
		FrameLayout.MarginLayoutParams padding = (FrameLayout.LayoutParams)rightSidebarContainer.getLayoutParams();
		// A negative right margin of the column width keeps the column past the right edge.
		padding.setMargins(0, 0, -containerW, 0);
		rightSidebarContainer.setLayoutParams(padding);
	}
	
	/**
	 * Slides the left bar in or out by animating translationX over 300 ms; the layout margin is
	 * untouched, so translation 0 is the closed position.
	 */
	private void openLeftSidebar()
	{
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		// Open state: slide back to 0 and show the "open" arrow again.
		if(isLeftSidebarOpened)
		{
			leftSidebarContainer.animate().translationX(0).setDuration(300).start();
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_open")));
		}
		else
		{
			// The column is made visible before sliding in.
			leftSidebarButtonContainer.setVisibility(View.VISIBLE);
			leftSidebarContainer.animate().translationX(containerW).setDuration(300).start();
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_close")));
		}
		// The flag flips when the animation starts, not when it ends, so a quick second tap
		// reverses it.
		isLeftSidebarOpened = !isLeftSidebarOpened;
	}
	
	/**
	 * Mirror of openLeftSidebar, sliding the right container left by the column width to open.
	 */
	private void openRightSidebar()
	{
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		if(isRightSidebarOpened)
		{
			rightSidebarContainer.animate().translationX(0).setDuration(300).start();
			rightHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_right_open")));
		}
		else
		{
			// A negative translation moves the container left, bringing the hidden column
			// on-screen.
			rightSidebarContainer.animate().translationX(-containerW).setDuration(300).start();
			rightHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_right_close")));
		}
		isRightSidebarOpened = !isRightSidebarOpened;
	}
	
	/**
	 * Sets up the bottom toolbar from the app defaults; setApp can later fill it with buttons.
	 */
	public void setBottom() {

    	toolbarLayout = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "bottom_view"));
    	
    	// These flags control the toolbar on rotation in onConfigurationChanged.
    	this.toolVisible = AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE;
        this.toolHidden = AppConfig.BOTTOM_TOOLBAR_AUTO_HEDDEN;
        
        
        
		// The same launcher-class rule as setHeader hides the toolbar.
		if(BMCInit.LAUNCHER_FRAGMENT != BMCWebFragment.class){
			toolbarLayout.setBackgroundColor(Color.WHITE);
			
			if(AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE){
				if(AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE.length() > 0){
					try {
						toolbarLayout.setBackground(ImageWrapper.getDrawable(AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE, getActivity()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Toolbar height in dp converted to pixels; no buttons are added here.
				int realsize = (int) TypedValue.applyDimension(
				        TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_BOTTOM_TOOLBAR_HEIGHT, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
				toolbarLayout.setLayoutParams(params);
			}
			else {
				toolbarLayout.setVisibility(View.GONE);
			}
		}
		else{
			toolbarLayout.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Rebuilds the chrome from a layout description the page sends, using the keys titlebar,
	 * bottom_toolbar or toolbar, left_toolbar, right_toolbar and callback; a JSONException stops
	 * the remaining steps but keeps anything already built.
	 */
	@Override
	public void setApp(JSONObject app)
	{
		// A fresh map on every call, so badge ids from an earlier layout are no longer found by
		// setBadge.
		badgeButtons = new HashMap<String, View>();
		
    	// realsize starts at the default titlebar height and is overwritten by titlebar and then
    	// toolbar "size"; a toolbar without its own size takes the titlebar's. Example: titlebar
    	// size 60 and no toolbar size gives a 60 dp toolbar.
    	int realsize;
    	try
    	{
    		realsize = (int) TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_TITLEBAR_HEIGHT, getResources().getDisplayMetrics());
    		
    		// Fixed 50x40 dp box and 4 dp spacer used by the default back button below.
    		int realHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());			
    		int realWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());			
	  		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());			
	  		LinearLayout.LayoutParams params_margin = new LinearLayout.LayoutParams(margin,realHeight);		
	  		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realWidth,realHeight);	
    		
    		// An empty titlebar object leaves the current header untouched.
    		if(app.has("titlebar") && app.getJSONObject("titlebar").length() > 0)
    		{
    			final JSONObject object = app.getJSONObject("titlebar");
    			
    			// The header is cleared and three new panes are attached before they are filled.
    			headerLayout.removeAllViews();
    			
    			
    			headerLeftLayout  = new LinearLayout(getActivity());
    			headerTitleLayout = new LinearLayout(getActivity());
    			headerRightLayout = new LinearLayout(getActivity());
    			
    			// The old layout gives the side panes the weight and lets the title wrap; the
    			// default gives the title the weight.
    			if(AppConfig.useOldSetAppLayout){
    				headerLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        			headerTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        			headerRightLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    			} else{
    				headerLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        			headerTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        			headerRightLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    			}
    			
    			
    			headerLayout.addView(headerLeftLayout);
    			headerLayout.addView(headerTitleLayout);
    			headerLayout.addView(headerRightLayout);
    			
    			// Keys here are lowercase: image_name, auto_hidden, size, title, title_image,
    			// text_align, visible, left and right.
    			if(object.has("image_name")){
    				String bgImage = object.getString("image_name");
    				if(!bgImage.equals("")){
    					try {
    						headerLayout.setBackground(ImageWrapper.getDrawable(bgImage, getActivity()));
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
    			}
    			
    			// Only the landscape hiding flag changes here; titleVisible changes only through
    			// "visible".
    			if(object.has("auto_hidden"))
    				this.titleHidden = object.getBoolean("auto_hidden");
    			
    			// "size" is in dp and sets both the header height and the height later used for
    			// buttons.
    			if(object.has("size")){
    				int height = object.getInt("size");
    				realsize = (int) TypedValue.applyDimension(
			                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    			}
    			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
    			headerLayout.setLayoutParams(headerParams);
    			
    			// The title pane is filled only when a "title" key exists; a non-empty title_image
    			// is shown instead of the text.
    			if(object.has("title"))
    			{
    				String title = object.getString("title").trim();
    				String title_image = "";
    				if(object.has("title_image")){
    					title_image = object.getString("title_image");
    				}
    				headerTitleLayout.removeAllViews();
    				
    				// The title image is scaled to the bar height and sized exactly to its scaled
    				// dimensions.
    				if(!title_image.equals("")){
    					AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
    					// Example: a 200x50 bitmap with a 100 px bar gives ratio 2 and a 400x100
    					// image view.
    					float height = (float) realsize;
    					
    					try {
    						Drawable dr = ImageWrapper.getDrawable(title_image, getActivity());
     
    						Bitmap bitmap = drawableToBitmap(dr);
    						float aspectRatio = (float) height / bitmap.getHeight(); 
    						int width = (int) (bitmap.getWidth() * aspectRatio );
    						height = (int) (bitmap.getHeight() * aspectRatio );
    						
    						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, (int) height, true);
    						dr = new BitmapDrawable(getResources(), scaledBitmap);
    						imageView.setBackground(dr);
    						
    						LinearLayout.LayoutParams params_image = new LinearLayout.LayoutParams(width, (int) height);
    						params_image.gravity = Gravity.CENTER;
    						imageView.setLayoutParams(params_image);
    						
    						headerTitleLayout.addView(imageView);
    						
    					} catch (IOException e1) {
    						e1.printStackTrace();
    					}						
    				}
    				else if(!title.equals(""))
    				{
    					// Alignment values are lowercase here; anything other than "left" or
    					// "right" centres the title.
    					String aligh = "center";  
    					if(object.has("text_align"))
    					{
    						aligh = object.getString("text_align");
    					}
    					
    					int gravity = Gravity.CENTER;
    					if(!aligh.equals("center")) {
    						if(aligh.equals("left")) {
    							gravity = Gravity.LEFT;
    						}
    						else if(aligh.equals("right")) {
    							gravity = Gravity.RIGHT;
    						}
    					}
    					
    					headerTitleLayout.setGravity(gravity);
    						
    					TextView txtview = new TextView(getActivity());
    					txtview.setGravity(Gravity.CENTER);
    					txtview.setText(title);
    					// Text size and colour come from the app defaults; this path has no
    					// per-title size or colour keys.
    					txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
		        				(int)TypedValue.applyDimension(
		        		                TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_TITLEBAR_TEXTSIZE, getResources().getDisplayMetrics()));
    					txtview.setTextColor(Def.topTitleColor_02);
    					// With the old layout the text fills its pane; otherwise it wraps its
    					// content.
    					if(AppConfig.useOldSetAppLayout)
    						headerTitleLayout.addView(txtview, ViewGroup.LayoutParams.MATCH_PARENT, realsize);
    					else
    						headerTitleLayout.addView(txtview, ViewGroup.LayoutParams.WRAP_CONTENT, realsize);
    				}
    			}
    			// Without a "visible" key the header keeps its current visibility.
    			if(object.has("visible"))
    			{
    				this.titleVisible = object.getBoolean("visible");
    				if(this.titleVisible)
    					headerLayout.setVisibility(View.VISIBLE);
    				else
    					headerLayout.setVisibility(View.GONE);
    			}
    			// Non-empty left array replaces the left pane contents; otherwise the default back
    			// button may be shown.
    			if(object.has("left") && object.getJSONArray("left").length() > 0)
    			{	
    				headerLeftLayout.removeAllViews();
    				
    				JSONArray arrayButtons = object.getJSONArray("left");
    				final int size = arrayButtons.length();
    				// An unmeasured pane reports width 0, in which case WRAP_CONTENT is used
    				// instead of an even split.
    				int viewWidth = headerLeftLayout.getWidth() > 0 ? headerLeftLayout.getWidth() / size : LinearLayout.LayoutParams.WRAP_CONTENT;	
    				
    				// button_text and button_id are set only when present, so a button lacking
    				// them reuses the previous button's values, while image_name and action reset
    				// on each entry.
    				String button_text = "";
    				String button_id = "";
    				String action = "";
    				String image_name = "";
    				for(int i=0; i<size; i++)
    				{
    					if(!isButtonObject(arrayButtons.get(i)))
    					{
    						Logger.i("set_app", "not Button Object left : "+i+" "+arrayButtons.get(i));
    					}
    					else
    					{
    						LinearLayout llLayout = new LinearLayout(getActivity());
    						llLayout.setLayoutParams(params_margin);
    						JSONObject object2 = arrayButtons.getJSONObject(i);
    						
    						if(object2.has("id"))
    							button_id = object2.getString("id");
    						if(object2.has("button_text"))
    							button_text = object2.getString("button_text");
    						// image_name and action default to empty strings when missing.
    						image_name = object2.has("image_name") ? object2.getString("image_name") : "";
    						action = object2.has("action") ? object2.getString("action") : "";
    						
    						// A non-empty "badge" object makes the button an inflated badge_button
    						// layout, whose imageView receives the image and whose badge text
    						// shows the count.
    						JSONObject badge = object2.has("badge") ? object2.getJSONObject("badge") : null;
    						boolean useBadge = (badge != null && badge.length() > 0) ? true : false;
    						
    						
    						View view = new AspectRatioImageView(getActivity());
    						View badgeView = null;
    		
    						int buttonWidth = viewWidth;
    						int buttonHeight = realsize;
    						// "count" and "count_color" are read with getInt and getString, so a
    						// badge missing either throws JSONException and ends setApp.
    						if(useBadge){
    							
    							int count = badge.getInt("count");
    							LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    							badgeView = inflater.inflate(ResourceUtil.getLayoutR(getActivity(), "badge_button"), null);
    							// the image of a badge button is drawn on the view inside the badge layout
    							view = badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "imageView"));
    							
    							TextView Badge = (TextView)badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "badge"));
    							Badge.setText(String.valueOf(count));
    							// count_color is parsed like TEXTCOLOR in setHeader and must
    							// include alpha digits to be visible.
    							int countcolor = (int) Long.parseLong(badge.getString("count_color"),16);
    							Badge.setTextColor(countcolor);
    							
    							// A zero or negative count hides the badge with INVISIBLE, so the
    							// layout keeps its space.
    							if(count>0)
    								Badge.setVisibility(View.VISIBLE);
    							else
    								Badge.setVisibility(View.INVISIBLE);
    							
    							Drawable dr = null;
    							try {
    								dr = ImageWrapper.getDrawable(badge.getString("background_image"), getActivity());											
    							} catch (IOException e) {
    								e.printStackTrace();
    							}
    							Badge.setBackground(dr);
    							
    							// Badges are keyed by button id; two buttons with the same id
    							// leave only the later one reachable by setBadge.
    							badgeButtons.put(button_id, Badge);
    							
    						}
    						// The image is scaled to the button height as in setHeader; a load
    						// failure replaces the view with red text, showing "?" when no text is
    						// set.
    						if(!image_name.equals("")){
    							try {
    								Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());											
    								Bitmap bitmap = drawableToBitmap(dr);
    								float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
    								buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
    								buttonHeight = (int) (bitmap.getHeight() * aspectRatio );
    								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
    								dr = new BitmapDrawable(getResources(), scaledBitmap);
    								view.setBackground(dr);
    							} catch (IOException e) {
    								// On the badge path this fallback text view is created but the
    								// badge layout is still the view added below.
    								e.printStackTrace();
    								
    								TextView txtview = new TextView(getActivity());
    								if(button_text.length() == 0)
    									button_text = "?";
    								txtview.setText(button_text);
    								
    								int color = Color.RED;
    								txtview.setTextColor(color);
    								txtview.setTextSize(Def.top_DipFontSize);
    								txtview.setGravity(Gravity.CENTER_VERTICAL);
    								
    								view = txtview;
    							}
    						}
    						else {
    							// A button without an image shows its text in red at the default
    							// titlebar font size.
    							TextView txtview = new TextView(getActivity());
    							txtview.setText(button_text);
    							
    							int color = Color.RED;
    							txtview.setTextColor(color);
    							txtview.setTextSize(Def.top_DipFontSize);
    							txtview.setGravity(Gravity.CENTER_VERTICAL);
    							
    							view = txtview;
    						}
    						
    						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
    						buttonParams.gravity = Gravity.CENTER;
    						// For badge buttons the outer layout gets the size, click listener and
    						// action, so taps on the badge count also trigger the action.
    						if(useBadge){
    							badgeView.setLayoutParams(buttonParams);
    							badgeView.setOnClickListener(BMCWebFragment.this);
        						badgeView.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
    							headerLeftLayout.addView(badgeView);
    						}
    						else{
    							view.setLayoutParams(buttonParams);
    							view.setOnClickListener(BMCWebFragment.this);
    	    					view.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
        						headerLeftLayout.addView(view);
    						}
    					}
    					
    				}
    				
    			}
    			else 
				{
					// Without left buttons, non-home pages get the default back button after a 4
					// dp spacer.
					if(AppConfig.USE_DEFAULT_BACKBUTTON && !isHomeFragment){
	    				LinearLayout llLayout = new LinearLayout(getActivity());
    					llLayout.setLayoutParams(params_margin);
    					View view = null;
    					final String image = AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE;
    					final ImageButton imageButton = new ImageButton(getActivity());
    					
    					// Starting width before the image sets the real width from its aspect
    					// ratio.
    					int viewWidth = headerLeftLayout.getWidth() / 1;	

						int buttonWidth = viewWidth;
						int buttonHeight = realsize;
    					
    					try {
    						Drawable dr = image.length() > 0 ? ImageWrapper.getDrawable(image, getActivity()) : ImageWrapper.getDrawableAsset("native/back_btn.png", getActivity());											
    						Bitmap bitmap = drawableToBitmap(dr);
    						float aspectRatio2 = (float) buttonHeight / bitmap.getHeight(); 
    						buttonWidth  = (int) (bitmap.getWidth() * aspectRatio2 );
    						buttonHeight = (int) (bitmap.getHeight() * aspectRatio2 );
    						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
    						dr = new BitmapDrawable(getResources(), scaledBitmap);
    						imageButton.setBackground(dr);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    					
    					view = imageButton;
    					
    					// Tagged with "POP_VIEW", matching the back button built in setHeader.
    					view.setTag(ResourceUtil.getIdR(getActivity(), "action"), "POP_VIEW");
    					view.setOnClickListener(BMCWebFragment.this);
    					
    					View topLeftView = headerLeftLayout.getChildAt(0);
    					Logger.d("", "topLeftView::"+topLeftView);
    					
    					if(headerLeftLayout != null)
    						headerLeftLayout.removeAllViews();
    					
    					// The back button is added with the fixed 50x40 dp params, so its box has
    					// that size whatever the scaled image size.
    					headerLeftLayout.addView(llLayout, params_margin);
    					headerLeftLayout.addView(view, params);
    				}
    			}
    			
    			// Right buttons follow the same rules as left buttons, including the badge
    			// handling.
    			if(object.has("right") && object.getJSONArray("right").length() > 0)
    			{
    				headerRightLayout.removeAllViews();
    				
    				JSONArray arrayButtons = object.getJSONArray("right");
    				final int size = arrayButtons.length();
    				// Even split of the right pane, or WRAP_CONTENT when unmeasured.
    				int viewWidth = headerRightLayout.getWidth() > 0 ? headerRightLayout.getWidth() / size : LinearLayout.LayoutParams.WRAP_CONTENT;
    				
    				String button_text = "";
    				String button_id = "";
    				String action = "";
    				String image_name = "";
    				
    				for(int i=0; i<size; i++)
    				{
    					if(!isButtonObject(arrayButtons.get(i)))
    					{
    						Logger.i("set_app", "not Button Object right : "+i+" "+arrayButtons.get(i));
    					}
    					else
    					{
    							
							LinearLayout llLayout = new LinearLayout(getActivity());
	    					
							llLayout.setLayoutParams(params_margin);
							JSONObject object2 = arrayButtons.getJSONObject(i);
								    						
							if(object2.has("id"))
								button_id = object2.getString("id");
							if(object2.has("button_text"))
								button_text = object2.getString("button_text");
							image_name = object2.has("image_name") ? object2.getString("image_name") : "";
							action = object2.has("action") ? object2.getString("action") : "";
							
							JSONObject badge = object2.has("badge") ? object2.getJSONObject("badge") : null;
		    						
							boolean useBadge = (badge != null && badge.length() > 0) ? true : false;
							
							View view = new ImageView(getActivity());
							View badgeView = null;
															            
							int buttonWidth = viewWidth;
							int buttonHeight = realsize;
							
							if(useBadge){
									
								int count = badge.getInt("count");
	    						LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    						badgeView = inflater.inflate(ResourceUtil.getLayoutR(getActivity(), "badge_button"), null);
								
	    						// the image of a badge button is drawn on the view inside the badge layout
	    						view = badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "imageView"));
	    						
	    						TextView Badge = (TextView)badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "badge"));
	    						
	    						Badge.setText(String.valueOf(count));
	    						
	    						int countcolor = (int) Long.parseLong(badge.getString("count_color"),16);
	    						Badge.setTextColor(countcolor);
	    						
	    						if(count>0)
	    							Badge.setVisibility(View.VISIBLE);
	    						else
	    							Badge.setVisibility(View.INVISIBLE);
	    						
	    						Drawable dr = null;
	    						try {
									dr = ImageWrapper.getDrawable(badge.getString("background_image"), getActivity());											
	    						} catch (IOException e) {
									e.printStackTrace();
	    						}
	    						Badge.setBackground(dr);
	    						
	    						badgeButtons.put(button_id, Badge);
							}
							
							if(!image_name.equals("")){
								try {
									Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());											
			    					Bitmap bitmap = drawableToBitmap(dr);
									float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
									buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
									buttonHeight = (int) (bitmap.getHeight() * aspectRatio );
									Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
									dr = new BitmapDrawable(getResources(), scaledBitmap);
									view.setBackground(dr);
								} catch (IOException e) {
									e.printStackTrace();
									
									if(button_text.length() == 0)
										button_text = "?";
									
			    					TextView txtview = new TextView(getActivity());
			    					txtview.setText(button_text);
					    					
			    					int color = Color.RED;
			    					txtview.setTextColor(color);
			    					txtview.setTextSize(Def.top_DipFontSize);
			    					txtview.setGravity(Gravity.CENTER_VERTICAL);
			    					view = txtview;
			    					
			    				}
							}
							else {
								TextView txtview = new TextView(getActivity());
								txtview.setText(button_text);
								
								int color = Color.RED;
								txtview.setTextColor(color);
								txtview.setTextSize(Def.top_DipFontSize);
								txtview.setGravity(Gravity.CENTER_VERTICAL);
								view = txtview;
							}
			
							LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
							buttonParams.gravity = Gravity.CENTER;
							if(useBadge){
								badgeView.setLayoutParams(buttonParams);
								badgeView.setOnClickListener(BMCWebFragment.this);
								badgeView.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								headerRightLayout.addView(badgeView);
	    						
							}
							else{
								view.setLayoutParams(buttonParams);
								view.setOnClickListener(BMCWebFragment.this);
								view.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								headerRightLayout.addView(view);
							}
							
							// Right-aligns the buttons within the right pane.
							headerRightLayout.setGravity(Gravity.RIGHT);
    					}
    				}
    			}
    			else {
    				// A missing or empty right array clears the right pane rather than keeping
    				// older buttons.
    				if(headerRightLayout != null)
    					headerRightLayout.removeAllViews();
				}
    		}
    		// "bottom_toolbar" is used when both keys are present.
    		if(app.has("bottom_toolbar") || app.has("toolbar"))
    		{
    			final JSONObject object;
    			// getJSONObject throws when the value is not an object, which ends setApp here.
    			if(app.has("bottom_toolbar"))
    				object = app.getJSONObject("bottom_toolbar");
    			else
    				object = app.getJSONObject("toolbar");
    			
    			// An empty toolbar object changes nothing.
    			if(object.length() > 0)
    			{
	    			toolbarLayout.removeAllViews();
	
	    			// The toolbar "size" also overwrites realsize, which becomes the height of its
	    			// buttons.
	    			if(object.has("size")){
	    				int height = object.getInt("size");
	    				realsize = (int) TypedValue.applyDimension(
				                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
	    			}
	    			
	    			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
	    			toolbarLayout.setLayoutParams(params2);
	    			if(object.has("image_name")){
	    				String image_name = object.getString("image_name");
	    				if(image_name.length() > 0)
	    					try {
	    						toolbarLayout.setBackground(ImageWrapper.getDrawable(image_name, getActivity()));
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    					}
	    			}
	    			
	    			// Without a "visible" key the toolbar keeps its current visibility.
	    			if(object.has("visible"))
	    			{
	    				this.toolVisible = object.getBoolean("visible");
	    				if(this.toolVisible)
	    					toolbarLayout.setVisibility(View.VISIBLE);
	    				else
	    					toolbarLayout.setVisibility(View.GONE);
	    			}
	    			
	    			if(object.has("auto_hidden"))
	    				this.toolHidden = object.getBoolean("auto_hidden");
	    			
	    			// Without a non-empty "buttons" array the toolbar stays empty after the
	    			// removal above.
	    			if(object.has("buttons") && object.getJSONArray("buttons").length() > 0)
	    			{
	    				JSONArray arrayButtons = object.getJSONArray("buttons");
	    				
	    				toolbarLayout.removeAllViews();

	    				// This pass only logs non-button entries; they are skipped and logged
	    				// again in the building loop.
	    				for(int i=0; i<arrayButtons.length(); i++){
	    					if(!isButtonObject(arrayButtons.get(i)))
	    					{
	    						Logger.i("set_app", "not Button Object arrayButtons : "+i+" "+arrayButtons.get(i));
	    					}
	    				}
	    				
	    				String image_name = "";
	    				String button_text = "";
	    				String action = "";
	    				
	    				// Each valid entry gets its own container with weight 1, so the toolbar
	    				// width is shared equally among the built buttons.
	    				for(int i=0; i<arrayButtons.length(); i++){
	
	    					if(!isButtonObject(arrayButtons.get(i)))
	    					{
	    						Logger.i("set_app", "not Button Object arrayButtons : "+i+" "+arrayButtons.get(i));
	    					}
	    					else
	    					{
	    						JSONObject btnObject = (JSONObject) arrayButtons.get(i);
	    						// Values are reset for each entry, so, unlike the titlebar
	    						// buttons, nothing carries over between buttons.
	    						image_name = ""; button_text = ""; action = "";
	    						if(btnObject.has("button_text"))
	    							button_text = btnObject.getString("button_text");
	    						
	    						if(btnObject.has("image_name"))
	    							image_name = btnObject.getString("image_name");
	    						
	    						if(btnObject.has("action"))
	    							action = btnObject.getString("action");
	    						
	    						View button = null;
	    						
	    						// The container centres its button inside its equal share of the
	    						// toolbar.
	    						LinearLayout buttonContainer = new LinearLayout(getActivity());
	    						buttonContainer.setGravity(Gravity.CENTER);
	    						buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
	    						
	    						// Text buttons get the toolbar width divided by the entry count.
	    						// Example: a 720 px toolbar with 4 entries gives 180 px; before
	    						// layout the width is 0.
	    						int viewWidth = arrayButtons.length(); 
	    						int width = toolbarLayout.getWidth(); 
	    						int buttonWidth = width / viewWidth;
	    						int buttonHeight = realsize;
	    						
	    						//Image
	    						if(!image_name.equals("")) {
	    							// Image buttons are sized to the toolbar height keeping the
	    							// image's aspect, as in setHeader.
	    							AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
	    							try {
	    								Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());
	    								Bitmap bitmap = drawableToBitmap(dr);
	    								float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
	    								buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
	    								buttonHeight = (int) (bitmap.getHeight() * aspectRatio);
	    								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
	    								dr = new BitmapDrawable(getResources(), scaledBitmap);
	    								// The drawable is set as image content rather than
	    								// background, so AspectRatioImageView measures this view
	    								// from it; if loading fails, the first, empty image view
	    								// is used.
	    								imageView = new AspectRatioImageView(getActivity());
	    								imageView.setImageDrawable(dr);
	    							} 
	    							catch (Exception e)
	    							{
	    								e.printStackTrace();
	    							}
	    							
	    							button = imageView;
	    						}
	    						else {
	    							// Entries without an image show their text in red at the
	    							// default titlebar font size.
	    							TextView txtview = new TextView(getActivity());
	    							txtview.setText(button_text);
	            					int color = Color.RED;
	            					txtview.setTextColor(color);
	            					txtview.setTextSize(Def.top_DipFontSize);
	            					txtview.setGravity(Gravity.CENTER_VERTICAL);
	            					
	            					button = txtview;
	    						}
	
	    						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
	    						buttonParams.gravity = Gravity.CENTER;
								button.setLayoutParams(buttonParams);
								button.setOnClickListener(BMCWebFragment.this);
								// Toolbar buttons carry both the action and their index under
								// "control_seq".
								button.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								button.setTag(ResourceUtil.getIdR(getActivity(), "control_seq"), String.valueOf(i));
								button.setBackgroundColor(Color.TRANSPARENT);
								
								buttonContainer.addView(button);
								toolbarLayout.addView(buttonContainer);
	    					}
	    				}
	    			}
    			}
    		}
    		// Side bars are rebuilt only when their keys are present.
    		if(app.has("left_toolbar"))
    		{
    			makeLeftSidebar(app.getJSONObject("left_toolbar"));
    		}
    		if(app.has("right_toolbar"))
    		{
    			makeRightSidebar(app.getJSONObject("right_toolbar"));
    		}
    		
    		// The presence of "callback" triggers an onSetLayout event; the callback's value is
    		// only logged.
    		if(app.has("callback"))
    		{
    			Logger.d("set_app", "javascript:"+app.getString("callback")+"()");
    			
    			// The event goes to the popup while it is showing, otherwise to the main page, and
    			// only to a view that exists.
    			if(showingPopupView){
    				if(popupWebView != null){
    					Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
    					BMCUtil.loadUrlOrEvaluateJavascript(popupWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");
    				}
            	}
            	else {
            		if(fWebView != null){
            			Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
            			BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");
                	}
            	}
    			
    		}
    	}	    	
    	catch (JSONException e) 
		{
        	// Steps before the failing key keep their effect.
        	e.printStackTrace();
		}
    	catch (IllegalStateException e)
    	{
    		// Logged rather than printed; any steps after the failure are skipped.
    		Logger.d(TAG, "IllegalStateException : "+e.toString());
    	}
	}
	
    /**
     * Updates the count shown on a badge button created by setApp and reports the outcome to the
     * named page callback.
     */
    @Override
	public void setBadge(String button_id, int count, String callback) throws JSONException
	{
		JSONObject obj = new JSONObject();
		// Unknown ids, and calls made before any setApp, fall into the failure branch.
		if(badgeButtons != null && badgeButtons.containsKey(button_id))
		{
			// Counts of zero or less show "0" and hide the badge; the reported count is still the
			// value passed in.
			if(count>0){
				((TextView)badgeButtons.get(button_id)).setText(String.valueOf(count));
				((TextView)badgeButtons.get(button_id)).setVisibility(View.VISIBLE);
			}
			else{	
				((TextView)badgeButtons.get(button_id)).setText("0");
				((TextView)badgeButtons.get(button_id)).setVisibility(View.INVISIBLE);
			}
			// Example: setBadge("mail", 3, "cb") for a known id sends
			// {"result":true,"count":3,"exception_msg":""} to cb.
			obj.put("result", true);
			obj.put("count", count);
			obj.put("exception_msg", "");
		}
		else
		{
			// For an unknown id the result is false, count 0 and the message names the id.
			obj.put("result", false);
			obj.put("count", 0);
			obj.put("exception_msg", "button_id "+button_id+" is not found");
		}
		// Goes through callback, which picks the popup, an open side web view or the main page as
		// target.
		callback(callback, obj.toString(), "");
	}
	    
	/**
	 * When the fragment is shown, hides the keyboard, pushes the storage globals into a loaded
	 * page and delivers any queued callback once.
	 */
	@Override
	public void showFragment() {
		super.showFragment();
		if(fWebView!=null){
			// The script step runs only for a loaded page and a live, non-finishing activity.
			if(fWebView.isLoaded() && getActivity()!=null && !getActivity().isFinishing()){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							// The keyboard is hidden using the web view's window token, so a
							// keyboard left open by the previous screen goes away.
							InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(fWebView.getWindowToken(), 0);
							
							Logger.i(TAG, "================================== javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
							Logger.i(TAG, "================================== javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
							BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
							BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
			}
			
			// The queued callback is delivered even when the page has not finished loading, and
			// cleared afterwards.
			if(callbackName!=""){
				callback(callbackName, callbackMessage, "");	
				callbackName = ""; 
				callbackMessage = ""; 
			
			}
		}
	}
	
	/**
	 * Re-registers with the manager and pushes the storage globals; on every call after the first
	 * it also fires the onResume event in the page.
	 */
	@Override
	public void resume() {
		if(fWebView!=null){
			try {
				// The first call syncs state without the event, since the page is only just
				// starting.
				if(isFirst){
					
					manager= BMCManager.getInstance();
					manager.setActivity(null);
					manager.setWebView(null);
					manager.setFragment(this);
					manager.setFWebView(fWebView);
					if(fWebView.isLoaded()){
						Logger.i(TAG, "================================== javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						Logger.i(TAG, "================================== javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
					}
					// Cleared after the first call whether or not the page had loaded, so a later
					// call fires onResume.
					isFirst = false;
				}
				else{ 
					// Same registration as the first call, needed again because another screen may
					// have taken the manager.
					manager= BMCManager.getInstance();
					manager.setActivity(null);
					manager.setWebView(null);
					manager.setFragment(this);
					manager.setFWebView(fWebView);
					if(fWebView.isLoaded()){
						Logger.i(TAG, "================================== javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						Logger.i(TAG, "================================== javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.MStorage = "+JsonUtil.getMapToJson(manager.getMStorage()).toString());
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOB.FStorage = "+JsonUtil.getPreferencesToJson(manager.getFStorage()));
						// onResume is fired after the storage globals are written, so the page
						// sees current values in its handler.
						BMCUtil.loadUrlOrEvaluateJavascript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
						Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});");
					}				 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * No action is taken when a page finishes loading.
	 */
	@Override
	public void pageFinished(WebView arg0, String arg1) {
		
	}
	
	/**
	 * Opens a popup web view centred over the page; width and height are in pixels, or full size
	 * when the matching ratio flag is set, and data may carry hardware_accelator and
	 * base_size_orientation.
	 */
	public void showPopupview(final String url, int width, int height, final JSONObject data, final boolean isWidthRatio, final boolean isHeightRatio) {

		// COMPLEX_UNIT_PX leaves the value unchanged, so the sizes stay as given.
		popupViewWidth  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width, getResources().getDisplayMetrics());
		popupViewHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, height, getResources().getDisplayMetrics());

        // Sizes are computed before the UI-thread step, which reads and may swap them.
        getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				// Set first so callbacks and events issued from here on target the popup.
				showingPopupView = true;	
				
				ViewGroup layoutBack = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "main_view"));
				// Clicks on the main view are turned off while the popup is shown; closePopupview
				// turns them back on.
				layoutBack.setClickable(false);
				
				RelativeLayout layoutPopup = (RelativeLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "popup"));
				// The container takes the configured outside colour, dimming the page around the
				// popup.
				layoutPopup.setBackgroundColor(AppConfig.WEBVIEW_DIALOGOUTSIDECOLOR);
		        
		        // An empty URL shows the dimmed container without creating a web view.
		        if (!url.equals("")) {
		        	
		        	popupWebView = new BmcWebView(BMCWebFragment.this);
					popupWebView.isPopupWebView = true;
		        	
		        	try {
		        		// hardware_accelator false puts the popup on a software layer; the key is
		        		// removed so it is not passed on in "data".
		        		if (data.has("hardware_accelator")) {
							if (!data.getBoolean("hardware_accelator"))
								popupWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			        		data.remove("hardware_accelator");
			        	}
			        	
			        	// The mode persists in popupViewOri for later popups that omit this key.
			        	if (data.has("base_size_orientation")) {
							popupViewOri = data.getString("base_size_orientation");
			        	}
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        	
		        	// A ratio flag replaces the size with MATCH_PARENT, so the popup fills that
		        	// dimension.
		        	if(isWidthRatio)
		        		popupViewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		        	
		        	if(isHeightRatio)
		        		popupViewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		        	
		        	int popViewW = popupViewWidth;
		        	int popViewH = popupViewHeight;
		        	
		        	// "horizontal" swaps the stored size. Example: 300x500 becomes 500x300.
		        	if (popupViewOri.equals("horizontal")) {
		        		int tempInt = popupViewWidth;
		        		popupViewWidth = popupViewHeight;
		        		popupViewHeight = tempInt;
		        		
		        		popViewW = popupViewWidth;
		        		popViewH = popupViewHeight;
		        	} else if (popupViewOri.equals("auto")) {
		        		// "auto" in landscape lays out the swapped size. Example: 300x500 is shown
		        		// as 500x300.
		        		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		        			popViewW = popupViewHeight;  
		        			popViewH = popupViewWidth;
		        		}
		        	}
		        	
					// The popup is added at the chosen size to the popup container.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(popViewW, popViewH);
					layoutPopup.addView(popupWebView, params);
		        	 
					// For "auto" in landscape the portrait size is stored back, so
					// onConfigurationChanged can compare widths; example: params 500x300 store
					// width 300 and height 500.
					if (popupViewOri.equals("auto")) { 
						if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
							popupViewWidth = params.height;
							popupViewHeight = params.width;
						}
					} else {
						popupViewWidth = params.width;
						popupViewHeight = params.height;
					}
					
		            // The remaining data is stored as a string under "data" in the fragment
		            // arguments, which must exist at this point.
		            getArguments().putString("data", data.toString());
		            
					// The popup URL is resolved through ImageWrapper.getUri like the main page.
					String uri = ImageWrapper.getUri(url);
					
					popupWebView.loadUrl(uri);
				}
		        
		        // Brings the container above the page and the side bars, centres its child and
		        // shows it.
		        layoutPopup.bringToFront();
				layoutPopup.setGravity(Gravity.CENTER);
				layoutPopup.setVisibility(View.VISIBLE);
				layoutPopup.setClickable(true);
				// A transparent web view background lets the container colour show through until
				// the page draws.
				if (popupWebView != null)
					popupWebView.setBackgroundColor(0x00000000);
			}
		});
		
	}
	
	/**
	 * Replaces the main web view that callback, event, resume and the storage pushes use.
	 */
	public void setWebview(BmcWebView webview) {
		this.fWebView = webview;		
	}
	
	/**
	 * Returns the main web view, which is null before onActivityCreated or when needToBlockLogic
	 * skipped setup.
	 */
	public BmcWebView getWebview() {
		return fWebView;	

	}	
	
	/**
	 * ImageView whose measured height follows its width and its drawable's proportions.
	 */
	private class AspectRatioImageView extends ImageView {

		   // creates the imageview
		   public AspectRatioImageView(Context context) {
		     super(context);
		   }
		   

		   /**
		    * Views here that only have a background have no drawable and take the default
		    * measurement; toolbar images set with setImageDrawable use the ratio path.
		    */
		   @Override
		   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		      // set the scale type to matrix
			  ImageView v = this;
		      v.setScaleType(ImageView.ScaleType.MATRIX);

		      // get drawable
		      Drawable d = v.getDrawable();
		      // Example: a measured width of 200 and a 100x50 drawable give a height of ceil(200 *
		      // 50 / 100) = 100.
		      if (d != null) {
		         // get width and height
		         int width = MeasureSpec.getSize(widthMeasureSpec);
		         // calculate the scaled height of the image, given the width
		         // of the view
		         int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() /
		               (float) d.getIntrinsicWidth());
		         // apply the scaled height
		         this.setMeasuredDimension(width, height);
		      }
		      else {
		         // Without a drawable the normal ImageView measurement applies.
		         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		      }
		   }
		 }
	
/**
 * Turns a drawable into a bitmap for scaling: a BitmapDrawable returns its own bitmap, while other
 * drawables are rendered into a new ARGB_8888 bitmap at their intrinsic size.
 */
private Bitmap drawableToBitmap(Drawable drawable) {
		
		Bitmap bitmap = null;
		
		// The bitmap is returned directly without being redrawn.
		if (drawable instanceof BitmapDrawable) {
			
		    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		    return bitmapDrawable.getBitmap();
		}
		
		// Needs a drawable with positive intrinsic width and height, because these become the
		// bitmap size.
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the full canvas so the drawable fills the new bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
    
    /**
     * Reports whether the page appears in AppConfig.HOME_PAGE_LIST, matching when any entry
     * contains the page string. Example: the entry "main/home.html" matches the page "home.html".
     */
    private boolean isHome(String page) {
		boolean result = false;
		JSONArray homeList = AppConfig.HOME_PAGE_LIST;
		
		try {
			// No list means no page is treated as home.
			if (homeList == null)
				return result;
			
			int length = homeList.length();
			for (int i=0; i<length; i++) {
				// A substring test, so a short page name can match a longer entry; any exception
				// while reading the list is printed and the result is false.
				if (homeList.getString(i).contains(page)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
