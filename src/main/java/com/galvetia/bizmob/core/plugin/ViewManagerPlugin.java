/*
 * Opens, closes and reloads fragment pages and drives the slide menu of the hosting activity on
 * request from script. executeWithParam reads id and param, keeps service_name for error replies
 * and routes to one handler; unknown ids do nothing and a missing id or param is swallowed as a
 * JSONException. Page commands copy recognized keys of param into fragment arguments, while menu
 * commands are posted to handler and act only when the activity is a BMCSlideFragmentActivity. The
 * param and targetPage fields keep the last request's values between calls.
 */
package com.galvetia.bizmob.core.plugin;

import android.os.Bundle;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.res.ImageWrapper;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity;
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 액티비티에 등록된 프래그먼트들의 뷰를 열고 닫는 플러그인
 */
public class ViewManagerPlugin extends BMCPlugin {

	private final String CALLBACK = "callback";
	private final String DATA = "data";
	private final String TARGET_PAGE = "target_page";
	private final String MESSAGE = "message";
	private final String PARAM = "param";
	/**
	 * Kept across calls: replace reloads this page even when its request has no target_page.
	 */
	private String targetPage;
	private String serviceName;
	private JSONObject param;

	public ViewManagerPlugin() {
		targetPage = "";
		serviceName = "";
	}

