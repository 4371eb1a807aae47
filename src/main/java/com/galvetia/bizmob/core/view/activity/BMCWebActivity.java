/*
 * Hosts a page in a web view between a native title bar and a bottom toolbar, and rebuilds both
 * bars from JSON that the page sends. onCreate sets up the layout, loads the requested page and
 * sizes the bars from AppConfig. setCallback then replaces the bar contents with buttons. Each
 * button carries its action in view tags, and onButtonClick reads those tags to call a page
 * function or run a bridge task. dispatchEvent and onBackPressed send results and events back to
 * the page's script. The visibility flags set during setup and by setCallback decide what
 * onConfigurationChanged shows again after rotation.
 */
package com.galvetia.bizmob.core.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvetia.bizmob.core.application.BMCInit;

import json.JsonArrayWrapper;
import json.JsonException;
import json.JsonObject2;

import theme.Theme;

import bridge.BridgeManager;

import callback.CallbackInvoker;

import java.io.IOException;

import util.JsonUtils;
import util.WebViewUtils;

import config.AppConfig;

import logging.LogBuffer;

import resource.ResourceUtil;
import resource.AssetDrawables;

import com.galvetia.bizmob.core.view.webview.BmcWebView;

/**
 * Subclasses get a full page shell, and every generated bar button reports its clicks to this
 * activity's onClick.
 */
public abstract class BMCWebActivity extends BMCActivity implements View.OnClickListener {
	
	/**
	 * Remembers whether the page or configuration wants the header shown, so a return to portrait
	 * re-shows it only when allowed.
	 */
	private boolean headerVisible;
	/**
	 * The same flag as headerVisible, kept for the bottom toolbar.
	 */
	private boolean bottomVisible;
	
	private LinearLayout headerView;
	private LinearLayout bottomView;
	
	/**
	 * The three header children are recreated on each setCallback that carries a "titlebar" entry,
	 * so their earlier references go stale.
	 */
	private LinearLayout leftLayout; 
	private LinearLayout rightLayout; 
	private LinearLayout titleLayout;
	
	/**
	 * Holds the shared BridgeManager.instance once onResume has bound it to this activity.
	 */
	private BridgeManager bridgeManager;
	

