/*
 * Gathers device, OS, screen, app-version, carrier and push details into one JSON object and sends
 * it to the request's callback. executeWithParam saves the param and callback, then checks
 * READ_PHONE_STATE. If the permission is held, afterPermissionCheck runs at once; otherwise it
 * runs from onRequestPermissionsResult after the user grants it. Any exception while collecting
 * the values sends an "error" result instead, built from the saved param.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.BMCPermission;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import resource.ResourceUtil;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DeviceInfoPlugin extends BMCPlugin {

	private BMCPermission bmcRequiredPermission;
	public static final String[] requiredPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
	private static final int REQ_CODE_PERMISSION_REQUIRED = 132;

	/**
	 * Set by executeWithParam and read later by afterPermissionCheck, which may run after the
	 * permission prompt. The callback stays null when the request has no param.
	 */
	private JSONObject param;
	private String callback;

	private void afterPermissionCheck()  {
		JSONObject result = new JSONObject();
		try {
			// ANDROID_ID is the base of device_id; the hashing and prefix flags may change it
			// further down.
			String device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			String line_number = "";
			String network_operater_name = "";
			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

			if (tm != null) {
				if (tm.getLine1Number() != null) {
					line_number = tm.getLine1Number();
				}

				network_operater_name = tm.getNetworkOperatorName();
			}

			String os_version = android.os.Build.VERSION.RELEASE;
			// The version is cut to major.minor, for example "12.1.3" becomes "12.1" and "13"
			// becomes "13.0".
			String[] osVerTokens = os_version.split("\\.");

			if(osVerTokens.length == 1) {
				os_version += ".0";
			} else {
				os_version = osVerTokens[0] + "." + osVerTokens[1];
			}

			String content_major_version = (String) getManager().getSetting().getContentsMajorVersion();
			String content_minor_version = (String) getManager().getSetting().getContentsMinorVersion();
			String app_key = (String) getManager().getSetting().getAppKey();

			Configuration confi = getActivity().getResources().getConfiguration();
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int width = 0;
			int height = 0;

			// In landscape the sides are swapped, so screen_width is always the portrait width.
			// For example, a 2400x1080 landscape size gives width 1080 and height 2400.
			if (confi.orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = size.x;
				height = size.y;
			} else {
				width = size.y;
				height = size.x;
			}

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			String screen_density = String.valueOf(displayMetrics.density);
			String screen_density_dpi = String.valueOf(displayMetrics.densityDpi);
			String screen_width = String.valueOf(width);
			String screen_height = String.valueOf(height);

			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;

			// These defaults apply only if the package lookup throws NameNotFoundException.
			int app_major_version = 1;
			int app_minor_version = 0;
			int app_patch_version = 0;

			try {
				PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				// The patch starts as the versionCode. It is replaced by a third versionName token
				// if there is one, so "2.3" gives 2, 3 and the versionCode, while "2.3.7" gives 2,
				// 3 and 7.
				app_patch_version = (int) PackageInfoCompat.getLongVersionCode(info);

				String app_version= getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				StringTokenizer splitter = new StringTokenizer(app_version, ".");
				if(splitter.hasMoreTokens()){
					// A non-numeric token such as "3-beta" makes parseInt throw
					// NumberFormatException. This inner catch does not handle it, so the outer
					// catch sends the error result.
					app_major_version = Integer.parseInt(splitter.nextToken().trim());
				}

				if(splitter.hasMoreTokens()){
					app_minor_version = Integer.parseInt(splitter.nextToken().trim());
				}

				if(splitter.hasMoreTokens()){
					app_patch_version = Integer.parseInt(splitter.nextToken().trim());
				} else {
					PackageInfo buildInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					app_patch_version = (int) PackageInfoCompat.getLongVersionCode(buildInfo);
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Hashing happens before the prefix is added, so with both flags set the id is
			// "andbz_" followed by the SHA-512 value.
			if(BMCInit.encryptDeviceId) {
				device_id = CryptoUtil.encodeSHA512(device_id);
			}

			if(BMCInit.useAndbzDeviceId) {
				// prepend andbz_ to device_id
				device_id = "andbz_" + device_id;
			}

			result.put("device_id", device_id);

			Logger.d("DeviceInfoPlugin", "device_id = " + device_id);


			result.put("os_type", "Android");
			// Always the string "ANDROID".
			result.put("device_os_type", "Android".toUpperCase());
			// os_version is the normalized major.minor value, while device_os_version is the raw
			// release string.
			result.put("os_version", os_version);
			result.put("device_os_version", Build.VERSION.RELEASE);
			result.put("mobile_number", line_number);
			result.put("content_major_version", content_major_version);
			result.put("content_minor_version", content_minor_version);
			result.put("app_major_version", String.valueOf(app_major_version));
			result.put("app_minor_version", String.valueOf(app_minor_version));
			result.put("app_build_version", String.valueOf(app_patch_version));
			result.put("network_operater_name", network_operater_name);
			result.put("screen_density", screen_density);
			result.put("screen_density_dpi", screen_density_dpi);
			result.put("screen_width", screen_width);
			result.put("screen_height", screen_height);
			result.put("manufacturer", manufacturer);
			result.put("model", model);
			result.put("device_type", BMCUtil.isTablet(getActivity()) ? "Tablet" : "Phone");
			result.put("app_key", app_key);
			result.put("release_flag", Def.IS_RELEASE);
			result.put("language", Locale.getDefault().getLanguage());
			result.put("locale", Locale.getDefault().toString());

			SharedPreferences prefs = getActivity().getSharedPreferences("pushPref", Context.MODE_PRIVATE);
			String push_key = prefs.getString("registration_id", "");

			result.put("push_key", push_key);


			// This placeholder is kept when there is no TelephonyManager or when
			// getNetworkOperator returns null.
			String carrier_code = "00000";

			if(tm != null) {
				carrier_code = tm.getNetworkOperator();
				if (null == carrier_code) {
					carrier_code = "00000";
				}
			}

			result.put("carrier_code", carrier_code);
			String provider = "GCM";
			result.put("push_provider_type", provider);

			int webLogLevel = 0;
			// The four configured web log levels are added together into one number.
			webLogLevel += (BMCManager.getInstance().getSetting().getWebLogLevelLog());
			webLogLevel += (BMCManager.getInstance().getSetting().getWebLogLevelDebug());
			webLogLevel += (BMCManager.getInstance().getSetting().getWebLogLevelWarn());
			webLogLevel += (BMCManager.getInstance().getSetting().getWebLogLevelError());

			result.put("web_log_level", webLogLevel);

			// add plugin_version info
			String plugin_version = "1.0";
			result.put("plugin_version", plugin_version);
			listener.resultCallback("callback", callback, result);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The error payload is built from the saved param, and the "error" callback is
				// sent with an empty callback id.
				JSONObject err = BMCUtil.exceptionMessageParser(param, e.getMessage());
				listener.resultCallback("error", "", err);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void executeWithParam(JSONObject data) {
		if (data.has("param")) {
			try {
				param = data.getJSONObject("param");
				callback = param.getString("callback");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		bmcRequiredPermission = new BMCPermission
				.Builder(getActivity(), REQ_CODE_PERMISSION_REQUIRED, requiredPermissions)
				.setFragment(getFragment())
				.setDeniedMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_required_permission_guide")))
				.build();


		// When the permission is not yet held, collection waits for onRequestPermissionsResult.
		if(bmcRequiredPermission.checkPermissions()) {
			afterPermissionCheck();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQ_CODE_PERMISSION_REQUIRED) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				afterPermissionCheck();
			} else {
				// On denial the dialog is shown and no result or error is sent from here.
				bmcRequiredPermission.showDeniedDialog();
			}
		}
	}
}
