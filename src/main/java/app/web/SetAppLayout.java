/*
 * Builds and updates the native frame around a web fragment from JSON layout descriptions: a title
 * bar with left, title and right areas, a bottom toolbar, sliding left and right side bars, and
 * count badges on title-bar buttons. setApp is the entry point; it rebuilds header and toolbar
 * inside views found in the fragment's wrapper, calls the side-bar builders, then raises an
 * onSetLayout event in the visible web view. Every button carries its action as a view tag and
 * uses this object as click listener. Badge views from the latest setApp are kept in a map that
 * setBadge updates by button id.
 */
package app.web;

// The title bar, toolbar, side bars and badges that SET_APP and BADGE_BUTTON describe, moved from
// the OLD core/view/fragment/BMCWebFragment.java (setApp, setBadge, makeLeft/RightSidebar,
// openLeft/RightSidebar, isButtonObject, AspectRatioImageView, drawableToBitmap) for the NEW web
// fragment BaseWebFragment2, which holds one of these. The copied lines are kept as they were;
// the few OLD names they use are given at the end of this file.

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.IOException;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.galvetia.bizmob.core.util.BMCUtil;
import resource.ResourceUtil;

public class SetAppLayout implements View.OnClickListener {
	/**
	 * Log tag for the debug messages below; the JSON-parsing messages use the tag "set_app"
	 * instead.
	 */
	private final String TAG = "BMCWebFragment";
	/**
	 * Owning fragment: source of the activity and resources, receiver of forwarded clicks and
	 * dispatched events, and holder of the web views that get the layout event.
	 */
	private final BaseWebFragment2 fragment;
	/**
	 * Root view taken from the fragment at construction; header_view, bottom_view and the
	 * "wrapper" FrameLayout are all looked up inside it, so it must already be inflated when this
	 * object is built.
	 */
	private final View wrapper;

	/** OLD: the page is in AppConfig.HOME_PAGE_LIST; the NEW settings have no such list. */
	private boolean isHomeFragment = false;
	/**
	 * titleVisible drives the header's visibility in setApp; titleHidden records the titlebar's
	 * auto_hidden key.
	 */
	private boolean titleVisible, titleHidden;
	/**
	 * toolVisible drives the toolbar's visibility in setApp; toolHidden records the toolbar's
	 * auto_hidden key.
	 */
	private boolean toolVisible, toolHidden;
	
	/**
	 * headerLayout is the header_view found in the wrapper; the three inner layouts are recreated
	 * by every setApp that carries a titlebar and are added to it left, title, right in that
	 * order.
	 */
	private LinearLayout headerLayout,headerTitleLayout,headerLeftLayout,headerRightLayout;
    /**
     * The bottom_view found in the wrapper; setApp clears and refills it from the toolbar JSON.
     */
    private LinearLayout toolbarLayout;
    /**
     * Maps a title-bar button's id to the TextView showing its badge count; replaced by an empty
     * map at the start of each setApp, and a later button with the same id, or with no id (stored
     * under ""), overwrites an earlier one.
     */
    private HashMap<String, View> badgeButtons = new HashMap<String, View>();
	
    //Side Bar Layout
    protected LinearLayout leftSidebarButtonContainer;
    /**
     * Horizontal row of button column then handle; it sits in the wrapper FrameLayout with a
     * negative left margin equal to the column width, so only the handle shows until the bar is
     * opened.
     */
    protected LinearLayout leftSidebarContainer;
    /**
     * Tab that toggles the left bar; onClick recognizes it by identity.
     */
    protected ImageView leftHandle;
    /**
     * Open state of each side bar, flipped by the open methods and set back to closed whenever a
     * bar is rebuilt.
     */
    protected boolean isRightSidebarOpened = false;
    protected boolean isLeftSidebarOpened = false;
    protected LinearLayout rightSidebarButtonContainer;
    /**
     * Mirror of the left bar: handle first, then the column, pushed past the right edge with a
     * negative right margin.
     */
    protected LinearLayout rightSidebarContainer;
    protected ImageView rightHandle;

