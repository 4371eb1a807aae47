/*
 * Shows a native dialog described by a JSON request and reports which button was pressed back to
 * the web page. executeWithParam posts its work through the plugin's handler and reads a title, an
 * optional message and a required buttons array. One button gives a single-button alert and two
 * give a positive/negative alert. Any other count, including zero, falls through to setSelectList,
 * which shows the buttons as a list. Each click first points the manager back at the fragment
 * captured when the dialog was built, then fires the chosen callback with an empty JSON object.
 */
package com.galvetia.bizmob.plugin.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupMessageBoxPlugin extends BMCPlugin {

	/**
	 * Builds parallel text and callback arrays so that a list index maps straight to its callback;
	 * a button without "text" or "callback" stops the whole dialog, and the exception is only
	 * printed.
	 */
	private void setSelectList(Activity activity, String title, JSONArray buttons) {
		ArrayAdapter<String> adapter;
		AlertDialog.Builder builder;
		final BMCFragment fragment = (BMCFragment) getFragment();
		try {
			final String[] textArray = new String[buttons.length()];
			final String[] callbackArray = new String[buttons.length()];
			for(int i=0;i<textArray.length;i++){
				JSONObject button = buttons.getJSONObject(i);
				textArray[i] = button.getString("text");
				callbackArray[i] = button.getString("callback");
			}
			
			// Overrides each row to show 18sp black text on top of the stock single-line layout.
			adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, textArray){
				@Override
				public View getView (int position, View convertView, ViewGroup parent){
					View view;
					TextView textView;
					view = super.getView(position,convertView,parent);
					textView = (TextView) view.findViewById(android.R.id.text1);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setTextColor(Color.BLACK);
					return view;
				}
			};
			
			builder = new AlertDialog.Builder(activity);
			// The list dialog can be cancelled, and its rows take the place of a message area,
			// which is why the caller merges title and message into the title.
			builder.setTitle(title)
			.setCancelable(true).setAdapter(adapter,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface d, int n) {
										// n is the clicked row's position, e.g. tapping the second
										// row fires callbackArray[1]; unlike the alert buttons, an
										// empty callback name is still sent.
										String callback = callbackArray[n];
										Logger.i("", callback);
										getManager().setFragment(fragment);
										getManager().setFWebView(fragment.fWebView);
										listener.resultCallback("callback", callback, new JSONObject());
									}
								});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void executeWithParam(final JSONObject data) {
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String title = "";
					String message = "";
					JSONArray buttons = null;
					try {
						JSONObject param = data.getJSONObject("param");
						if(param.has("title")) {
							title = param.getString("title");
						}
						if(param.has("message")) {
							message = param.getString("message");
						}
						// buttons is required: without it getJSONArray throws and run returns
						// before any dialog is shown.
						buttons = param.getJSONArray("buttons");
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					// Captured now so that each button handler can reset the manager to this
					// fragment and its web view before calling back.
					final BMCFragment fragment = (BMCFragment) getFragment();
					if(buttons.length() == 1) {
						try {
							String btn1Text = buttons.getJSONObject(0).getString("text");
							final String btnCallback = buttons.getJSONObject(0).getString("callback");
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(title).setMessage(message).setCancelable(false)
							.setPositiveButton(btn1Text, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Logger.i("", "javascript:" + btnCallback + "()");
									// An empty callback name just dismisses the dialog without
									// calling back.
									if(!btnCallback.equals("")) {
										getManager().setFragment(fragment);
										getManager().setFWebView(fragment.fWebView);
										listener.resultCallback("callback", btnCallback, new JSONObject());
									}
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if(buttons.length() == 2) {
						try {
							final String btn1Text = buttons.getJSONObject(0).getString("text");
							final String btn2Text = buttons.getJSONObject(1).getString("text");
							final String callback1 = buttons.getJSONObject(0).getString("callback");
							final String callback2 = buttons.getJSONObject(1).getString("callback");
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							// The second entry becomes the positive button and the first the
							// negative one, e.g. buttons [No, Yes] show Yes as positive; neither
							// alert can be dismissed without pressing a button.
							builder.setTitle(title).setMessage(message).setCancelable(false)
							.setPositiveButton(btn2Text, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Logger.d("", "javascript:" + callback2 + "()");
									if(!callback2.equals("")) {
										getManager().setFragment(fragment);
										getManager().setFWebView(fragment.fWebView);
										listener.resultCallback("callback", callback2, new JSONObject());
									}
								}
							}).setNegativeButton(btn1Text, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Logger.i("", "javascript:" + callback1 + "()");
									if(!callback1.equals("")) {
										getManager().setFragment(fragment);
										getManager().setFWebView(fragment.fWebView);
										listener.resultCallback("callback", callback1, new JSONObject());
									}
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						setSelectList(getActivity(), title + message, buttons);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
