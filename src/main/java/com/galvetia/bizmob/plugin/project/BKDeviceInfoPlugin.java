/*
 * Gathers device, display, app-version, locale, push and stored login details into one JSON object
 * and returns it through the callback named in param. executeWithParam stores param and callback
 * in fields and calls afterPermissionCheck right away, and onRequestPermissionsResult calls it
 * again when a grant arrives for request code 132. Any exception while building the result is
 * turned into an error callback built from param.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequester;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.CryptoUtil;
import json.JsonObject2;
import log.AppLog;
import storage.StoragePaths;

import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class BKDeviceInfoPlugin extends BMCPlugin {
    private JSONObject param; // param객체
    private String callback;  // callback 처리
    /**
     * Used only when a permission result for REQ_CODE_PERMISSION_REQUIRED comes back denied.
     */
    private PermissionRequester bmcRequiredPermission;
    private static final int REQ_CODE_PERMISSION_REQUIRED = 132;

    /**
     * 디바이스 정보와 앱 정보를 취합하여 callback으로 반환하는 함수
     * */
    private void afterPermissionCheck() {
        JSONObject result = new JSONObject();

        try {
            /*  결과값 처리  */
            String device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            String os_version = Build.VERSION.RELEASE;
            // Trims the release to major.minor: "10" becomes "10.0", "8.1.0" becomes "8.1", "12.1"
            // stays "12.1".
            String[] tempArrays = os_version.split("\\.");
            if (tempArrays.length == 1)
                os_version += ".0";
            else
                os_version = tempArrays[0] + "." + tempArrays[1];

            // content major version
            String content_major_version = getManager().getManager().getContentsMajorVersion();
            // content minor version
            String content_minor_version = getManager().getManager().getContentsMinorVersion();
            // app key
            String app_key = getManager().getManager().getAppKey();

            // screen
            int screenWidth = 0;
            int screenHeight = 0;
            Configuration config = getActivity().getResources().getConfiguration();
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Below SDK 13 the deprecated getWidth/getHeight are used, otherwise getSize; in both
            // cases landscape swaps the values so they are reported as in portrait, e.g. a
            // 2400x1080 landscape display gives width 1080 and height 2400.
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 13) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenWidth = display.getWidth();
                    screenHeight = display.getHeight();
                } else {
                    screenWidth = display.getHeight();
                    screenHeight = display.getWidth();
                }
            } else {
                Point size = new Point();
                display.getSize(size);
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    screenWidth = size.x;
                    screenHeight = size.y;
                } else {
                    screenWidth = size.y;
                    screenHeight = size.x;
                }
            }

            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Sent as strings, e.g. density "2.75" and densityDpi "440".
            String screenDensity = String.valueOf(metrics.density);
            String screenDensityDpi = String.valueOf(metrics.densityDpi);
            String screenWidthStr = String.valueOf(screenWidth);
            String screenHeightStr = String.valueOf(screenHeight);

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // app version
            int appMajorVersion = 1;
            // Defaults of 1, 0 and 0 remain only if the package lookup fails.
            int appMinorVersion = 0;
            int appBuildVersion = 0;
            try {
                appBuildVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
                // Splits versionName on dots, e.g. "3.2.15" gives 3, 2 and build 15, while "3.2"
                // gives 3 and 2 with build taken from versionCode; a non-numeric part throws
                // NumberFormatException and ends in the error callback.
                StringTokenizer st = new StringTokenizer(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName, ".");

                if (st.hasMoreTokens())  appMajorVersion = Integer.parseInt(st.nextToken().trim());
                if (st.hasMoreTokens()) appMinorVersion = Integer.parseInt(st.nextToken().trim());

                // versionName에 build version 부분이 있으면 해당 값을 사용하고, 없으면 패키지에서 가져오도록 함
                if (st.hasMoreTokens())
                    appBuildVersion = Integer.parseInt(st.nextToken().trim());
                else
                    appBuildVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // encryptDeviceId 값에 따라 device id 암호화
            if(BMCInit.encryptDeviceId){
                // Hashing runs before the prefix, so with both flags set the id is "andn_"
                // followed by the SHA-512 hex digest.
                device_id = CryptoUtil.sha512Hex(device_id);
            }

            // useAndbzDeviceId 값에 따라 device id 접두어 추가
            if(BMCInit.useAndbzDeviceId){
                device_id = "andn_" + device_id;
            }

            /* Result */
            result.put("device_id", device_id);
            AppLog.debug("BKDeviceInfoPlugin", "device_id = " + device_id);
            result.put("os_type", "Android");
            result.put("device_os_type", "Android".toUpperCase());
            result.put("os_version", os_version);
            // Full release string, unlike the trimmed os_version.
            result.put("device_os_version", android.os.Build.VERSION.RELEASE);
            result.put("mobile_number", "");
            result.put("content_major_version", content_major_version);
            result.put("content_minor_version", content_minor_version);
            result.put("app_major_version", String.valueOf(appMajorVersion));
            result.put("app_minor_version", String.valueOf(appMinorVersion));
            result.put("app_build_version", String.valueOf(appBuildVersion));
            result.put("network_operater_name", "");
            result.put("screen_density", screenDensity);
            result.put("screen_density_dpi", screenDensityDpi);
            result.put("screen_width", screenWidthStr);
            result.put("screen_height", screenHeightStr);
            result.put("manufacturer", manufacturer);
            result.put("model", model);
            result.put("device_type", BMCUtil.isTablet(getActivity()) ? "Tablet" : "Phone");
            result.put("app_key", app_key);

            result.put("release_flag", StoragePaths.isRelease());
            result.put("language", Locale.getDefault().getLanguage());
            result.put("locale", Locale.getDefault().toString());

            SharedPreferences prefs = getActivity().getSharedPreferences("pushPref", Context.MODE_PRIVATE);
            // Empty string when no registration id has been stored.
            result.put("push_key", prefs.getString("registration_id", ""));

            result.put("carrier_code", "00000");

            result.put("push_provider_type", "FCM");
            result.put("web_log_level", BMCManager.INSTANCE.getManager().getWebLogLevelLog() + BMCManager.INSTANCE.getManager().getWebLogLevelDebug() + BMCManager.INSTANCE.getManager().getWebLogLevelWarn() + BMCManager.INSTANCE.getManager().getWebLogLevelError());
            result.put("plugin_version", "1.0");

            // asis 연동에 필요한 정보(access token, member id) 취합
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("BurgerkingStorage", Context.MODE_PRIVATE);
            // Both values default to empty strings when the preferences hold nothing.
            String apiAccessToken = sharedPreferences.getString("apiAccessToken", "");
            String memberid = sharedPreferences.getString("memberId", "");

            result.put("asis_access_token", apiAccessToken);
            result.put("asis_memberid", memberid);

            // callback may be null or left from an earlier call when this call's param lacked it.
            this.listener.resultCallback("callback", callback, result);
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // Any failure while building or sending the error, such as param not being a
                // JsonObject2, is only printed, so the caller gets no callback.
                result = BMCUtil.buildErrorData((JsonObject2) param, e.getMessage());
                this.listener.resultCallback("error", "", result);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void executeWithParam(JSONObject json) {
        // A missing param or callback leaves the fields unchanged, and collection still runs.
        if (json.has("param")) {
            try {
                param = json.getJSONObject("param");
                callback = param.getString("callback");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 디바이스 정보 & app정보들 취합
        this.afterPermissionCheck();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CODE_PERMISSION_REQUIRED) {
            // Only the first grant result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // 권한 확인
                // 디바이스 정보 & app정보들 취합
                this.afterPermissionCheck();
            } else {
                // 권한 요청이 거부 되었을 경우
                this.bmcRequiredPermission.showDeniedDialog();
            }
        }
    }
}
