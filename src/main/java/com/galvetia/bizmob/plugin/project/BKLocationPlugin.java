/*
 * Exposes device location to the bizMob web layer, with one request "type" per call: start,
 * location, stop, check and setting. handle reads the parameters, builds the permission requester
 * and, once permission is held, hands start/location/stop to afterPermissionCheck; check and
 * setting only report whether GPS is enabled. Most state is static and shared by every instance:
 * the location manager, the single listener, the last fix and its address, the callback name, the
 * progress flag, the waiting flag and the pending timeout. A "location" request answers at once
 * from the cached fix, or waits until the listener's first update or the timeout fires. Every
 * reply goes through resultCallback on the UI thread.
 */
package com.galvetia.bizmob.plugin.project;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.PermissionRequester;
import log.AppLog;
import resource.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonObject2;

public class BKLocationPlugin extends BMCPlugin {

	private final String TAG = this.toString();
	/**
	 * Last fix reported by the listener, kept across instances and cleared to 0 by "stop".
	 */
	private static double myLat;
	private static double myLng;
	/**
	 * Provider of the last fix; an empty string means no fix has arrived since "start" or the last
	 * "stop".
	 */
	private static String provider = "";
	/**
	 * Created lazily by getMyLocationManager and set back to null by "stop", so the next call
	 * recreates it.
	 */
	private static LocationManager myLocationManager = null;
	/**
	 * Single listener registered with every enabled provider; null means "start" has not run since
	 * the last "stop".
	 */
	private static LocationListener myLocationListener = null;
	// The instance that handled the latest request. The shared listener answers through it.
	private static WeakReference<BKLocationPlugin> current = new WeakReference<BKLocationPlugin>(null);

	/**
	 * Reverse-geocoded text for the last fix, refreshed on every update.
	 */
	private static String address = "";
	/**
	 * Minimum interval between updates in milliseconds, 600000 (10 minutes) unless "start" passes
	 * min_time in seconds.
	 */
	private int minTime = 1000 * 60 * 10;

	/**
	 * Static, so every reply, including a late one from the listener or the timeout, goes to the
	 * callback name given by the most recent request.
	 */
	private static String callback = "";

	/**
	 * Set only by a "location" request that passes "progress"; otherwise it keeps the value from
	 * an earlier request.
	 */
	private static boolean showProgress = false;
	private String title = "";
	private String message = "";

	/**
	 * Wait for a first fix in milliseconds; a "wait_time" of 10 makes it 10000, and without one
	 * the previous value on this instance stays.
	 */
	private int timeout = 30000;
	/**
	 * Timeout task for the pending "location" request; it is replaced on each new wait.
	 */
	private static Runnable run;
	// The handler that posted run; only it can remove run (each instance has its own handler).
	private static Handler runHandler;



	/**
	 * Request codes that tell apart the permission dialog, the location settings screen and the
	 * app details screen when results come back.
	 */
	private final int REQ_CODE_PERMISSION_LOCATION = 124;
	private final int REQ_CODE_GPS_SETTING = 224;
	private final int REQ_CODE_PERMISSION_CHECK = 225;

	// 위치 권한
	private PermissionRequester locationPermission;

	/**
	 * True while a "location" request waits for a fix; whichever of the listener and the timeout
	 * runs first clears it and replies.
	 */
	private static boolean waitGps = false;
	/**
	 * Defaults to "location" and is kept on the instance, so a request without "type" reuses the
	 * previous one.
	 */
	private String type = "location";

	/**
	 * Kept so afterPermissionCheck can be re-run with the same request after a permission dialog
	 * or settings screen returns.
	 */
	private JSONObject data;
	private boolean gps_enabled;
	private boolean networkEnabled;

