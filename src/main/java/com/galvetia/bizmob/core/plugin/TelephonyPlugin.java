/*
 * Starts a phone call or opens an SMS compose screen for the number in the request, and reports
 * failures to the caller's callback. executeWithParam stores the message, number and callback in
 * fields. For TEL it builds a CALL_PHONE permission check, and that check's denial dialog replies
 * with "permission denied". A granted check, either at once or later in
 * onRequestPermissionsResult, runs afterPermissionCheck to place the call. SMS skips the
 * permission check. Both paths first query the package manager for an app that handles the intent,
 * and reply with result false when none is found.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.galvetia.bizmob.core.util.BMCPermission;
import resource.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyPlugin extends BMCPlugin {
	/**
	 * These values are kept in fields because afterPermissionCheck may run later from
	 * onRequestPermissionsResult. They are never reset, so a request that omits a key reuses the
	 * previous request's value.
	 */
	String number = "";
	String message = "";
	String callback = "";

	private static final int REQ_CODE_PERMISSION_CALL_PHONE = 155;
	/**
	 * Built for each TEL request; onRequestPermissionsResult compares against its request code.
	 */
	private BMCPermission requiredPermissions;

	/**
	 * Returns true when at least one activity resolves an ACTION_CALL tel: intent. packageName
	 * ends up as the last match's package, so an empty result list leaves it "" and gives false.
	 */
	private boolean aviliableCall(){
		PackageManager manager = getActivity().getPackageManager();

		Uri uri = Uri.parse("tel:");
		Intent intent = new Intent(Intent.ACTION_CALL, uri);

		List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);

		String packageName = "";
		ArrayList<ActivityInfo> activitiyMenuArr = new ArrayList<ActivityInfo>();

		for (int i = 0, count = infoList.size(); i < count; i++) {
			packageName = infoList.get(i).activityInfo.applicationInfo.packageName;
			activitiyMenuArr.add(infoList.get(i).activityInfo);
		}

		if(packageName == null || packageName.equals("")){
			return false;
		}
		return true;
	}

	/**
	 * Same check as aviliableCall, applied to ACTION_SENDTO with an sms: URI.
	 */
	private boolean aviliableSMS(){
		PackageManager manager = getActivity().getPackageManager();

		Uri uri = Uri.parse("sms:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

		List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);

		String packageName = "";
		ArrayList<ActivityInfo> activitiyMenuArr = new ArrayList<ActivityInfo>();

		for (int i = 0, count = infoList.size(); i < count; i++) {
			packageName = infoList.get(i).activityInfo.applicationInfo.packageName;
			activitiyMenuArr.add(infoList.get(i).activityInfo);
		}

		if(packageName == null || packageName.equals("")){
			return false;
		}
		return true;
	}

	public void afterPermissionCheck() {
		boolean aviliableCall = aviliableCall();

		JSONObject data = null;

		if (aviliableCall) {
			Intent intent = new Intent(Intent.ACTION_CALL);

			// Dashes are stripped, so "555-0100" dials 5550100. The call starts for result under
			// code 9000, and no reply is sent on this path.
			intent.setData(Uri.parse("tel:" + number.replaceAll("-", "")));
			startActivityForResultFromPlugin(intent, 9000);

		} else {
			try {
				data = new JSONObject();
				data.put("result", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.resultCallback("callback", callback, data);
		}
	}

	@Override
	protected void executeWithParam(JSONObject json) {
		JSONObject data = null;
		try {
			String id = json.getString("id");

			if(json.has("param")){
				JSONObject param = json.getJSONObject("param");

				if(param.has("message")){
					message = param.getString("message");
				}
				if(param.has("number")){
					number = param.getString("number");
				}
				if(param.has("callback")){
					callback = param.getString("callback");
				}
			}



			if(id.equals("TEL")){
				// The denial message and button text come from string resources, and pressing the
				// button answers with result false.
				requiredPermissions = new BMCPermission.Builder(getActivity(), REQ_CODE_PERMISSION_CALL_PHONE, Manifest.permission.CALL_PHONE)
						.setFragment(getFragment())
						.setPlugin(this)
						.setDeniedMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_phone_permission_guide")))
						.setPositiveButton(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_close")), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								JSONObject data = null;
								try {
									data = new JSONObject();
									data.put("result", false);
									data.put("error_message", "permission denied");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								listener.resultCallback("callback", callback, data);
							}
						})
						.build();

				// When this returns true the call goes ahead now; otherwise afterPermissionCheck
				// runs only from onRequestPermissionsResult on a grant.
				if(requiredPermissions.checkPermissions()){
					afterPermissionCheck();
				}
			} else if(id.equals("SMS")){
				boolean aviliableSMS = aviliableSMS();

				if(aviliableSMS){
					// Uses the smsto: scheme with the dash-stripped number, and prefills the
					// trimmed message as the sms_body extra; it starts for result under code 9001.
					Uri uri = Uri.parse("smsto:" + number.replaceAll("-", ""));
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra("sms_body", message.trim());

					startActivityForResultFromPlugin(intent, 9001);

				}else{
					data = new JSONObject();
					data.put("result", false);
					listener.resultCallback("callback", callback, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// requiredPermissions is set only by a TEL request, so this matches the code 155 it was
		// built with.
		if(requestCode == requiredPermissions.getRequestCode()){
			// An interrupted permission request delivers an empty result array
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				afterPermissionCheck();
			}else{
				// On denial the dialog appears, and its button sends the "permission denied"
				// reply.
				requiredPermissions.showDeniedDialog();
			}
		}
	}
}
