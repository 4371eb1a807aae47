/*
 * Shows or closes a popup web page on the current web fragment, chosen by the "id" of the request;
 * other ids are ignored. Opening works out the popup's pixel size from an explicit width/height or
 * from a percentage of the screen. It folds orientation and acceleration options into the message
 * and hands it all to showPopupview, but only when no popup is showing. Closing passes the
 * callback and message to closePopupview. It first reloads app config when the popup is the home
 * screen's notice page. Every failure is printed and swallowed, so nothing is answered on error.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.core.view.fragment.BMCWebFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 단일 html page 를 포함한 popup view 를 표시하기 위한 plugin
 */
public class PopupViewPlugin extends BMCPlugin {

	/**
	 * Overwritten by each open or close call; it holds only the latest request's param.
	 */
	private JSONObject param;

	/**
	 * popup view 닫기
	 * 
	 * @param data
	 *            전달 message
	 */
	private void closePopup(JSONObject data) {

		try {
			param = data.getJSONObject("param");

			JSONObject message = null;
			if (param.has("message")) {
				message = param.getJSONObject("message");
			}

			String callback = "";
			if (param.has("callback")) {
				callback = param.getString("callback");
			}

			if (getView() != null) {
				BMCWebFragment fragment = (BMCWebFragment) getFragment();
				// 홈 화면의 공지 popup 이면 앱 설정을 다시 불러옴
				BMCFragment bmfragment = ((BMCFragment) fragment);
				// Only when the home fragment's popup is the notice web view is app config
				// reloaded before the popup closes.
				if (bmfragment.isHomeFragment
						&& bmfragment.popupWebView != null
						&& bmfragment.popupWebView.isNoticeWebView) {
					((BMCFragment) getFragment()).loadAppconfig();
				}
				fragment.closePopupview(callback, message);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * top is ceil(25 × density), subtracted from the tall side. In portrait, width is widthPixels
	 * and height is heightPixels − top. In landscape, the sides are swapped, so the values stay in
	 * portrait terms. For 1080×1920 at density 3, top is 75, and 50% width gives 540. An unknown
	 * kind returns 0.
	 */
	private int getSizePercent(String kind, int size_percent) {

		Configuration config = getActivity().getResources().getConfiguration();
		WindowManager windowManager2 = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		int width = 0;
		int height = 0;
		int top = (int) Math
				.ceil(25 * getActivity().getResources().getDisplayMetrics().density);

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			width = metrics.widthPixels;
			height = metrics.heightPixels - top;

		} else {
			width = metrics.heightPixels - top;
			height = metrics.widthPixels;
		}

		if (kind.equals("width")) {
			return (width * size_percent) / 100;
		} else if (kind.equals("height")) {
			return (height * size_percent) / 100;
		}
		return 0;

	}

	/**
	 * popup view 에 표시할 웹 페이지 오픈 및 표시
	 * 
	 * @param data
	 *            전달 message
	 */
	private void openPopup(JSONObject data) {

		try {
			param = data.getJSONObject("param");
			String target_page = param.getString("target_page");

			int width = 0;
			if (param.has("width")) {
				width = param.getInt("width");
			}			
			int height = 0;
			if (param.has("height")) {
				height = param.getInt("height");
			}
			boolean isWidthFull = false;
			boolean isHeightFull = false;
			
			// A width of zero or less needs "width_percent" as a numeric string. If it is missing
			// or not a number, the exception aborts the open silently. Exactly 100 marks the width
			// as full.
			if (width <= 0) {
				int width_percent = Integer.valueOf(param.getString("width_percent"));
				if (width_percent == 100) {
					isWidthFull = true;
				} else {
					isWidthFull = false;
				}
				width = getSizePercent("width", width_percent);
			}
			
			
			if( height <= 0) {
				int height_percent = Integer.valueOf(param.getString("height_percent"));
				if (height_percent == 100) {
					isHeightFull = true;
				} else {
					isHeightFull = false;
				}
				height = getSizePercent("height", height_percent);
			}

			
			JSONObject message = null;
			if (param.has("message")) {
				message = param.getJSONObject("message");
			}

			// popup 의 기준 orientation 전달
			if (param.has("base_size_orientation")) {
				// message is created on demand, so these options reach the popup even when the
				// caller sent no message.
				if (message == null) message = new JSONObject();
				message.put("base_size_orientation",
						param.getString("base_size_orientation"));
			}

			// popup view 의 hardware 가속 여부 전달
			if (param.has("hardware_accelator")) {
				if (message == null) message = new JSONObject();
				message.put("hardware_accelator",
						param.getBoolean("hardware_accelator"));
			}

			// Fragment 처리
			if (getView() != null) {

				BMCWebFragment fragment = (BMCWebFragment) getView();
				// A request made while a popup is showing, or while popupWebView still exists, is
				// dropped without notice.
				boolean flag = fragment.showingPopupView;
				// popup 이 표시 중이 아니고 popupWebView 가 없으면
				if (!flag && fragment.popupWebView == null) {
					fragment.showPopupview(target_page, width, height,
							message, isWidthFull, isHeightFull);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executeWithParam(JSONObject data) {
		try {
			if (data.getString("id").equals("SHOW_POPUP_VIEW")) {
				openPopup(data);
			} else if (data.getString("id").equals("DISMISS_POPUP_VIEW")) {
				closePopup(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