	/** The layouts of setHeader/setBottom (BMCWebFragment.java): header_view and bottom_view. */
	public SetAppLayout(BaseWebFragment2 fragment) {
		this.fragment = fragment;
		this.wrapper = fragment.wrapper;
        // The ids are resolved by name through ResourceUtil; the three inner layouts made here are
        // empty placeholders until setApp replaces them.
        headerLayout = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "header_view")); 
        headerLeftLayout = new LinearLayout(getActivity());
        headerTitleLayout = new LinearLayout(getActivity());
        headerRightLayout = new LinearLayout(getActivity());
    	toolbarLayout = (LinearLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "bottom_view"));
	}

	/**
	 * Both helpers go through the fragment, so they need it attached; Fragment.getResources throws
	 * IllegalStateException otherwise, which setApp catches.
	 */
	private Activity getActivity() { return fragment.getActivity(); }
	private Resources getResources() { return fragment.getResources(); }

	/**
	 * Compares the clicked view by identity: the two side-bar handles toggle their bars, and every
	 * other view built here (title-bar, toolbar and side-bar buttons, badge layouts, the back
	 * button) is passed to the fragment's onClick together with its tags.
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
			fragment.onClick(v);
		}
	}

	/**
	 * Treats a JSON value as a button only when it is an object having at least one of control_id,
	 * image_name or IMAGENAME; strings, numbers, nulls and objects without these keys are logged
	 * and skipped by the callers. Passing this test does not mean image_name exists.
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
	 * Builds or refreshes the left side bar: a 44×210 dip column of image buttons plus a 25×90 dip
	 * handle, put into the wrapper FrameLayout and shifted left by the column width so it starts
	 * closed. Views are created once and reused, so a repeat call changes the background and, only
	 * when a non-empty buttons array is given, replaces the buttons; a missing or empty array
	 * keeps the previous ones. At density 2 the column is 88×420 px with a -88 px margin.
	 */
	public void makeLeftSidebar(JSONObject sidemenu) throws JSONException {

		// applyDimension with COMPLEX_UNIT_DIP multiplies by the display density and the cast
		// truncates, e.g. 44 dip at density 1.5 gives 66 px; containerW equals buttonSize, so each
		// button fills the column width.
		int containerH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics()));
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		int keyW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()));
		int keyH = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
		int buttonSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		
		// SIDE BAR FRAME
		if(leftSidebarContainer == null)
		{
			leftSidebarContainer = new LinearLayout(getActivity());
			leftSidebarContainer.setOrientation(LinearLayout.HORIZONTAL);
			leftSidebarContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			leftSidebarContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		// SIDE BAR BUTTON CONTAINER
		if(leftSidebarButtonContainer == null)
		{
			leftSidebarButtonContainer = new LinearLayout(getActivity());
			leftSidebarButtonContainer.setLayoutParams(new ViewGroup.LayoutParams(containerW, containerH));
			leftSidebarButtonContainer.setGravity(Gravity.CENTER);
		}
		
    	// Background rule: a present but empty image_name leaves the current background, a missing
    	// key restores the sidebar_bg drawable, and an image that fails to load is only logged.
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
    		leftSidebarButtonContainer.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_bg")));
    	}
		
		// HANDLE
		if(leftHandle == null)
		{
			// Built a single time, so the listener and the starting artwork are set once;
			// openLeftSidebar swaps the artwork afterwards.
			leftHandle = new ImageView(getActivity());
			leftHandle.setLayoutParams(new ViewGroup.LayoutParams(keyW, keyH));
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_open")));
			
			leftHandle.setOnClickListener(this);
		}
		
		// has() is checked first because getJSONArray throws when the key is missing or its value
		// is not an array.
		if(sidemenu.has("buttons") && sidemenu.getJSONArray("buttons").length() > 0){
    		JSONArray buttons = sidemenu.getJSONArray("buttons");
    		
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
    				
    		    	// getString throws JSONException when image_name or action is absent, which
    		    	// aborts the whole build; an item accepted only through control_id or
    		    	// IMAGENAME still needs both keys.
    		    	String image_name = object.getString("image_name");
    		    	String action = object.getString("action");
    		    	
    		    	Logger.d(TAG,"imageName::"+image_name);
    		    	Logger.d(TAG,"action::"+action);
    				
    				
    				LinearLayout llLayout = new LinearLayout(getActivity());
    				// Each button gets its own cell with weight 1 in the vertical column, so the
    				// cells share the 210 dip height equally, e.g. three buttons get 70 dip each.
    				llLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    				llLayout.setGravity(Gravity.CENTER);
    				llLayout.setOrientation(LinearLayout.VERTICAL);
    				
    				View button = null;
    				
    				// An empty image_name adds no cell at all, yet later items still carry their
    				// own array index in control_seq.
    				if(!image_name.equals(""))
    				{
    					ImageView imageView = null;
    					
    					// The ImageView exists before the load, so a failed load still adds an
    					// empty but clickable button.
    					try {
							imageView = new ImageView(getActivity());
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
				    	// Tags keyed by resource ids carry the action string and the item's
				    	// position in the JSON array, as text, for whoever handles the click.
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
				    	button.setTag(ResourceUtil.getIdR(getActivity(), "control_seq"), String.valueOf(i));
				    	button.setBackgroundColor(Color.TRANSPARENT);
				    	
				    	llLayout.addView(button);
				    	leftSidebarButtonContainer.addView(llLayout);
    				}
    			}
    		}
    	}
		
		// Emptied and refilled with column then handle so repeat calls do not add them twice; the
		// bar is then marked closed.
		leftSidebarContainer.removeAllViews();
		leftSidebarContainer.addView(leftSidebarButtonContainer);
		leftSidebarContainer.addView(leftHandle);
		isLeftSidebarOpened = false;
		
		FrameLayout layoutWrapper = (FrameLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "wrapper"));
		// Removing first keeps one copy in the FrameLayout; adding a view that already has a
		// parent throws IllegalStateException.
		layoutWrapper.removeView(leftSidebarContainer);
		layoutWrapper.addView(leftSidebarContainer);
		// The cast holds because addView replaces the LinearLayout params with FrameLayout params
		// when the types differ; the negative left margin of one column width hides the column and
		// leaves the handle at the edge.
		FrameLayout.MarginLayoutParams padding = (FrameLayout.LayoutParams)leftSidebarContainer.getLayoutParams();
		padding.setMargins(-containerW, 0, 0, 0);
		leftSidebarContainer.setLayoutParams(padding);
	}
	
	/**
	 * Mirror of makeLeftSidebar for the right edge: same sizes, background and button rules, but
	 * the handle comes before the column, the row is aligned right, pushed out with a negative
	 * right margin and opened by a negative translation.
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
    	// Same background rule as the left bar: empty keeps, missing restores sidebar_bg, failure
    	// is logged.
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
		
		if(rightHandle == null)
		{
			rightHandle = new ImageView(getActivity());
			rightHandle.setLayoutParams(new ViewGroup.LayoutParams(keyW, keyH));
			rightHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_right_open")));
			
			rightHandle.setOnClickListener(this);
		}
		
		// Same button rules as the left bar: control_seq is the array index, empty image_name is
		// skipped, a missing image_name or action aborts with JSONException.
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
    					
    					try { 
							imageView = new ImageView(getActivity());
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
		// Handle first so it stays at the right edge while the column sits beyond it.
		rightSidebarContainer.removeAllViews();
		rightSidebarContainer.addView(rightHandle);
		rightSidebarContainer.addView(rightSidebarButtonContainer);
		isRightSidebarOpened = false;

		FrameLayout layoutWrapper = (FrameLayout)wrapper.findViewById(ResourceUtil.getIdR(getActivity(), "wrapper"));
		layoutWrapper.removeView(rightSidebarContainer);
		layoutWrapper.addView(rightSidebarContainer);
		FrameLayout.MarginLayoutParams padding = (FrameLayout.LayoutParams)rightSidebarContainer.getLayoutParams();
		// A right margin of -containerW hides the column past the right edge.
		padding.setMargins(0, 0, -containerW, 0);
		rightSidebarContainer.setLayoutParams(padding);
	}
	
	/**
	 * Toggles the left bar by animating translationX over 300 ms: containerW slides the hidden
	 * column in (88 px at density 2, exactly its hidden width) and 0 slides it back; the handle
	 * artwork switches between open and close drawables and the flag flips after either branch.
	 * makeLeftSidebar must have run, since it creates these views.
	 */
	private void openLeftSidebar()
	{
		int containerW = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
		if(isLeftSidebarOpened)
		{
			leftSidebarContainer.animate().translationX(0).setDuration(300).start();
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_open")));
		}
		else
		{
			// Visibility is forced on before sliding in; nothing here hides it again.
			leftSidebarButtonContainer.setVisibility(View.VISIBLE);
			leftSidebarContainer.animate().translationX(containerW).setDuration(300).start();
			leftHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_left_close")));
		}
		isLeftSidebarOpened = !isLeftSidebarOpened;
	}
	
	/**
	 * Same toggle for the right bar, using a negative translation, e.g. -88 px at density 2,
	 * because that column hides past the right edge.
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
			rightSidebarContainer.animate().translationX(-containerW).setDuration(300).start();
			rightHandle.setBackground(getResources().getDrawable(ResourceUtil.getDrawableR(getActivity(), "sidebar_handle_right_close")));
		}
		isRightSidebarOpened = !isRightSidebarOpened;
	}
	/**
	 * Applies a layout description whose optional sections are titlebar, bottom_toolbar or
	 * toolbar, left_toolbar, right_toolbar and callback, handled in that order. Sections absent
	 * from the JSON leave their views as they were, except the badge map, which always starts
	 * empty. A JSONException anywhere stops the rest, so sections already applied stay while later
	 * ones are skipped.
	 */
	public void setApp(JSONObject app)
	{
		badgeButtons = new HashMap<String, View>();
		
    	int realsize;
    	try
    	{
    		// realsize starts at the 44 dip default and is the height used for the header, title
    		// image, header buttons and, unless the toolbar gives its own size, the toolbar too,
    		// so a titlebar size carries into a toolbar without one.
    		realsize = (int) TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_TITLEBAR_HEIGHT, getResources().getDisplayMetrics());
    		
    		int realHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());			
    		int realWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());			
	  		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());			
	  		// params_margin (4×40 dip) sizes spacer layouts; params (50×40 dip) sizes the default
	  		// back button.
	  		LinearLayout.LayoutParams params_margin = new LinearLayout.LayoutParams(margin,realHeight);		
	  		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(realWidth,realHeight);	
    		
    		// A titlebar object with no keys is skipped entirely, leaving the previous header.
    		if(app.has("titlebar") && app.getJSONObject("titlebar").length() > 0)
    		{
    			final JSONObject object = app.getJSONObject("titlebar");
    			
    			headerLayout.removeAllViews();
    			
    			
    			// Fresh inner layouts replace those from the constructor or the previous call;
    			// since they have not been laid out yet, their getWidth returns 0 later in this
    			// method.
    			headerLeftLayout  = new LinearLayout(getActivity());
    			headerTitleLayout = new LinearLayout(getActivity());
    			headerRightLayout = new LinearLayout(getActivity());
    			
    			// With the flag false (its value below), the side areas wrap their buttons and the
    			// title takes the remaining width through weight 1; with it true the two side
    			// areas split the space by weight and the title wraps.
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
    			
    			if(object.has("auto_hidden"))
    				this.titleHidden = object.getBoolean("auto_hidden");
    			
    			// size is in dip, e.g. 56 at density 2 makes realsize 112 px.
    			if(object.has("size")){
    				int height = object.getInt("size");
    				realsize = (int) TypedValue.applyDimension(
			                TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    			}
    			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,realsize);
    			headerLayout.setLayoutParams(headerParams);
    			
    			if(object.has("title"))
    			{
    				String title = object.getString("title").trim();
    				String title_image = "";
    				if(object.has("title_image")){
    					title_image = object.getString("title_image");
    				}
    				headerTitleLayout.removeAllViews();
    				
    				// A non-empty title_image wins over the text, and either one shows only when
    				// the title key is present.
    				if(!title_image.equals("")){
    					AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
    					float height = (float) realsize;
    					
    					try {
    						Drawable dr = ImageWrapper.getDrawable(title_image, getActivity());
     
    						Bitmap bitmap = drawableToBitmap(dr);
    						// The image is scaled to the header height keeping its proportions,
    						// e.g. a 200×40 bitmap with realsize 80 gives ratio 2.0, so 400×80.
    						float aspectRatio = height / bitmap.getHeight(); 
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
    					// Only "left" and "right" change the title's gravity; any other value,
    					// like the default, centres it.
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
    					// The 22 dip default is converted to pixels here and passed with
    					// COMPLEX_UNIT_PX so it is not scaled a second time.
    					txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
		        				(int)TypedValue.applyDimension(
		        		                TypedValue.COMPLEX_UNIT_DIP, AppConfig.DEFAULT_TITLEBAR_TEXTSIZE, getResources().getDisplayMetrics()));
    					txtview.setTextColor(Def.topTitleColor_02);
    					// In the default mode the text wraps inside the weighted title area, which
    					// the gravity set above then positions.
    					if(AppConfig.useOldSetAppLayout)
    						headerTitleLayout.addView(txtview, ViewGroup.LayoutParams.MATCH_PARENT, realsize);
    					else
    						headerTitleLayout.addView(txtview, ViewGroup.LayoutParams.WRAP_CONTENT, realsize);
    				}
    			}
    			// Without a visible key the header keeps its current visibility; false uses GONE,
    			// so the header takes no space.
    			if(object.has("visible"))
    			{
    				this.titleVisible = object.getBoolean("visible");
    				if(this.titleVisible)
    					headerLayout.setVisibility(View.VISIBLE);
    				else
    					headerLayout.setVisibility(View.GONE);
    			}
    			// Left buttons are built only from a non-empty array; otherwise the default back
    			// button may be shown instead.
    			if(object.has("left") && object.getJSONArray("left").length() > 0)
    			{	
    				headerLeftLayout.removeAllViews();
    				
    				JSONArray arrayButtons = object.getJSONArray("left");
    				final int size = arrayButtons.length();
    				// The layout is unmeasured, so viewWidth is 0 and buttonWidth falls back to
    				// WRAP_CONTENT; size is at least 1 here, so there is no division by zero.
    				int viewWidth = headerLeftLayout.getWidth() / size;	
    				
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
    						// Reset per item so a key missing from one button does not inherit the
    						// previous button's value.
    						button_text = ""; button_id = ""; action = ""; image_name = "";
    						
    						if(object2.has("id"))
    							button_id = object2.getString("id");
    						if(object2.has("button_text"))
    							button_text = object2.getString("button_text");
    						if(object2.has("image_name"))
    							image_name = object2.getString("image_name");
    						if(object2.has("action"))
    							action = object2.getString("action");
    						
    						// An empty badge object counts as no badge.
    						JSONObject badge = object2.has("badge") ? object2.getJSONObject("badge") : null;
    						boolean useBadge = (badge != null && badge.length() > 0) ? true : false;
    						
    						
    						View view = new AspectRatioImageView(getActivity());
    						View badgeView = null;
    		
    						int buttonWidth = viewWidth > 0 ? viewWidth : LinearLayout.LayoutParams.WRAP_CONTENT;
    						int buttonHeight = realsize;
    						if(useBadge){
    							
    							// With a badge, the inflated badge_button layout becomes the
    							// button; getInt throws JSONException when count is missing.
    							int count = badge.getInt("count");
    							LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    							badgeView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "badge_button"), null);
    							// the image of a badge button is drawn on the view inside the badge layout
    							view = badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "imageView"));
    							
    							TextView Badge = (TextView)badgeView.findViewById(ResourceUtil.getIdR(getActivity(), "badge"));
    							Badge.setText(String.valueOf(count));
    							// count_color is read as hex and cast to an ARGB int, e.g.
    							// "FFFF0000" gives 0xFFFF0000, opaque red; a six-digit value
    							// leaves the alpha byte at 0.
    							int countcolor = (int) Long.parseLong(badge.getString("count_color"),16);
    							Badge.setTextColor(countcolor);
    							
    							// INVISIBLE rather than GONE keeps the badge's space when the
    							// count is 0 or negative.
    							if(count>0)
    								Badge.setVisibility(View.VISIBLE);
    							else
    								Badge.setVisibility(View.INVISIBLE);
    							
    							Drawable dr = null;
    							// A failed load leaves dr null, so the badge gets no background.
    							try {
    								dr = ImageWrapper.getDrawable(badge.getString("background_image"), getActivity());											
    							} catch (IOException e) {
    								e.printStackTrace();
    							}
    							Badge.setBackground(dr);
    							
    							// Registered so setBadge can change this count later.
    							badgeButtons.put(button_id, Badge);
    							
    						}
    						// Scales the image to buttonHeight as with the title image, and the
    						// scaled width replaces the WRAP_CONTENT fallback, e.g. realsize 88
    						// and a 44×44 icon give an 88×88 button.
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
    								
    								// On load failure the button shows its text in red, or "?"
    								// when it has none, so it stays visible and clickable.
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
    							TextView txtview = new TextView(getActivity());
    							txtview.setText(button_text);
    							
    							int color = Color.RED;
    							txtview.setTextColor(color);
    							txtview.setTextSize(Def.top_DipFontSize);
    							txtview.setGravity(Gravity.CENTER_VERTICAL);
    							
    							view = txtview;
    						}
    						
    						// Uses the scaled size, or WRAP_CONTENT by realsize when no image was
    						// scaled.
    						LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
    						buttonParams.gravity = Gravity.CENTER;
    						// For a badge button the listener and action tag go on the whole
    						// inflated layout, not on the inner image.
    						if(useBadge){
    							badgeView.setLayoutParams(buttonParams);
    							badgeView.setOnClickListener(SetAppLayout.this);
        						badgeView.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
    							headerLeftLayout.addView(badgeView);
    						}
    						else{
    							view.setLayoutParams(buttonParams);
    							view.setOnClickListener(SetAppLayout.this);
    	    					view.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
        						headerLeftLayout.addView(view);
    						}
    					}
    					
    				}
    				
    			}
    			else 
				{
					// Shown only when no left buttons were given, the config flag is on and this
					// is not a home page; its action tag is the literal POP_VIEW.
					if(AppConfig.USE_DEFAULT_BACKBUTTON && !isHomeFragment){
	    				LinearLayout llLayout = new LinearLayout(getActivity());
    					llLayout.setLayoutParams(params_margin);
    					View view = null;
    					final String image = AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE;
    					final ImageButton imageButton = new ImageButton(getActivity());
    					
    					// Taken from the unmeasured layout (0) and replaced once the image loads.
    					int viewWidth = headerLeftLayout.getWidth() / 1;	

						int buttonWidth = viewWidth;
						int buttonHeight = realsize;
    					
    					try {
    						// An empty configured image falls back to native/back_btn.png, loaded
    						// through the same helper.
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
    					
    					view.setTag(ResourceUtil.getIdR(getActivity(), "action"), "POP_VIEW");
    					view.setOnClickListener(SetAppLayout.this);
    					
    					View topLeftView = headerLeftLayout.getChildAt(0);
    					Logger.d("", "topLeftView::"+topLeftView);
    					
    					// Clears the area, then adds a 4 dip spacer and the button at a fixed
    					// 50×40 dip, so the scaled background is stretched into that box.
    					if(headerLeftLayout != null)
    						headerLeftLayout.removeAllViews();
    					
    					headerLeftLayout.addView(llLayout, params_margin);
    					headerLeftLayout.addView(view, params);
    				}
    			}
    			
    			// Right buttons follow the left-button rules for ids, badges, images and text
    			// fallback, and the area is then aligned right.
    			if(object.has("right") && object.getJSONArray("right").length() > 0)
    			{
    				headerRightLayout.removeAllViews();
    				
    				JSONArray arrayButtons = object.getJSONArray("right");
    				final int size = arrayButtons.length();
    				int viewWidth = headerRightLayout.getWidth() / size;
    				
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
							button_text = ""; button_id = ""; action = ""; image_name = "";
								    						
							if(object2.has("id"))
								button_id = object2.getString("id");
							if(object2.has("button_text"))
								button_text = object2.getString("button_text");
							if(object2.has("image_name"))
								image_name = object2.getString("image_name");
							if(object2.has("action"))
								action = object2.getString("action");
							
							JSONObject badge = object2.has("badge") ? object2.getJSONObject("badge") : null;
		    						
							boolean useBadge = (badge != null && badge.length() > 0) ? true : false;
							
							// A plain ImageView here; like the left side's AspectRatioImageView it
							// only gets a background, so neither sizes itself from a drawable.
							View view = new ImageView(getActivity());
							View badgeView = null;
															            
							int buttonWidth = viewWidth > 0 ? viewWidth : LinearLayout.LayoutParams.WRAP_CONTENT;
							int buttonHeight = realsize;
							
							if(useBadge){
									
								int count = badge.getInt("count");
	    						LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    						badgeView = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "badge_button"), null);
								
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
								badgeView.setOnClickListener(SetAppLayout.this);
								badgeView.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								headerRightLayout.addView(badgeView);
	    						
							}
							else{
								view.setLayoutParams(buttonParams);
								view.setOnClickListener(SetAppLayout.this);
								view.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								headerRightLayout.addView(view);
							}
							
							headerRightLayout.setGravity(Gravity.RIGHT);
    					}
    				}
    			}
    			else {
    				// Without a non-empty right array the freshly created area is emptied and
    				// stays blank.
    				if(headerRightLayout != null)
    					headerRightLayout.removeAllViews();
				}
    		}
    		// bottom_toolbar takes precedence when both keys are present; an empty object leaves
    		// the toolbar as it was.
    		if(app.has("bottom_toolbar") || app.has("toolbar"))
    		{
    			final JSONObject object;
    			if(app.has("bottom_toolbar"))
    				object = app.getJSONObject("bottom_toolbar");
    			else
    				object = app.getJSONObject("toolbar");
    			
    			if(object.length() > 0)
    			{
	    			toolbarLayout.removeAllViews();
	
	    			// Without its own size the toolbar height is realsize as the titlebar left it,
	    			// e.g. a titlebar size of 50 also makes the toolbar 50 dip.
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
	    			
	    			// Same visibility rule as the header: applied only when the key is present,
	    			// false meaning GONE.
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
	    			
	    			// The first loop only logs items that are not buttons; the second logs them
	    			// again and builds the rest.
	    			if(object.has("buttons") && object.getJSONArray("buttons").length() > 0)
	    			{
	    				JSONArray arrayButtons = object.getJSONArray("buttons");
	    				
	    				toolbarLayout.removeAllViews();

	    				for(int i=0; i<arrayButtons.length(); i++){
	    					if(!isButtonObject(arrayButtons.get(i)))
	    					{
	    						Logger.i("set_app", "not Button Object arrayButtons : "+i+" "+arrayButtons.get(i));
	    					}
	    				}
	    				
	    				String image_name = "";
	    				String button_text = "";
	    				String action = "";
	    				
	    				for(int i=0; i<arrayButtons.length(); i++){
	
	    					if(!isButtonObject(arrayButtons.get(i)))
	    					{
	    						Logger.i("set_app", "not Button Object arrayButtons : "+i+" "+arrayButtons.get(i));
	    					}
	    					else
	    					{
	    						JSONObject btnObject = (JSONObject) arrayButtons.get(i);
	    						image_name = ""; button_text = ""; action = "";
	    						
	    						if(btnObject.has("button_text"))
	    							button_text = btnObject.getString("button_text");
	    						
	    						if(btnObject.has("image_name"))
	    							image_name = btnObject.getString("image_name");
	    						
	    						if(btnObject.has("action"))
	    							action = btnObject.getString("action");
	    						
	    						View button = null;
	    						
	    						// Each button sits in a weight-1 container, so the toolbar width
	    						// is split evenly among the built buttons whatever each button's
	    						// own size.
	    						LinearLayout buttonContainer = new LinearLayout(getActivity());
	    						buttonContainer.setGravity(Gravity.CENTER);
	    						buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
	    						
	    						// buttonWidth is the toolbar's current width divided by the item
	    						// count, skipped items included, e.g. 720 px and 4 items give 180;
	    						// the image branch replaces it with the scaled width.
	    						int viewWidth = arrayButtons.length(); 
	    						int width = toolbarLayout.getWidth(); 
	    						int buttonWidth = width / viewWidth;
	    						int buttonHeight = realsize;
	    						
	    						//Image
	    						if(!image_name.equals("")) {
	    							// If loading fails the first, empty AspectRatioImageView
	    							// becomes the button; on success a new one gets the scaled
	    							// drawable as its image, so its onMeasure derives the height
	    							// from the width, e.g. 88 wide for an 88×88 image gives 88.
	    							AspectRatioImageView imageView = new AspectRatioImageView(getActivity());
	    							try {
	    								Drawable dr = ImageWrapper.getDrawable(image_name, getActivity());
	    								Bitmap bitmap = drawableToBitmap(dr);
	    								float aspectRatio = (float) buttonHeight / bitmap.getHeight(); 
	    								buttonWidth  = (int) (bitmap.getWidth() * aspectRatio );
	    								buttonHeight = (int) (bitmap.getHeight() * aspectRatio);
	    								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
	    								dr = new BitmapDrawable(getResources(), scaledBitmap);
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
								button.setOnClickListener(SetAppLayout.this);
								button.setTag(ResourceUtil.getIdR(getActivity(), "action"), action);
								// control_seq holds the item's array index as text, counting
								// skipped items.
								button.setTag(ResourceUtil.getIdR(getActivity(), "control_seq"), String.valueOf(i));
								button.setBackgroundColor(Color.TRANSPARENT);
								
								buttonContainer.addView(button);
								toolbarLayout.addView(buttonContainer);
	    					}
	    				}
	    			}
    			}
    		}
    		// Side bars are built last, each from its own object; getJSONObject throws
    		// JSONException when the value is not an object.
    		if(app.has("left_toolbar"))
    		{
    			makeLeftSidebar(app.getJSONObject("left_toolbar"));
    		}
    		if(app.has("right_toolbar"))
    		{
    			makeRightSidebar(app.getJSONObject("right_toolbar"));
    		}
    		
    		// The callback value is only logged; what runs is a fixed script raising the
    		// onSetLayout event, sent to the popup web view while a popup shows, otherwise to the
    		// main web view, and skipped when that view is null.
    		if(app.has("callback"))
    		{
    			Logger.d("set_app", "javascript:"+app.getString("callback")+"()");
    			
    			if(fragment.showingPopupView){
    				if(fragment.popupWebView != null){
    					Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
    					BMCUtil.evaluateScript(fragment.popupWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");
    				}
            	}
            	else {
            		if(fragment.fWebView != null){
            			Logger.d(TAG, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{{}}});");
            			BMCUtil.evaluateScript(fragment.fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onSetLayout'}, {message:{}});");
                	}
            	}
    			
    		}
    	}	    	
    	catch (JSONException e) 
		{
        	// Ends the method quietly; views already changed stay changed.
        	e.printStackTrace();
		}
    	catch (IllegalStateException e)
    	{
    		// Covers IllegalStateException from view calls, such as adding a view that already has
    		// a parent, or from resources of a detached fragment.
    		Logger.d(TAG, "IllegalStateException : "+e.toString());
    	}
	}

	/**
	 * Updates the badge that the latest setApp registered under button_id and reports the outcome
	 * to the named callback through the fragment's event dispatch. A positive count shows that
	 * number; zero or negative shows "0" and hides the badge while keeping its space. The message
	 * is a JSON string with result, count (0 when the id is unknown) and exception_msg, which
	 * names the id when it is not found.
	 */
	public void setBadge(String button_id, int count, String callback) throws JSONException
	{
		JSONObject obj = new JSONObject();
		if(badgeButtons.containsKey(button_id))
		{
			if(count>0){
				((TextView)badgeButtons.get(button_id)).setText(String.valueOf(count));
				((TextView)badgeButtons.get(button_id)).setVisibility(View.VISIBLE);
			}
			else{	
				((TextView)badgeButtons.get(button_id)).setText("0");
				((TextView)badgeButtons.get(button_id)).setVisibility(View.INVISIBLE);
			}
			obj.put("result", true);
			obj.put("count", count);
			obj.put("exception_msg", "");
		}
		else
		{
			obj.put("result", false);
			obj.put("count", 0);
			obj.put("exception_msg", "button_id "+button_id+" is not found");
		}
		callback(callback, obj.toString(), "");
	}

	/**
	 * ImageView that, when it holds an image drawable, sizes its height from the measured width
	 * and the drawable's proportions; with only a background it measures like a plain ImageView.
	 */
	private class AspectRatioImageView extends ImageView {

		   // creates the imageview
		   public AspectRatioImageView(Context context) {
		     super(context);
		   }
		   

		   /**
		    * Width is the spec size whatever its mode, e.g. width 100 with a 60×30 drawable gives
		    * height ceil(50.0) = 50. The scale type is forced to MATRIX on each measure, so the
		    * drawable is drawn at its own size from the top-left.
		    */
		   @Override
		   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		      // set the scale type to matrix
			  ImageView v = this;
		      v.setScaleType(ImageView.ScaleType.MATRIX);

		      // get drawable
		      Drawable d = v.getDrawable();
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
		         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		      }
		   }
		 }
	