	/**
	 * Parses the request, refreshes current so the shared listener replies through this instance,
	 * and routes by type; start, location and stop must pass the permission check first.
	 */
	@Override
	protected void handle(JsonObject2 data) {
		
		this.data = data;
		current = new WeakReference<BKLocationPlugin>(this);
		
		JSONObject param = null;

		try {
			if (data.has("param")) {
				param = data.getJSONObject("param");

				// 타입
				if (param.has("type")) {
					type = param.getString("type");
				}
				// 콜백
				if (param.has("callback")) {
					callback = param.getString("callback");
				}

				// Progress options are read only for "location", since only that type can wait for
				// a fix.
				if (type.equalsIgnoreCase("location")) {
					// progress 보여줄지 말지
					if (param.has("progress")) {
						showProgress = param.getBoolean("progress");
					}
					// title
					if (param.has("progress_title")) {
						this.title = param.getString("progress_title");
					}
					// message
					if (param.has("progress_message")) {
						this.message = param.getString("progress_message");
					}
					
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Asks for fine and coarse location together; the denied dialog offers the app settings
		// screen or closing with an ERR0001 reply.
		PermissionRequester.PermissionRequestBuilder locationPermissionBuilder = new PermissionRequester.PermissionRequestBuilder(getActivity(), REQ_CODE_PERMISSION_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		locationPermissionBuilder.setFragment(getFragment());
		locationPermissionBuilder.setPlugin(this);
		locationPermissionBuilder.setDeniedMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_location_permission_guide")));
		locationPermission = locationPermissionBuilder
						.setNegativeButton(getActivity().getResources().getString(ResourceUtil.getStringR(getActivity(), "txt_setting")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{
							// Opens this app's details screen; the outcome is handled in
							// onActivityResult under REQ_CODE_PERMISSION_CHECK.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getActivity().getPackageName()));
							startActivityForResult(intent, REQ_CODE_PERMISSION_CHECK);
						}catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setPositiveButton(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_close")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the denied dialog answers with result false, ERR0001 and the
						// current GPS state.
						JSONObject responseObject = new JSONObject();
						try{
							responseObject.put("result", false);
							responseObject.put("gps_enabled", requestGPSLocation());
							responseObject.put("error_code", "ERR0001");
							responseObject.put("error_message", "Gps permission denied, cannot proceed.");
						}catch (JSONException e) {
							e.printStackTrace();
						}
						resultCallback(responseObject);
					}
				})
				.build();

		// 권한 검사가 필요한 작업
		if(type.equalsIgnoreCase("start") 
				|| type.equalsIgnoreCase("location") 
				|| type.equalsIgnoreCase("stop")){
			
			// When this returns true the work runs now; otherwise afterPermissionCheck is reached
			// later from onRequestPermissionsResult or onActivityResult.
			if(locationPermission.ensurePermissions()){
				afterPermissionCheck(data);
			}						
			return;
		}
		
		// check 는 권한 검사 필요 없이 바로 체크
		else if (type.equalsIgnoreCase("check")){
			
			// Reports only whether the GPS provider is enabled; no permission is needed and no
			// listener is touched.
			boolean gps_enabled = requestGPSLocation();
			try {
				JSONObject responseObject = new JSONObject();
				responseObject.put("result", true);
				responseObject.put("gps_enabled", gps_enabled);
				resultCallback(responseObject);			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if (type.equalsIgnoreCase("setting")){
			// 위치 정보 설정 화면
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQ_CODE_GPS_SETTING);
			
		}
	}
	
	
	/**
	 * Runs the permitted start, location or stop work and answers each. A missing "param" or any
	 * other exception ends in the catch block, which always answers ERR0002.
	 */
	public void afterPermissionCheck(JSONObject data){
		
		JSONObject param;
		JSONObject responseObject = new JSONObject();
		try {
			//원본 객체
			JSONObject orgObj = data;
			
			param = orgObj.getJSONObject("param");
			// #### 위치정보 가져오기를 시작 했을 때
			if (type.equalsIgnoreCase("start")) {

				// Provider states are read first so the UI-thread task below registers only
				// enabled providers.
				this.gps_enabled = requestGPSLocation();
				networkEnabled = requestNetworkLocation();
					
				
				// Built once with the application context and reused by later "start" calls until
				// "stop" clears it.
				if (myLocationListener == null) { 
					myLocationListener = createLocationListener(getActivity().getApplicationContext());
				}		

				// 위치 파라미터
				if (param.has("min_time")) {
					// min_time is in seconds: 5 becomes 5000 ms.
					this.minTime = (param.getInt("min_time") * 1000);
				}				
				
				
				// Registration runs on the UI thread because requestLocationUpdates delivers to
				// the calling thread's Looper; a minimum distance of 0 means only minTime
				// throttles updates.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (gps_enabled) {
							getMyLocationManager(getActivity().getApplicationContext()).requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, myLocationListener);
						}
						if (networkEnabled) {
							getMyLocationManager(getActivity().getApplicationContext()).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, myLocationListener);
						}
					}
				});

				if (data.has("param")) {

					// Permission is checked before provider state, so a missing permission reports
					// ERR0001 even when both providers are off.
					if (!checkWriteExternalPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) { 
						responseObject.put("error_code", "ERR0001");
						responseObject.put("error_message", "Gps permission denied, cannot proceed");
					} else if (!gps_enabled && !networkEnabled) {
						responseObject.put("error_code", "ERR0002");
						responseObject.put("error_message", "Gps is off.");
					} else {
						responseObject.put("result", true);
						responseObject.put("error_message", "");
					}
					resultCallback(responseObject);
				}

			}
			// #### 위치정보 가져오기를 했을 때
			else if (type.equalsIgnoreCase("location")) {

				if (myLocationListener != null) {

					// A cached fix exists, so the reply is immediate and nothing waits.
					if (!provider.equalsIgnoreCase("")) {

						responseObject.put("result", true);
						responseObject.put("provider", provider);
						responseObject.put("latitude", myLat);
						responseObject.put("longitude", myLng);
						responseObject.put("address", address);
						resultCallback(responseObject);
					} else {

						// The flag is set before the timeout is scheduled, so whichever comes
						// first, the listener's update or the timeout, sends exactly one reply.
						waitGps = true;
						showProgress();
						
						// 타임아웃 설정
						if (param.has("wait_time")) {
							timeout = (param.getInt("wait_time") * 1000);
						}
						// Sends ERR0003 when no fix arrives within timeout. A timeout still
						// pending from an earlier request is cancelled first.
						if (run != null && runHandler != null) {
							runHandler.removeCallbacks(run);
						}
						// Fires only if no fix has arrived within timeout; it clears the flag and
						// answers ERR0003.
						run = new Runnable() {
							public void run() {

								waitGps = false;

								try {
									JSONObject responseObject = new JSONObject();
									responseObject.put("result", false);
									responseObject.put("error_code", "ERR0003");
									responseObject.put("err_message", "get info failed");									
									resultCallback(responseObject);
								} catch (Exception e) {
									e.printStackTrace();
								}
								

							}
						};
						// The posting handler is stored because only it can cancel run later.
						runHandler = getHandler();
						runHandler.postDelayed(run, timeout);
					}
				} else {
					responseObject.put("result", false);
					responseObject.put("error_code", "ERR0004");
					responseObject.put("err_message", "start please");			
					resultCallback(responseObject);
				}
			}
			// #### 위치정보 가져오기를 중단 했을 때
			else if (type.equalsIgnoreCase("stop")) {

				// Clearing the cached fix makes the next "location" wait for a fresh one.
				provider = "";
				myLat = 0;
				myLng = 0;
				address = "";

				if (myLocationManager != null && myLocationListener != null) {
					myLocationManager.removeUpdates(myLocationListener);
				}

				// With both nulled, a "location" request now answers ERR0004 and the next "start"
				// builds a new listener and manager.
				myLocationListener = null;
				myLocationManager = null;

				// 결과값 채우기
				responseObject.put("result", true);
				responseObject.put("error_message", "");
				resultCallback(responseObject);
			}

		} catch (Exception e) {
			// Any failure above, including a missing "param", is reported to the page as ERR0002.
			try {

				responseObject.put("result", false);
				responseObject.put("error_code", "ERR0002");
				responseObject.put("error_message", "Gps is off.");				
				resultCallback(responseObject);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
	}
	

	/**
	 * Checks the given permission for the caller or this app; it is used here for fine location.
	 */
	private boolean checkWriteExternalPermission(String manifestPermission) {
		String permission = manifestPermission;
		int res = getActivity().checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	
	
	/**
	 * 글로벌 로케이션매니저 가져오기
	 */
	private static LocationManager getMyLocationManager(Context ctx) {

		// The service is fetched once and cached; requestGPSLocation and requestNetworkLocation
		// also recreate it after "stop".
		if (myLocationManager == null) {
			myLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		return myLocationManager;

	}

	/**
	 * Builds the shared listener in a static context, so it holds no plugin instance. It answers
	 * through the instance that handled the latest request.
	 */
	private static LocationListener createLocationListener(final Context appContext) {
		return new LocationListener() {
			public void onLocationChanged(Location location) {

				// Read first, since the weak reference is null once the latest requesting instance
				// has been collected.
				BKLocationPlugin plugin = current.get();
				provider = location.getProvider();
				AppLog.debug(BKLocationPlugin.class.getSimpleName(), "Provider :: " + provider + ", Lat:" + location.getLatitude() + "  Lng:" + location.getLongitude());
				myLat = location.getLatitude();
				myLng = location.getLongitude();
				// Geocodes every update; on failure the address becomes "NO Location" while the
				// coordinates are still stored.
				address = getAddress(appContext, myLat, myLng);

				// Without a waiting request an update only refreshes the cache for the next
				// "location" call.
				if (waitGps && plugin != null) {
					waitGps = false;
					// Cancels the pending timeout so no ERR0003 follows this successful reply.
					if (runHandler != null) runHandler.removeCallbacks(run);
					try {
						JSONObject responseObject = new JSONObject();
						responseObject.put("result", true);
						responseObject.put("provider", provider);
						responseObject.put("latitude", myLat);
						responseObject.put("longitude", myLng);
						responseObject.put("address", address);
						plugin.resultCallback(responseObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
	}

	/**
	 * 위경도를 도로명 주소로
	 */
	public static String getAddress(Context context, double lat, double lng) {
		// Returned when geocoding fails or returns nothing; an empty result list throws at get(0)
		// and lands in the catch.
		String nowAddress = "NO Location";
		try {
			Geocoder geocoder = new Geocoder(context, Locale.KOREAN);
			List<Address> address = geocoder.getFromLocation(lat, lng, 1);
			// Takes the first address line of the single best match, in Korean.
			nowAddress = address.get(0).getAddressLine(0);
			// 역지오코딩을 이용해서 주소정보를 불러오는 부분
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nowAddress;
	}

	
	
	/**
	 * progress 보여주기
	 */
	private void showProgress() {

		// Shown only when the last "location" request asked for progress; an empty title or
		// message leaves the dialog's current text.
		if (showProgress == true) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {					

						// The secondary dialog is cast to ProgressDialog to set the message.
						if (getSecondaryDialog() != null) {

							if (title.length() > 0) {
								getSecondaryDialog().setTitle(title);
							}
							if (message.length() > 0) {
								((ProgressDialog) getSecondaryDialog()).setMessage(message);
							}
							getSecondaryDialog().show();
						}
					}
				});

			}
		}

	}

	/**
	 * 리스너 해제 후 progress 숨기기
	 */
	private void hideProgress() {
		// 리스너 삭제
		if (myLocationManager != null && myLocationListener != null) {
			// Unregisters the shared listener and clears both shared references, the same as
			// "stop" without clearing the cached fix.
			myLocationManager.removeUpdates(myLocationListener);
			myLocationManager = null;
			myLocationListener = null;
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 프로그레스 숨기기
					if (getSecondaryDialog() != null) {
						getSecondaryDialog().dismiss();
					}
				}
			});
		}
	}

	/**
	 * progress 숨기고 콜백 반환
	 */
	private void resultCallback(final JSONObject obj) {
		// 프로그레스 종료
		if (getActivity() != null) {
			// With no activity nothing is sent; otherwise the progress dialog is closed before the
			// result reaches the page.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 프로그레스 숨기기
					if (showProgress == true && getSecondaryDialog() != null) {
						if (getSecondaryDialog().isShowing()) {
							getSecondaryDialog().dismiss();
						}
					}
					// Uses the static callback name, so the most recent request's callback
					// receives the answer.
					getListener().onResult("callback", callback, new JsonObject2(obj.toString()));
				}
			});
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Back from the location settings screen: reports the GPS state as it is now.
		if(requestCode == REQ_CODE_GPS_SETTING){
			JSONObject responseObject = new JSONObject();
			try {
				responseObject.put("result", true);
				responseObject.put("gps_enabled", requestGPSLocation());				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			resultCallback(responseObject);
		}else if(requestCode == REQ_CODE_PERMISSION_CHECK){
			JSONObject responseObject = new JSONObject();

			// After returning from app settings, "start", "location" and "stop" re-enter
			// afterPermissionCheck. "check" and "setting" just report the GPS state.
			if(checkWriteExternalPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ){
				// Permission was granted in app settings, so the stored request is re-run.
				if(type.equalsIgnoreCase("start") || type.equalsIgnoreCase("location") || type.equalsIgnoreCase("stop")){
					if(locationPermission.ensurePermissions()){
						afterPermissionCheck(data);
					}
				}else if (type.equalsIgnoreCase("check") || type.equalsIgnoreCase("setting")){
					try {
						responseObject.put("result", true);
						responseObject.put("gps_enabled", requestGPSLocation());
						resultCallback(responseObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}else{
				// Still no permission after the settings screen: answers ERR0001 with the GPS
				// state.
				try {
					responseObject.put("result", false);
					responseObject.put("gps_enabled", requestGPSLocation());
					responseObject.put("error_code", "ERR0001");
					responseObject.put("error_message", "Gps permission denied, cannot proceed.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				resultCallback(responseObject);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			if (requestCode == REQ_CODE_PERMISSION_LOCATION && grantResults.length > 0){
				// 첫 번째 권한 승인 여부
				if (grantResults.length > 0 && grantResults[0] == 0) {
					afterPermissionCheck(data);
				} else {
					locationPermission.showDeniedDialog();
				}
			}
		}catch (Exception ex){
			// Any failure while handling the result shows the denied dialog instead of answering.
			locationPermission.showDeniedDialog();
		}

	}

	// gps enable check
	public boolean  requestGPSLocation(){
		// Fetching the manager here also recreates the shared one if "stop" cleared it.
		LocationManager manager = getMyLocationManager(getActivity().getApplicationContext());
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// network enable check
	public boolean  requestNetworkLocation(){
        // Same as requestGPSLocation for the network provider; "start" registers it only when this
        // returns true.
        LocationManager manager = getMyLocationManager(getActivity().getApplicationContext());
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