	/**
	 * Needs both target_view and message in param; a missing key is only printed and the menu
	 * stays open.
	 */
	private void closeMenuView(final JSONObject param) {
		if (getActivity() instanceof BMCSlideFragmentActivity) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle arg = new Bundle();
					try {
						arg.putString(MESSAGE, param.getJSONObject(MESSAGE).toString());
						((BMCSlideFragmentActivity) getActivity()).closeMenuView(param.getString("target_view"), param.getJSONObject(MESSAGE));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The activity is cast without a check, so it must be a BMCFragmentActivity; the whole inner
	 * param object is handed to it.
	 */
	private void closeView(JSONObject message) throws JSONException {
		param = message.getJSONObject(PARAM);
		((BMCFragmentActivity)getActivity()).closeView(param);
	}

	private void createMenuView(final JSONObject param) {
		if (getActivity() instanceof BMCSlideFragmentActivity) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						((BMCSlideFragmentActivity) getActivity()).addMenuView(param);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Builds arguments for a new instance of BMCInit.MAIN_FRAGMENT and asks the activity to show
	 * it. message is stored as JSON text under data, or an empty string when absent, together with
	 * frameCount taken from message.bizMOBLayout, default 0; for example a bizMOBLayout of
	 * {"frameCount":2} gives 2. Other keys are copied only when present.
	 */
	private void openView(JSONObject message) throws JSONException {
		param = message.getJSONObject(PARAM);
		Bundle arg = new Bundle();
		if (param.has(MESSAGE)) {
			// 여기에 들어온 JSON message 에서 frameCount 정보를 조회
			JSONObject messageObj = param.getJSONObject(MESSAGE);
			int frameCount = 0;
			if (messageObj.has("bizMOBLayout")) {
				JSONObject layoutObj = messageObj.getJSONObject("bizMOBLayout");
				if (layoutObj.has("frameCount")) {
					frameCount = layoutObj.getInt("frameCount");
				}
			}

			arg.putString(DATA, messageObj.toString());
			arg.putInt("frameCount", frameCount);
		} else {
			arg.putString(DATA, "");
		}

		if (param.has(TARGET_PAGE)) {
			arg.putString("target_page", param.getString(TARGET_PAGE));
		}
		if (param.has("orientation")) {
			arg.putString("orientation", param.getString("orientation"));
		}
		if (param.has(CALLBACK)) {
			arg.putString(CALLBACK, param.getString(CALLBACK));
		}
		if (param.has("method")) {
			arg.putString("method", param.getString("method"));
		}
		if (param.has("target_page_param")) {
			arg.putString("target_page_param", param.getJSONObject("target_page_param").toString());
		}
		if (param.has("page_name")) {
			arg.putString("page_name", param.getString("page_name"));
		}
		if (param.has("hardware_accelator")) {
			arg.putBoolean("hardware_accelator", param.getBoolean("hardware_accelator"));
		}
		if(param.has("animation")) {
			arg.putBoolean("animation", param.getBoolean("animation"));
		}
		if (param.has("effect")) {
			arg.putString("effect", param.getString("effect"));	
		}
		// fixlayer may be an object, stored as its JSON text, or any other value, stored through
		// getString.
		if (param.has("fixlayer")) {
			if (param.get("fixlayer") instanceof JSONObject) {
				arg.putString("fixlayer", param.getJSONObject("fixlayer").toString());	
			}
			else {
				arg.putString("fixlayer", param.getString("fixlayer"));
			}
		}
		// A fragment class that cannot be instantiated is only printed, so no view opens and the
		// script gets no error.
		try {
			BMCFragment fragment = null;
			fragment = (BMCFragment) BMCInit.MAIN_FRAGMENT.newInstance();
			fragment.setArguments(arg);
			((BMCFragmentActivity) getActivity()).openView(fragment, param);
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reuses the current fragment rather than opening a new one: its arguments are overwritten and
	 * its web view reloaded with targetPage. Unlike openView, animation defaults to false and
	 * effect to none, dataKey is cleared, and message and target_page_param are stored through
	 * getString. Without target_page no argument changes and the previous targetPage is loaded
	 * again.
	 */
	private void replace(JSONObject param) throws JSONException {
		this.param = param.getJSONObject(PARAM);
		if(this.param.has(TARGET_PAGE)) {
			targetPage = this.param.getString(TARGET_PAGE);
			if(this.param.has(CALLBACK)) {
				getFragment().getArguments().putString(CALLBACK, this.param.getString(CALLBACK));
			}
			if(this.param.has(MESSAGE)) {
				getFragment().getArguments().putString(DATA, this.param.getString(MESSAGE));
			} else {
				getFragment().getArguments().putString(DATA, "");
			}
			if (this.param.has("orientation")) {
				getFragment().getArguments().putString("orientation", this.param.getString("orientation"));
			}
			getFragment().getArguments().putString("dataKey", "");
			if (this.param.has("method")) {
				getFragment().getArguments().putString("method", this.param.getString("method"));
			}
			if (this.param.has("target_page_param")) {
				getFragment().getArguments().putString("target_page_param", this.param.getString("target_page_param"));
			}
			if (this.param.has("page_name")) {
				getFragment().getArguments().putString("page_name", this.param.getString("page_name"));	
			}
			if (this.param.has("hardware_accelator")) {
				getFragment().getArguments().putBoolean("hardware_accelator", this.param.getBoolean("hardware_accelator"));
			}
			
			boolean animation = false;
			if(this.param.has("animation")) animation = this.param.getBoolean("animation");
			getFragment().getArguments().putBoolean("animation", animation);
			
			String effect = "none";
			if(this.param.has("effect")) effect = this.param.getString("effect");
			getFragment().getArguments().putString("effect", effect);
		}
		// Posted to handler so loadUrl runs on the web view's thread; it is skipped when no web
		// view is attached.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(getWebView() != null)
					getWebView().loadUrl(ImageWrapper.getUri(targetPage));
			}
		});
	}

	@Override
	public void executeWithParam(JSONObject object) {
		try {
			String id = object.getString("id");
			// Read for every id, so a request without param fails here even for commands that
			// route the outer object instead.
			JSONObject param = object.getJSONObject("param");
			if (object.has("service_name")) {
				serviceName = object.getString("service_name");
			}

			if (id.equals("SHOW_WEB")) {
				openView(object);
			} else if(id.equals("POP_VIEW")) {
				closeView(object);
			} else if (id.equals("REPLACE_WEB")) {
				replace(object);
			} else if (id.equals("CREATE_MENU_VIEW")) {
				createMenuView(param);
			} else if (id.equals("SHOW_MENU_VIEW")) {
				showMenuView(param);
			} else if (id.equals("CLOSE_MENU_VIEW")) {
				closeMenuView(param);
			} else if (id.equals("SEND_DATA_MENU_VIEW")) {
				sendData(param);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs callback, message and target_view; any failure is reported through BMCManager as an
	 * error callback with the stored serviceName, the original param, and error_message view is
	 * null for a NullPointerException or error otherwise.
	 */
	private void sendData(final JSONObject param) {
		if (getActivity() instanceof BMCSlideFragmentActivity) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle arg = new Bundle();
					try {
						arg.putString(CALLBACK, param.getString(CALLBACK));
						arg.putString(MESSAGE, param.getJSONObject(MESSAGE).toString());
						((BMCSlideFragmentActivity) getActivity()).sendData(param.getString("target_view"), param.getString(CALLBACK),
								param.getJSONObject(MESSAGE));
					} catch (Exception e) {
						e.printStackTrace();
						// Exception 발생시 에러를 return.
						JSONObject data = new JSONObject();
						String msg = "error";
						if (e instanceof NullPointerException) {
							msg = "view is null";
						}
						try {
							data.put("service_name", serviceName);
							data.put("param", param);
							data.put("error_message", msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						BMCManager.getInstance().sendCallback("error", serviceName, data);
					}
				}
			});
		}
	}

	private void showMenuView(final JSONObject param) {
		if (getActivity() instanceof BMCSlideFragmentActivity) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject message = param.getJSONObject(MESSAGE);
						// Slide speed is 600 unless message carries its own speed.
						int speed = 600;
						if (message.has("speed"))
							speed = message.getInt("speed");

						((BMCSlideFragmentActivity) getActivity()).showMenuView(param.getString("target_view"), message, speed);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
