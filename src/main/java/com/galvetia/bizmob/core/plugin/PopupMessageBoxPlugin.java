/*
 * Shows a native alert built from the title, message and buttons params, and sends a button's
 * callback name back with an empty JSON object. The dialog is built inside a handler post. One
 * button gives an OK-only dialog. Two buttons give cancel (index 0) and OK (index 1). Any other
 * count, zero included, gives a selectable list through setSelectList. Before each dispatch, the
 * fragment that was current when the request arrived is set back on the manager, together with its
 * web view.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * msg popup 호출 PopupMessageBoxPlugin
 */
public class PopupMessageBoxPlugin extends BMCPlugin {

	/**
	 * 3개 이상일 경우 리스트로
	 * @param activity
	 * @param title
	 * @param array
	 */
	private void setSelectList(Activity activity, String title, JSONArray array) {

		// Captured when the list is built, so a tap restores this fragment even if another became
		// current while the dialog was open.
		final BMCFragment fragment = (BMCFragment) getFragment();

		try {
			int array_size = array.length();
			String[] array_text = new String[array_size];
			final String[] array_callback = new String[array_size];

			// Every element needs both "text" and "callback". One missing key throws
			// JSONException, which the catch below swallows, so no list appears and nothing is
			// reported.
			for (int idx = 0; idx < array_size; idx++) {
				JSONObject obj = array.getJSONObject(idx);
				array_text[idx] = obj.getString("text");
				array_callback[idx] = obj.getString("callback");
			}

			// Overrides row rendering to force 18sp black text on the stock single-line layout.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, array_text) {
		         @Override
		         public View getView(int position, View convertView, ViewGroup parent) {
		            View view = super.getView(position, convertView, parent);
		            TextView textView = (TextView) view.findViewById(android.R.id.text1);
		            //폰트 사이즈 지정
		            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setTextColor(Color.BLACK);
		            return view;
		         }
		      };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title)
		    	   .setCancelable(true)
		           .setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row index, which matches the array order used to
						// fill array_text. Row 2, for example, dispatches the third element's
						// callback.
						String callback = array_callback[which];

						Logger.i("", callback);

						// webFragment 를 다시 BMCManager 에 셋팅하고 fView 를 셋팅함
						getManager().setFragment(fragment);
						getManager().setFWebView(fragment.fWebView);

						listener.resultCallback("callback", callback, new JSONObject()	);
					}
				});
			// The list is cancelable, so dismissing it with back or an outside touch sends no
			// callback.
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void executeWithParam(final JSONObject data) {

		try {
			// Everything below runs in the posted Runnable. Its JSON errors are caught inside run,
			// not by the outer catch.
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject param = data.getJSONObject("param");
						String title = "";
						if (param.has("title")) {
							title = param.getString("title");
						}

						String msg = "";
				    if (param.has("message")) {
				      msg = param.getString("message");
				    }

				    // This local shadows the data parameter from here on.
				    JSONArray data = null;
				    final BMCFragment fragment = (BMCFragment) getFragment();

						try {
							// A missing or non-array "buttons" leaves data null, so the method
							// returns without showing anything or answering any callback.
							data = param.getJSONArray("buttons");

						} catch(JSONException e){
							e.printStackTrace();
						}

						// 버튼 정보가 없으면 표시하지 않음
						if (data == null) {
							return;
						}

						// setCancelable(false) forces a button press. An empty callback string
						// only closes the dialog.
						if(data.length()==1) {
							String msgOk = data.getJSONObject(0).getString("text");
							final String callback = data.getJSONObject(0).getString("callback");

							AlertDialog.Builder popup = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(msgOk,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {

											Logger.i("", "javascript:" + callback + "()");
			                				if(!callback.equals(""))
			    	                        {
				                				// webFragment 를 다시 BMCManager 에 셋팅하고 fView 를 셋팅함
				                				getManager().setFragment(fragment);
				                				getManager().setFWebView(fragment.fWebView);

			                					listener.resultCallback("callback", callback, new JSONObject());
			    	                        }
										}
									});

							final AlertDialog alertDialog = popup.create();
							alertDialog.show();

						}else if(data.length()==2) {

							// Array order decides the roles: element 0 becomes the negative
							// (cancel) button and element 1 the positive (OK) button.
							String msgCancel = data.getJSONObject(0).getString("text");
							String msgOk = data.getJSONObject(1).getString("text");

							final String callbackCancel = data.getJSONObject(0).getString("callback");
							final String callbackOk = data.getJSONObject(1).getString("callback");

							AlertDialog.Builder popup = new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(msgOk,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {

											Logger.d("", "javascript:" + callbackOk + "()");
			                				if(!callbackOk.equals(""))
			    	                        {


				                				// webFragment 를 다시 BMCManager 에 셋팅하고 fView 를 셋팅함
				                				getManager().setFragment(fragment);
				                				getManager().setFWebView(fragment.fWebView);

			                					listener.resultCallback("callback", callbackOk, new JSONObject());
			    	                        }
										}
									})
							.setNegativeButton(msgCancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {

											Logger.i("", "javascript:" + callbackCancel + "()");
			                				if(!callbackCancel.equals(""))
			    	                        {

				                				// webFragment 를 다시 BMCManager 에 셋팅하고 fView 를 셋팅함
				                				getManager().setFragment(fragment);
				                				getManager().setFWebView(fragment.fWebView);

			                					listener.resultCallback("callback", callbackCancel, new JSONObject());
			    	                        }
										}
									});
							final AlertDialog alertDialog = popup.create();
							alertDialog.show();

						}else {
							//버튼이 1, 2개가 아니면 list로 띄우기.
							setSelectList(getActivity(), title+msg, data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