	/**
	 * Sends a click on any generated bar button according to the tags stored under the
	 * "actionType" and "action" resource ids.
	 */
	private void onButtonClick(final View v){
		try{
			LogBuffer.info("button Event", "actionType::"+v.getTag(ResourceUtil.getId(getApplicationContext(), "actionType")));
			LogBuffer.info("button Event", "action::"+v.getTag(ResourceUtil.getId(getApplicationContext(), "action")));
			LogBuffer.info("button Event", "tag::"+v.getTag());
			// An "actionType" of "jscall" calls a page function of that name, e.g. action "goHome"
			// loads "javascript:goHome()".
			if(v.getTag(ResourceUtil.getId(getApplicationContext(), "actionType")) != null && ((String) v.getTag(ResourceUtil.getId(getApplicationContext(), "actionType"))).equals("jscall")){
				LogBuffer.info("button Event", "jscall::javascript:"+v.getTag(ResourceUtil.getId(getApplicationContext(), "action"))+"()");
				if(webView != null) webView.loadUrl("javascript:"+v.getTag(ResourceUtil.getId(getApplicationContext(), "action"))+"()");
			}
			else if(v.getTag(ResourceUtil.getId(getApplicationContext(), "actionType")) != null && ((String) v.getTag(ResourceUtil.getId(getApplicationContext(), "actionType"))).equals("popup")){
				// popup actions are not handled here
			}else{
				// Any other type, including none, treats the action as a bridge task name. For
				// example, the back button sets only the action tag "APP_FUNC_GOTO_BACK", so it
				// reaches this branch.
				LogBuffer.info("button Event", "taskID::"+v.getTag(ResourceUtil.getId(getApplicationContext(), "action")));
				// An empty action is ignored. A missing action tag makes toString throw, and the
				// catch below only prints that.
				if(!v.getTag(ResourceUtil.getId(getApplicationContext(), "action")).toString().equals(""))
					BridgeManager.instance.execute((String) v.getTag(ResourceUtil.getId(getApplicationContext(), "action")), new JsonObject2(), new CallbackInvoker() {
						@Override
						public void onResult(String arg0, String arg1, JsonObject2 arg2) {
						}
					});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rasterises a drawable so it can be rescaled. A BitmapDrawable hands back its own bitmap;
	 * other drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size.
	 */
	private Bitmap toBitmap(Drawable drawable){
		if(drawable instanceof BitmapDrawable){
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * A bar entry counts as a button only if it is a JSON object with a "control_id", "image_name"
	 * or "IMAGENAME" key; strings, numbers and other values fail.
	 */
	private boolean isButtonObject(Object button){
		if(button instanceof JsonObject2){
			JsonObject2 buttonObject = (JsonObject2) button;
			if(buttonObject.has("control_id")==true ||buttonObject.has("image_name")==true ||buttonObject.has("IMAGENAME")==true ) return true;
		}
		return false;
	}
	
	// true if one of the configured root pages contains the given page name
	private boolean containsPage(String realName){
		boolean isContain = false;
		try {
			// With no configured root pages, no page counts as a root.
			if(AppConfig.rootPages == null) return false;
			int jsonObjectLength = AppConfig.rootPages.length();
			for(int i = 0; i < jsonObjectLength; i++){
				if(AppConfig.rootPages.getString(i).contains(realName)){
					isContain = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isContain;
	}
	
	
	/**
	 * Must run after setContentView, because it looks up "bottom_view" in the inflated layout.
	 */
	private void initBottomBar() {
		bottomView = (LinearLayout) findViewById(ResourceUtil.getId(getApplicationContext(), "bottom_view"));
		// The start activity class never shows the toolbar, whatever the configuration says.
		bottomVisible = AppConfig.toolBarVisible && getClass() != BMCInit.startActivityClass;
		if(getClass() != BMCInit.startActivityClass){
			if(AppConfig.toolBarVisible){
				// An empty image name keeps the layout's own background. A failed load is printed
				// and the bar is still sized.
				if(AppConfig.toolBarImage.length() > 0){
					try{
						bottomView.setBackground(AssetDrawables.loadDrawable(AppConfig.toolBarImage, this));
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// The configured height is in dp and is turned into pixels, e.g. 50 dp at density
				// 2.0 gives 100 px.
				int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (AppConfig.toolBarHeight), getResources().getDisplayMetrics());
				LinearLayout.LayoutParams bottomViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
				bottomView.setLayoutParams(bottomViewLp);
			}else {
				bottomView.setVisibility(View.GONE);
			}
		}else {
			bottomView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * The header counterpart of initBottomBar: it needs "header_view" inflated and also hides the
	 * bar for the start activity class.
	 */
	private void initHeaderBar(){
		headerView = (LinearLayout) findViewById(ResourceUtil.getId(getApplicationContext(), "header_view"));
		headerVisible = AppConfig.titleBarVisible && getClass() != BMCInit.startActivityClass;
		if(getClass() != BMCInit.startActivityClass){
			if(AppConfig.titleBarVisible){
				headerView.setVisibility(View.VISIBLE);
				if(AppConfig.titleBarImage.length() > 0){
					try{
						headerView.setBackground(AssetDrawables.loadDrawable(AppConfig.titleBarImage, this));
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				// The header height is converted from dp to pixels the same way as the toolbar
				// height.
				int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  AppConfig.titleBarHeight, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams headerViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
				headerView.setLayoutParams(headerViewLp);
			}else {
				headerView.setVisibility(View.GONE);
			}
		}else {
			headerView.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Can be called from any thread; the script is posted to the UI thread, where the web view
	 * must be used.
	 */
	@Override
	public void dispatchEvent(String callback, String message, String result) {
		final String _callback = callback;
		final String _message = message;
		final String _result = result;
		this.runOnUiThread(new Runnable() {
			public void run() {
				// A null or empty callback name sends nothing.
				if(!TextUtils.isEmpty(_callback)){
					// The callback name is placed inside single quotes, while message and result
					// go in raw as script expressions. For example, callback "cb1", message "{}"
					// and result "true" give "{callback:'cb1'}, {message:{}}, true".
					String url = "javascript:bizMOBCore.CallbackManager.responser({callback:'" + _callback + "'}, {message:" + _message + "}, " + _result + ");";
					LogBuffer.info("BMCActivity", "================================== javascript:" + url);
					WebViewUtils.loadJavascript(webView, url);
				}				
			}
		});		
	}
	
	
	/**
	 * Rebuilds the bars from a JSON object with optional "titlebar", "bottom_toolbar" or
	 * "toolbar", and "callback" entries. A JsonException stops the rebuild at that point and is
	 * only printed.
	 */
	@Override
	public void setCallback(JsonObject2 object){
		// These defaults come from AppConfig; a "size" entry below overrides them only for this
		// call.
		int actionBarsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConfig.titleBarHeight, getResources().getDisplayMetrics());
		int toolBarsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConfig.toolBarHeight, getResources().getDisplayMetrics());
		int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		int backButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		
		LinearLayout.LayoutParams normalButtonLP = new LinearLayout.LayoutParams(buttonWidth,	actionBarsize,0.0f);
		LinearLayout.LayoutParams centerTitleLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,	actionBarsize, 1.0f);
		LinearLayout.LayoutParams bigButtonLP = new LinearLayout.LayoutParams(buttonWidth * 2,	actionBarsize, 0.0f);
		// A spacer 4 dp wide and 40 dp tall, placed before the back button.
		LinearLayout.LayoutParams textPaddingLP = new LinearLayout.LayoutParams(padding,	buttonWidth);
		// The back button is 50 dp wide and 40 dp tall.
		LinearLayout.LayoutParams backButtonLP = new LinearLayout.LayoutParams(backButtonWidth, buttonWidth);
		
		JsonArrayWrapper arrayButtons;
		
		try {
			//titlebar
			if(object.has("titlebar")){
				// The header is emptied and rebuilt as left, title and right. Left and right both
				// have weight 1, so they split the width left over by the title equally.
				headerView.removeAllViews();
								
				leftLayout = new LinearLayout(getApplicationContext());
				titleLayout  = new LinearLayout(getApplicationContext());
				rightLayout = new LinearLayout(getApplicationContext());
				
				leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.MATCH_PARENT));
				rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				
				headerView.addView(leftLayout);
				headerView.addView(titleLayout);
				headerView.addView(rightLayout);
				
				JsonObject2 titlebar = object.getJsonObject("titlebar");
				// A non-empty "image_name" replaces the header background. A failed load is
				// printed, and the old background stays.
				if(titlebar.has("image_name") && !titlebar.getString("image_name").equals("")){
					try{
						headerView.setBackground(AssetDrawables.loadDrawable(titlebar.getString("image_name"), this));
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				
				// The size is in dp. The resulting pixel height sets the header height and is also
				// the target height for scaled button images.
				if(titlebar.has("size")){
					actionBarsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titlebar.getFloat("size"), getResources().getDisplayMetrics());
				}
				
				LinearLayout.LayoutParams headerViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, actionBarsize);
				headerView.setLayoutParams(headerViewLp);
				
				// The title is trimmed. A blank title leaves the title area empty, because the old
				// text view is removed before the check.
				if(titlebar.has("title")){
					String text = titlebar.getString("title").trim();
					TextView title = new TextView(getApplicationContext());
					title.setGravity(Gravity.CENTER);
					titleLayout.removeAllViews();
					if(!text.equals("")){
						title.setText(text);
						// The configured dp size is converted to pixels and applied in pixel
						// units, so it does not scale again with the user's font size.
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConfig.titleTextSize, getResources().getDisplayMetrics()));
						title.setTextColor(Theme.titleTextColor);
						titleLayout.addView(title, LayoutParams.MATCH_PARENT, actionBarsize);
						
					}
				}
				
				// An explicit "visible" entry overrides the configured flag, and
				// onConfigurationChanged then follows the new value.
				if(titlebar.has("visible")){
					headerVisible = titlebar.getBoolean("visible");
					if(headerVisible) {
						headerView.setVisibility(View.VISIBLE);
					} else {
						headerView.setVisibility(View.GONE);
					}
				}
				// A non-empty "left" array replaces the back button with the page's buttons.
				if(titlebar.has("left") && titlebar.getJsonArray("left").length() > 0) {
					leftLayout.removeAllViews();
					JsonArrayWrapper left = titlebar.getJsonArray("left");
					int size = left.length();
					// leftLayout was just created and has not been laid out, so its width is 0
					// here and buttons fall back to WRAP_CONTENT.
					int leftsize = leftLayout.getWidth() > 0 ? leftLayout.getWidth() / size : LayoutParams.WRAP_CONTENT;
					for(int i=0;i<size;i++){
						if(!isButtonObject(left.get(i))){
							LogBuffer.info("set_app", "not Button Object left : " + i +  " " + left.get(i));
							continue;
						}
						LinearLayout tmp = new LinearLayout(getApplicationContext()); 
						tmp.setLayoutParams(textPaddingLP);
						JsonObject2 button = (JsonObject2)left.getJsonObject(i);
						String buttonText = button.getString("button_text");
						String buttonImageName = button.getString("image_name");
						String buttonActionType = button.getString("action_type");
						String buttonControlId = button.getString("control_id");
						String buttonAction = button.getString("action");
						View newButton = null;
						Bitmap bitmap = null;
						Drawable drawable = null;
						int width = leftsize ;
						int height = actionBarsize ; 
						// Only entries whose control_id is "MHBarButton" produce a view; other
						// button objects are dropped without a log.
						if(buttonControlId.equals("MHBarButton")){	
							if(!buttonImageName.equals("")){
								// The image is set as a background, not as the image drawable, so
								// ScaledImageView measures it the default way.
								newButton = new ScaledImageView(getApplicationContext());
								try {
									float tmpRatio = 0.0f;
									drawable = AssetDrawables.loadDrawable(buttonImageName, getApplicationContext());
									bitmap = toBitmap(drawable);
									// The image is scaled to the bar height while keeping its
									// aspect ratio, e.g. a 96 px bar and a 48×32 image give a
									// ratio of 3 and 144×96.
									tmpRatio = (float) height / bitmap.getHeight() ;
									width = (int) (bitmap.getWidth() * tmpRatio);
									height = (int) (bitmap.getHeight() * tmpRatio);
									
									Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
									newButton.setBackground(new BitmapDrawable(getResources(), resizeBitmap));
								} catch (IOException e) {
									e.printStackTrace();
									// If the image cannot be loaded, a red text button is used
									// instead, with "?" when it has no text.
									if(buttonText.length() == 0) buttonText = "?";
									newButton = new TextView(getApplicationContext());
									((TextView)newButton).setText(buttonText);
									((TextView)newButton).setTextColor(0xFFFF0000);
									((TextView)newButton).setTextSize(Theme.buttonTextSize);
									((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
									
								}
							} else {
								newButton = new TextView(getApplicationContext());
								((TextView)newButton).setText(buttonText);
								((TextView)newButton).setTextColor(0xFFFF0000);
								((TextView)newButton).setTextSize(Theme.buttonTextSize);
								((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
							}
							newButton.setLayoutParams(new LinearLayout.LayoutParams(width, height));
							newButton.setTag(ResourceUtil.getId(getApplicationContext(), "action"),  buttonAction);
							newButton.setTag(ResourceUtil.getId(getApplicationContext(), "actionType"), buttonActionType);
							newButton.setOnClickListener(this);
							leftLayout.addView(newButton);
						}
					}
				}else {
					// With no left buttons, a back button is shown unless onCreate flagged this
					// page as a root page.
					if(!backPressed) {
						LinearLayout backButton= new LinearLayout(this);
						backButton.setLayoutParams(textPaddingLP);
						ImageButton newButton = new ImageButton(this);
						Drawable d = null; 
						try{
							// A configured back image is tried first; its load failure is printed
							// and leaves the button without a background. Without one, the bundled
							// "native/back_btn.png" asset is used.
							if(AppConfig.backButtonImage.length() > 0) {
								try{
									d = AssetDrawables.loadDrawable(AppConfig.backButtonImage, this);
								}catch(IOException e){
									e.printStackTrace();
								}
							}
							else {
								d = AssetDrawables.loadAssetDrawable("native/back_btn.png", this);
							}
							newButton.setBackground(d);
						}catch(IOException e){
							e.printStackTrace();
						}
						// Only the "action" tag is set, so onButtonClick runs "APP_FUNC_GOTO_BACK"
						// as a bridge task.
						newButton.setTag(ResourceUtil.getId(this, "action"), "APP_FUNC_GOTO_BACK");
						newButton.setOnClickListener(this);
						View topLeftView = leftLayout.getChildAt(0);
						LogBuffer.debug("", "topLeftView::"+topLeftView);
						if(leftLayout != null) leftLayout.removeAllViews();
						leftLayout.addView(backButton, textPaddingLP);
						leftLayout.addView(newButton, backButtonLP);
					}
				}
				// Right buttons are built like the left ones, but each one starts as a plain
				// ImageView.
				if(titlebar.has("right") && titlebar.getJsonArray("right").length() > 0 ){
					rightLayout.removeAllViews();
					 
					JsonArrayWrapper right = titlebar.getJsonArray("right");
					int size = right.length();
					// rightLayout is also newly created, so this width is 0 and the size falls
					// back to WRAP_CONTENT.
					int rightsize = rightLayout.getWidth() > 0 ? rightLayout.getWidth() / size : LayoutParams.WRAP_CONTENT;
					for(int i=0;i<right.length();i++){
						if(!isButtonObject(right.get(i))){
							LogBuffer.info("set_app", "not Button Object right : " + i +  " " + right.get(i));
							continue;
						}
						LinearLayout tmp = new LinearLayout(getApplicationContext()); 
						tmp.setLayoutParams(textPaddingLP);
						JsonObject2 button = (JsonObject2)right.getJsonObject(i);
						String buttonText = button.getString("button_text");
						String buttonImageName = button.getString("image_name");
						String buttonActionType = button.getString("action_type");
						String buttonControlId = button.getString("control_id");
						String buttonAction = button.getString("action");
						View newButton = null;
						Bitmap bitmap = null;
						Drawable drawable = null;
						int width = rightsize ;
						int height = actionBarsize ; 
						if(buttonControlId.equals("MHBarButton")){
							newButton = new ImageView(getApplicationContext());
							if(!buttonImageName.equals("")){
								try {
									float tmpRatio = 0.0f;
									drawable = AssetDrawables.loadDrawable(buttonImageName, getApplicationContext());
									bitmap = toBitmap(drawable);
									tmpRatio = (float) height / bitmap.getHeight() ;
									width = (int) (bitmap.getWidth() * tmpRatio);
									height = (int) (bitmap.getHeight() * tmpRatio);
									Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
									newButton.setBackground(new BitmapDrawable(getResources(), resizeBitmap));
								} catch (IOException e) {
									e.printStackTrace();
									if(buttonText.length() == 0) {buttonText = "?";}
									newButton = new TextView(getApplicationContext());
									((TextView)newButton).setText(buttonText);
									((TextView)newButton).setTextColor(0xFFFF0000);
									((TextView)newButton).setTextSize(Theme.buttonTextSize);
									((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
								}
							} else {
								newButton= new TextView(getApplicationContext());
								((TextView)newButton).setText(buttonText);
								((TextView)newButton).setTextColor(0xFFFF0000);
								((TextView)newButton).setTextSize(Theme.buttonTextSize);
								((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
							}
							newButton.setLayoutParams(new LinearLayout.LayoutParams(width, height));
							newButton.setOnClickListener(this);
							newButton.setTag(ResourceUtil.getId(getApplicationContext(), "action"), buttonAction);
							newButton.setTag(ResourceUtil.getId(getApplicationContext(), "actionType"), buttonActionType);
				
							// Each button is inserted at index 0, so the array is shown reversed:
							// [A, B, C] is laid out as C, B, A, and right gravity pushes the group
							// to the right edge.
							rightLayout.addView(newButton,0);
							rightLayout.setGravity(Gravity.RIGHT);
						}

					}
				}else {
					// Without a "right" array, the right side is left empty.
					if(rightLayout != null) rightLayout.removeAllViews();
				}
				
			}
			//toolbar
			if(object.has("bottom_toolbar") || object.has("toolbar")) {
				bottomView.removeAllViews();
				// If both keys are present, "bottom_toolbar" wins over "toolbar".
				JsonObject2 toolbar = object.has("bottom_toolbar") ? object.getJsonObject("bottom_toolbar") : object.getJsonObject("toolbar");
				if(toolbar.has("size")){
					toolBarsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toolbar.getFloat("size"), getResources().getDisplayMetrics());
				}
				// The toolbar gets weight 1 within its parent, and its height comes from the
				// config or the "size" override.
				LinearLayout.LayoutParams bottomViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toolBarsize, 1.0f);
				bottomView.setLayoutParams(bottomViewLp);
				if(toolbar.has("image_name")) {
					String s = toolbar.getString("image_name");
					if(s.length() > 0){
						try{
							bottomView.setBackground(AssetDrawables.loadDrawable(s, getApplicationContext()));
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}
				// As with the header, an explicit "visible" entry updates the flag that rotation
				// handling relies on.
				if(toolbar.has("visible")){
					bottomVisible = toolbar.getBoolean("visible");
					if(bottomVisible){
						bottomView.setVisibility(View.VISIBLE);
					}else{
						bottomView.setVisibility(View.GONE);
					}
				}
				if(toolbar.has("buttons") && toolbar.getJsonArray("buttons").length() > 0){
					arrayButtons = toolbar.getJsonArray("buttons");
					bottomView.removeAllViews();
					for(int i=0;i<arrayButtons.length();i++){
						if(!isButtonObject(arrayButtons.get(i))){
							LogBuffer.info("set_app", "not Button Object arrayButtons : " + i +  " " + arrayButtons.get(i));
							continue;
						}
						JsonObject2 button = (JsonObject2)arrayButtons.get(i); 
						String buttonActionType = button.getString("action_type");
					}
					
					int size = arrayButtons.length();
					
					// The guard above ensures size is at least 1. This is integer division by the
					// current width, e.g. 720 px over 4 entries gives 180. Skipped non-button
					// entries still count toward size.
					int itemWidth = (int) (bottomView.getWidth() / size);
					
					for(int i=0;i<size;i++){
						if(!isButtonObject(arrayButtons.get(i))){
							LogBuffer.info("set_app", "not Button Object arrayButtons : " + i +  " " + arrayButtons.get(i));
							continue;
						}
						JsonObject2 button = (JsonObject2)arrayButtons.get(i);
						String buttonText = button.getString("button_text");
						String buttonImageName = button.getString("image_name");
						String buttonActionType = button.getString("action_type");
						String buttonAction = button.getString("action");
						
						// Each button sits in its own centred cell of weight 1, so the cells share
						// the toolbar width equally.
						LinearLayout l = new LinearLayout(getApplicationContext());
						l.setGravity(Gravity.CENTER);
						l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
						View newButton = null;
						Bitmap bitmap = null;
						Drawable drawable = null;
						int width = itemWidth;
						int height = toolBarsize;
						// Unlike the header, a failure of any kind during image loading falls back
						// to a text button, and an empty text is not replaced.
						if(!buttonImageName.equals("")){
							try {
								float tmpRatio = 0.0f;
								bitmap = toBitmap((Drawable) AssetDrawables.loadDrawable(buttonImageName, getApplicationContext()));
								tmpRatio = (float) height / bitmap.getHeight() ;
								width = (int) (bitmap.getWidth() * tmpRatio);
								height = (int) (bitmap.getHeight() * tmpRatio);
								Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
								drawable = new BitmapDrawable(getResources(), resizeBitmap);
								// The image is set as the image drawable, so ScaledImageView
								// derives its height from the width it is given.
								newButton= new ScaledImageView(getApplicationContext());
								((ScaledImageView)newButton).setImageDrawable(drawable);
							} catch (Exception e) {
								e.printStackTrace();
								newButton= new TextView(getApplicationContext());
								((TextView)newButton).setText(buttonText);
								((TextView)newButton).setTextColor(0xFFFF0000);
								((TextView)newButton).setTextSize(Theme.buttonTextSize);
								((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
							}
						}else {
							newButton= new TextView(getApplicationContext());
							((TextView)newButton).setText(buttonText);
							((TextView)newButton).setTextColor(0xFFFF0000);
							((TextView)newButton).setTextSize(Theme.buttonTextSize);
							((TextView)newButton).setGravity(Gravity.CENTER_VERTICAL);
						}
						newButton.setLayoutParams(new LinearLayout.LayoutParams(width, height));
						newButton.setOnClickListener(this);
						newButton.setTag(ResourceUtil.getId(getApplicationContext(), "action"), buttonAction);
						// "control_seq" stores the index in the original array as a string,
						// counting skipped entries.
						newButton.setTag(ResourceUtil.getId(getApplicationContext(), "control_seq"), String.valueOf(i));
						newButton.setTag(ResourceUtil.getId(getApplicationContext(), "actionType"), buttonActionType);
						// A colour of 0 is fully transparent, so the toolbar background shows
						// through behind the button.
						newButton.setBackgroundColor(0);
						l.addView(newButton);
						bottomView.addView(l);
					} //end for
				}// end if
			}// end if
			// The named page function runs after the bars are rebuilt, e.g. "onBarsReady" loads
			// "javascript:onBarsReady()".
			if(object.has("callback")){
				String callback = object.getString("callback");
				LogBuffer.debug("set_app","javascript:"+callback+"()");
				if(webView != null) webView.loadUrl("javascript:"+callback+"()");
			}// end if
			
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// When the native back flag is set, the back key only sends an "onBackButton" event to the
		// page and does not close the activity.
		if(useNativeBack) {
			LogBuffer.debug("onBackPressed",
					"javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
			WebViewUtils.loadJavascript(webView, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});");
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(final View v) {
		onButtonClick(v);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In portrait, a bar is shown again only if its visible flag allows it. In landscape, bars
		// are hidden only when AppConfig asks for it, and otherwise they keep their current state.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			if(headerVisible)
				headerView.setVisibility(View.VISIBLE);
			if(bottomVisible)
				bottomView.setVisibility(View.VISIBLE);
		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(AppConfig.hideTitleBarInLandscape)
				headerView.setVisibility(View.GONE);
			if(AppConfig.hideToolBarInLandscape)
				bottomView.setVisibility(View.GONE);
		}

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title request must come before setContentView, because window features cannot be
		// requested once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayout(this, "activity_main"));
		
		// permitAll lifts every StrictMode thread check for this thread, so disk or network work
		// on the UI thread raises no StrictMode penalty.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);			
		
		LinearLayout mainView	 = (LinearLayout) findViewById(ResourceUtil.getId(this, "main_view"));
		// The web view is created in code and fills "main_view". It must exist before the page
		// load below and before the bars are set up.
		webView = new BmcWebView(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mainView.addView(webView, layoutParams);
		
		Intent intent = getIntent();
	
		// "target_page" is turned into a real path before loading. A page that matches a
		// configured root page sets backPressed, which later keeps setCallback from adding the
		// automatic back button.
		if(intent.hasExtra("target_page")) {
			String targetUrl = intent.getExtras().getString("target_page");
			String realPath  = AssetDrawables.toRealPath(targetUrl);
			webView.loadUrl(realPath);
			
			if(containsPage(targetUrl)) {
				backPressed = true;
			}
		}
		
		// The extra defaults to true; only an explicit false moves the web view to a software
		// layer.
		if(!intent.getBooleanExtra("hardware_accelator", true)){
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		if(intent.hasExtra("orientation")){
			String orientation = intent.getExtras().getString("orientation");
			// The checks run in order, so "landscape" or "land…" wins first. "sensorLandscape"
			// starts with "sensor", so it reaches its own exact match, and any other value leaves
			// the orientation unspecified.
			if(orientation.startsWith("land")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(orientation.startsWith("portrait")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if(orientation.equals("sensorLandscape")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if(orientation.equals("sensorPortrait")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// The superclass onCreate runs only after the content view and web view exist; the bars
		// are then set up from the inflated layout.
		super.onCreate(savedInstanceState);
		
		initHeaderBar();
		initViews();
		initBottomBar();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The shared bridge is bound again to this activity and its web view every time the
			// activity comes to the front, and any earlier callback and result handlers are
			// cleared.
			bridgeManager = BridgeManager.instance;
			bridgeManager.setActivity(this);
			bridgeManager.setWebView(webView);
			bridgeManager.setCallbackHandler(null);
			bridgeManager.setResultHandler(null);
			
			// If the page is already loaded, the bridge's FStorage is pushed into it again as
			// JSON, so a page resumed from the background sees the current values.
			if(webView.isPageLoaded()){
				LogBuffer.info("BMCActivity", "================================== javascript:bizMOB.FStorage = " + JsonUtils.toJsonString(bridgeManager.getFStorage()));
				webView.loadUrl("javascript:bizMOB.FStorage = " + JsonUtils.toJsonString(bridgeManager.getFStorage()));
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {
	}
	
	/**
	 * Keeps an image's aspect ratio by taking the width from the layout and deriving the height.
	 * This applies only when a drawable is set through setImageDrawable.
	 */
	private class ScaledImageView extends ImageView {

        public ScaledImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // MATRIX scale type draws the drawable at its own size from the top-left corner,
            // without fitting it to the view.
            this.setScaleType(ImageView.ScaleType.MATRIX);
            Drawable drawable = getDrawable();
            if(drawable != null){
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // The height follows the drawable's aspect ratio and is rounded up, e.g. a width
                // of 180 and a 96×64 drawable give ceil(180·64/96) = 120.
                int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth());
                setMeasuredDimension(width,height);
            }else{
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

    }
}
