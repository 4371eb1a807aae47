/*
 * Runs a two-stage login: it stores the timeout and progress settings from the call, asks
 * GET_DEVICEINFO for device data, then builds a version 0.9 LOGIN message and sends it through
 * RELOAD_WEB. The call parameters live in the param field so both nested callbacks can read them
 * after executeWithParam returns. The HTTP reply drives local side effects (switching tester mode,
 * remote wipe, access blocking) before the legacy_message part of the body goes to the caller's
 * callback. Validation failures are reported at once through the same callback, with result false
 * and a message.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.DeviceRegistUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.http.HttpClientUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.util.res.ImageUtil;
import resource.ResourceUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메시지 버전 0.9 규격의 LOGIN 전문으로 서버에 인증 요청을 보내는 플러그인
 */
public class AuthPlugin extends BMCPlugin {

	private String returnCallback;
	/**
	 * Shared between the try and the finally of executeWithParam. Only a false value makes finally
	 * report an error, so a successful start leaves the reply to the callbacks.
	 */
	private boolean resultFlag = true;
	private String errorMessage = "";

	private int timeout;
	private boolean progress;
	private JSONObject param;

	@Override
	public void executeWithParam(JSONObject root) {
		JSONObject return_root = null;
		try {
			if (root.has("param")) {

				param = root.getJSONObject("param");

				if (param.has("callback"))
					returnCallback = param.getString("callback");

				// Both read_timeout and progress are required. If either is missing, the code
				// throws before the device info request, so no network call is made.
				if (param.has("read_timeout")) {
					timeout = param.getInt("read_timeout");
					HttpClientUtil.setReadTimeOut(timeout);
				} else {
					throw new Exception("timeout not found");
				}
				if (param.has("progress"))
					progress = param.getBoolean("progress");
				else {
					throw new Exception("progress not found");
				}

				// Continues asynchronously in deviceInfoCallback. The JSON passed here is empty
				// because only the device data in the reply is used.
				getManager().executeInterfaceFromID("GET_DEVICEINFO", new JSONObject(), new deviceInfoCallback());
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultFlag = false;
			errorMessage = e.getMessage();
		} finally {
			return_root = new JSONObject();

			try {
				return_root.put("result", resultFlag);
				return_root.put("message", errorMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!resultFlag) {
				listener.resultCallback("callback", returnCallback, return_root);
			}
		}

	}

	final class deviceInfoCallback implements CompleteListener {

		@Override
		public void resultCallback(String type, String callback, JSONObject o) {
			long loadingTime = System.currentTimeMillis();
			final long presentationTime = 200L;
			try {
				// These three reads use the param field, because the local param declared below
				// shadows it only from that point on. Any missing key throws and is reported as
				// result false.
				JSONObject authInfo = param.getJSONObject("auth_info");
				String legacy_trcode = param.getString("legacy_trcode");
				JSONObject legacy_message = param.getJSONObject("legacy_message");

				String password = authInfo.getString("password");
				String user_id = authInfo.getString("user_id");

				JSONObject root = new JSONObject();
				JSONObject param = new JSONObject();
				JSONObject message = new JSONObject();
				JSONObject header = new JSONObject();
				JSONObject body = new JSONObject();
				root.put("param", param);

				param.put("trcode", "LOGIN");
				param.put("read_timeout", timeout);
				param.put("progress", progress);
				param.put("message", message);

				message.put("header", header);
				message.put("body", body);

				header.put("result", true);
				header.put("error_code", "");
				header.put("error_text", "");
				header.put("info_text", "");
				header.put("message_version", "0.9");
				header.put("login_session_id", "");
				header.put("trcode", "LOGIN");

				body.put("password", password);
				body.put("legacy_trcode", legacy_trcode);
				body.put("legacy_message", legacy_message);
				body.put("user_id", user_id);
				body.put("os_type", "Android");
				// An empty or missing registration number is sent as the literal unknown.
				if (TextUtils.isEmpty(DeviceRegistUtil.getAuthNo())) {
					body.put("auth_no", "unknown");
				} else {
					body.put("auth_no", DeviceRegistUtil.getAuthNo());
				}

				// The device counts as an emulator when the model name contains sdk. This value is
				// used only when auth_info does not give emulator_flag itself.
				boolean isSimulator = Build.MODEL.contains("sdk");
				body.put("manual_phone_number", false);
				// The GET_DEVICEINFO reply must contain device_id and mobile_number; otherwise
				// getString throws and the error path runs.
				body.put("device_id", o.getString("device_id"));
				if (authInfo.has("emulator_flag")) {
					body.put("emulator_flag", authInfo.getBoolean("emulator_flag"));
				} else {
					body.put("emulator_flag", isSimulator);
				}

				body.put("app_key", BMCManager.getInstance().getSetting().getAppKey());
				body.put("phone_number", o.getString("mobile_number"));

				getManager().executeInterfaceFromID("RELOAD_WEB", root, new httpCallback());

			} catch (Exception e) {
				e.printStackTrace();
				JSONObject errData = new JSONObject();
				try {
					errData.put("result", false);
					errData.put("message", e.getMessage());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				listener.resultCallback("callback", returnCallback, errData);
			} finally {
				// Pads this callback to at least 200 ms, measured from its own entry. For example,
				// 50 ms elapsed gives a 150 ms sleep, while 250 ms gives none. A negative value
				// from a clock change also skips the wait.
				long elapsedTime = System.currentTimeMillis() - loadingTime;
				// 플러그인 시작부터 finally 핸들러에서 종료시까지의 시간을 측정하여,
				// 0.2초 이내라면 0.2초가 충족될때 까지 sleep
				if (elapsedTime < presentationTime && elapsedTime >= 0) {
					long timeToWait = presentationTime - elapsedTime;
					try {
						Thread.sleep(timeToWait);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	final class httpCallback implements CompleteListener {

		@Override
		public void resultCallback(String type, String callback, JSONObject o) {
			try {
				JSONObject result = new JSONObject();
				JSONObject header = new JSONObject();
				JSONObject body = new JSONObject();

				// Without a header, the caller receives an empty result object.
				if (o.has("header")) {
					header = o.getJSONObject("header");
					if (header.getBoolean("result") == true) {
						if (o.has("body")) {
							body = o.getJSONObject("body");
						}
						// With no body, the empty object makes getBoolean throw, and the catch
						// turns that into an error callback.
						boolean isTester = body.getBoolean("app_tester");
						// A tester flag that differs from the stored one resets content: the
						// content folder is deleted, the version is forced to 0.0 both in memory
						// and in the saved settings, and the activity is finished.
						if (isTester != BMCManager.getInstance().getSetting().getAppTester()) {
							String marketContentPath = ImageUtil.ROOT_PATH + ImageUtil.CONTENT_ROOT + "/";
							// Toasts are posted through handler so they run on the handler's
							// thread, not on the thread delivering this reply.
							handler.post(new Runnable() {
								public void run() {

									Toast.makeText(getActivity(),
											getActivity()
													.getString(ResourceUtil.getStringR(getActivity(), "l2t_txt_dataInit")),
											Toast.LENGTH_LONG).show();
								}
							});
							File deleteTargetMarketPath = new File(marketContentPath);
							if (deleteTargetMarketPath.exists()) {
								FileUtil.delete(deleteTargetMarketPath);
							}
							getManager().getSetting().setAppTester(isTester);
							getManager().getSetting().setContentsMajorVersion("0");
							getManager().getSetting().setContentsMinorVersion("0");
							getManager().getSetting().save("app_tester", isTester);
							getManager().getSetting().save("contents_major_version", "0");
							getManager().getSetting().save("contents_minor_version", "0");

							handler.post(new Runnable() {
								public void run() {

									Toast.makeText(getActivity(),
											getActivity()
													.getString(ResourceUtil.getStringR(getActivity(), "l2t_txt_tester")),
											Toast.LENGTH_LONG).show();
								}
							});
							getActivity().finish();
						}
						// Remote wipe clears FStorage and the whole content root, then shows a
						// dialog that can't be cancelled; its OK button finishes the activity.
						if (body.getBoolean("remote_wipe") == true) {
							getManager().clearFStorage();
							String personalizationPath = ImageUtil.ROOT_PATH + ImageUtil.CONTENT_ROOT;
							File deleteTarget = new File(personalizationPath);
							if (deleteTarget.exists()) {
								FileUtil.delete(deleteTarget);
								Logger.d("AuthPlugin", "contents folder has deleted.");
							} else {
								Logger.d("AuthPlugin", "contents folder does not exist.");
							}
							handler.post(new Runnable() {
								public void run() {
									new AlertDialog.Builder(getActivity()).setTitle("ERROR")
											.setMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(),
													"l2t_txt_remoteWipe")))
											.setPositiveButton(
													getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_ok")),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															getActivity().finish();
															dialog.dismiss();
														}
													})
											.setCancelable(false).create().show();
								}
							});
						}
						// Access limit shows the same kind of blocking dialog, finishing the
						// activity on OK, but deletes no data.
						if (body.getBoolean("access_limit") == true) {
							handler.post(new Runnable() {
								public void run() {
									new AlertDialog.Builder(getActivity()).setTitle("ERROR")
											.setMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(),
													"l2t_txt_accessDenial")))
											.setPositiveButton(
													getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_ok")),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															getActivity().finish();
															dialog.dismiss();
														}
													})
											.setCancelable(false).create().show();
								}
							});
						}
						// On success the caller receives only legacy_message. If it is absent, an
						// error built from param and the raw reply is sent on the error channel.
						if (body.has("legacy_message")) {
							result = body.getJSONObject("legacy_message");
						} else {
							JSONObject errorResult = BMCUtil.exceptionMessageParser(param, o.toString());

							listener.resultCallback("error", "", errorResult);

						}

					} else {
						// A header with result false is passed through unchanged, so the caller
						// sees the server's error fields.
						result = o;
					}
				}

				listener.resultCallback("callback", returnCallback, result);

			} catch (JSONException e) {
				e.printStackTrace();
				try {
					JSONObject result = BMCUtil.exceptionMessageParser(param, e.getMessage());
					listener.resultCallback("error", "", result);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