/**
 * Returns a BitmapDrawable's own bitmap as is; any other drawable is drawn once into a new
 * ARGB_8888 bitmap of its intrinsic size. A drawable reporting -1 for intrinsic width or height,
 * such as a plain colour, makes createBitmap throw IllegalArgumentException.
 */
private Bitmap drawableToBitmap(Drawable drawable) {
		
		Bitmap bitmap = null;
		
		if (drawable instanceof BitmapDrawable) {
			
		    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		    return bitmapDrawable.getBitmap();
		}
		
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// The OLD names the lines above use, given their OLD values.
	private static class AppConfig {
		/**
		 * Fixed values for the settings the layout code reads: the default header mode, 44 dip bar
		 * heights, 22 dip title text, no back-button image and the default back button turned off.
		 */
		static boolean useOldSetAppLayout = false;
		static int DEFAULT_TITLEBAR_HEIGHT = 44;
		static int DEFAULT_TITLEBAR_TEXTSIZE = 22;
		static int DEFAULT_BOTTOM_TOOLBAR_HEIGHT = 44;
		static String DEFAULT_BOTTOM_TOOLBAR_IMAGE = "";
		static boolean DEFAULT_BOTTOM_TOOLBAR_VISIBLE = false;
		static Boolean BOTTOM_TOOLBAR_AUTO_HEDDEN = false;
		static String DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = "";
		static Boolean USE_DEFAULT_BACKBUTTON = false;
	}

	/** Title text colour and button text size (the OLD Def, not in the tree): plain values. */
	private static class Def {
		/**
		 * Title text is black; the button text size 14 goes to TextView.setTextSize(float), whose
		 * unit is sp.
		 */
		static int topTitleColor_02 = Color.BLACK;
		static float top_DipFontSize = 14f;
	}

	private static class ImageWrapper {
		/**
		 * Both loaders read through AssetDrawables.getDrawable, so getDrawableAsset resolves its
		 * path exactly as getDrawable does; IOException reaches the callers, which log it.
		 */
		static Drawable getDrawable(String path, Context context) throws IOException {
			return resource.AssetDrawables.getDrawable(path, context);
		}
		static Drawable getDrawableAsset(String path, Context context) throws IOException {
			return getDrawable(path, context);
		}
	}

	private static class Logger {
		/**
		 * Debug and info messages go to AppLog with the given tag.
		 */
		static void d(String tag, String msg) { log.AppLog.debug(tag, msg); }
		static void i(String tag, String msg) { log.AppLog.info(tag, msg); }
	}

	/**
	 * Passes an event name, a message and an extra output string to the fragment's dispatchEvent;
	 * setBadge sends an empty output string.
	 */
	private void callback(String name, String message, String outputjson) {
		fragment.dispatchEvent(name, message, outputjson);
	}
}
