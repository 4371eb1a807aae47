/*
 * Shows, updates and closes progress dialogs for the web layer, chosen by the command "id". Each
 * UI change is posted to handler. Type "progress" uses getProgressDialog and "progress_bar" uses
 * getProgressBar. Any other type shows the progress dialog as a wait dialog with the localized
 * "pleaseWait" text. Each call then answers the callback with result true and the received param,
 * even when the command failed, the id is unknown or no dialog exists.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;

import log.AppLog;
import resource.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to display progress dialog
 */
public class ProgressPlugin extends BMCPlugin {

	private final String COMMAND_ID = "id";

	/**
	 * Persists across calls, so a request without "callback" is answered on the previous request's
	 * callback.
	 */
	String callback = "";

	private void dismissProgress(final String type) throws Exception {

		handler.post(new Runnable() {
			@Override
			public void run() {

				if (type.equals("progress")) {
					// progress dialog 닫기
					if (getProgressDialog() != null) {
						getProgressDialog().dismiss();
					}

				} else if (type.equals("progress_bar")) {
					// progress dialog 닫기
					if (getProgressBar() != null) {
						((ProgressDialog) getProgressBar()).setProgress(0); // 닫기 전에 진행률 초기화
						// Resetting before dismiss means the bar reopens at 0; showProgress resets
						// it as well.
						getProgressBar().dismiss();
					}
					
				} else {

					AppLog.debug("ProgressPlugin", "else in");
					
					if (getProgressDialog() != null) {
						AppLog.debug("ProgressPlugin", "dismiss in");
						getProgressDialog().dismiss();
					}
				}
			}
		});
	}

	private void showProgress(final String type, final String title, final String msg) throws Exception {

		handler.post(new Runnable() {
			@Override
			public void run() {

				if (type.equals("progress")) {
					// progress dialog 열기
					if (getProgressDialog() != null) {
						getProgressDialog().setTitle(title);
						((ProgressDialog) getProgressDialog()).setMessage(msg);
						getProgressDialog().show();
					}
					
				} else if (type.equals("progress_bar")) {
					// progress bar 열기
					if (getProgressBar() != null) {
						getProgressBar().setTitle(title);
						((ProgressDialog) getProgressBar()).setMessage(msg);
						((ProgressDialog) getProgressBar()).setProgress(0);	// 0으로 초기화 후 progress업데이트 되도록 함.
						getProgressBar().show();
					}
					
				} else {   // wait dialog 열기
					// The wait dialog ignores the caller's title and message.
					if (getProgressDialog() != null) {
						getProgressDialog().setTitle("");
						((ProgressDialog) getProgressDialog()).setMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "pleaseWait")));
						getProgressDialog().show();
					}
				}
			}
		});
	}

	private void updateProgress(final int percent) {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only the progress bar is updated, and only while it is showing. The percent is
				// passed as given, with no clamping.
				if(getProgressBar()!=null && getProgressBar().isShowing()) {
					((ProgressDialog) getProgressBar()).setProgress(percent);
				}
			}
		});
		
		
	}

	@Override
    public void executeWithParam(final JSONObject data) {

		final JSONObject result = new JSONObject();
		String id = "";
		String type = "";

		JSONObject param = new JSONObject();
		try {
			id = data.getString(COMMAND_ID);

			param = data.getJSONObject("param");

			if (param.has("type")) {
				type = param.getString("type");
			}

			String title = "";
			if (param.has("title")) {
				title = param.getString("title");
			}
			
			String msg = "";
			if (param.has("message")) {
				msg = param.getString("message");
			}
			
			if (param.has("callback")) {
				callback = param.getString("callback");
			}
			
			int percent = 0;
			if (param.has("percent")) {
				percent = param.getInt("percent");
			}

			if (id.equals("SHOW_PROGRESS")) {

				showProgress(type, title, msg);

			} else if (id.equals("DISMISS_PROGRESS")) {

				dismissProgress(type);
			
			} else if (id.equals("UPDATE_PROGRESS")) {
				
				updateProgress(percent);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Reached after any exception above too. "data" is the request's param, or an empty
			// object if "param" was missing.
			result.put("result", true);
			result.put("data", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a listener the command still runs, but no answer is sent.
		if (listener != null)
			listener.resultCallback("callback", callback, result);
	}

}
