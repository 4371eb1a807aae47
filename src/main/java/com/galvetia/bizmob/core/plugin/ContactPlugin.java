/*
 * Searches the device address book and returns matching contacts as JSON through the listener, but
 * only once the contacts read permission is granted. executeWithParam keeps the request and its
 * callback id in fields, then builds the permission helper. If the permission is already held, the
 * search runs at once; otherwise onRequestPermissionsResult resumes it later from the stored
 * request. Parse or search failures send an empty reply marked result false, and so does closing
 * the denial dialog.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.galvetia.bizmob.core.util.BMCPermission;
import com.galvetia.bizmob.core.util.contact.AddressBookListItem;
import com.galvetia.bizmob.core.util.contact.SearchHelperForDeviceContact;
import resource.ResourceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ContactPlugin extends BMCPlugin {
	final String PARAM = "param";
	final String RESULT = "result";
	final String CONTACT_NAME = "contact_name";
	final String PHONE_NUMBER = "phone_number";
	final String TEL_NUMBER = "tel_number";
	final String GROUP_ID = "group_id";
	final String GROUP_NAME = "group_name";
	final String CONTACT_UID = "contact_uid";

	/**
	 * Read by sendEmptyContactResult; it stays empty when the request had no param.callback.
	 */
	private String callback = "";
	private BMCPermission requiredPermissions;
	/**
	 * onRequestPermissionsResult matches on this code, read back through the helper's
	 * getRequestCode.
	 */
	private final int REQ_CODE_PERMISSION_CONTACT = 125;
	/**
	 * Kept so the search can resume from onRequestPermissionsResult after the permission prompt.
	 */
	private JSONObject data;

	private void getContact(JSONObject data) throws Exception {
		JSONObject object = new JSONObject();

		// Each getString throws JSONException if its key is absent; afterPermissionCheck catches
		// that and sends the empty result.
		String search_type = data.getJSONObject(PARAM).getString("search_type");
		String search_text = data.getJSONObject(PARAM).getString("search_text");
		// A local that shadows the field, so the success reply goes to this value even though the
		// failure path uses the field.
		String callback = data.getJSONObject(PARAM).getString("callback");

		ArrayList<AddressBookListItem> findAddrList = SearchHelperForDeviceContact.getSearchListResult(getActivity(), search_type, search_text);

		int totalCount = findAddrList.size();

		JSONArray contactArray = new JSONArray();

		// 검색 결과가 있을 때만 Contact 조회 한다.
		if (totalCount > 0) {
			for (int i = 0; i < totalCount; ++i) {
				AddressBookListItem item = findAddrList.get(i);
				JSONObject contactObject = new JSONObject();
				// The keys are written exactly as the receiving side reads them, spelling
				// included; "concurrent" and "title" are always empty strings.
				contactObject.put("fax_number", item.getFaxNumber());
				contactObject.put("deparment", item.getDepart());
				contactObject.put("concurrent", "");
				contactObject.put("company_telphone", item.getCompanyPhone());
				contactObject.put("title", "");
				contactObject.put("full_name", item.getDisplayName());
				contactObject.put("email", item.getEmailAddress());
				contactObject.put("mobile_number", item.getMobilePhone());
				contactObject.put("company_name", item.getCompany());
				contactObject.put("contact_uid", item.getUID());
				contactObject.put("contact_box_id", item.getBoxPath());
				contactArray.put(contactObject);
			}
		}

		// Both counts equal the number of matches, and result stays true even when no contact
		// matched.
		object.put("total_count", totalCount);
		object.put("contact_count", totalCount);
		object.put("result", true);
		object.put("list", contactArray);

		listener.resultCallback("callback", callback, object);
	}

	public void afterPermissionCheck(JSONObject data) {
		try {
			// 권한이 필요한 작업을 Permission과 분리
			if(data.getString("id").equals("GET_CONTACT")) {
				getContact(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			sendEmptyContactResult();
		} catch (Exception e) {
			e.printStackTrace();
			sendEmptyContactResult();
		}
	}

	private void sendEmptyContactResult() {
		JSONObject object = new JSONObject();
		try {
			object.put("total_count", 0);
			object.put("contact_count", 0);
			object.put("result", false);
			object.put("list", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Uses the callback field captured in executeWithParam, because a failure may occur before
		// getContact reads its own copy.
		listener.resultCallback("callback", callback, object);
	}

	@Override
	public void executeWithParam(JSONObject data) {
		this.data = data;

		try {
			// 파라미터 처리
			if (data.has(PARAM)) {
				JSONObject param = data.getJSONObject(PARAM);
				if (param.has("callback")) {
					callback = param.getString("callback");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 권한 처리
		requiredPermissions = new BMCPermission.Builder(getActivity(), REQ_CODE_PERMISSION_CONTACT, Manifest.permission.READ_CONTACTS)
				.setFragment(getFragment())
				.setPlugin(this)
				.setDeniedMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_contact_permission_guide")))
				.setPositiveButton(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_close")), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Closing the denial dialog still sends the caller a reply, an empty list
						// with result false.
						sendEmptyContactResult();
					}
				})
				.build();

		// When this returns false, the search runs only from onRequestPermissionsResult.
		if(requiredPermissions.checkPermissions()) {
			afterPermissionCheck(data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == requiredPermissions.getRequestCode()) {
			// Only the first grant result is checked, which matches the single permission this
			// plugin requests.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				afterPermissionCheck(data);
			} else {
				 requiredPermissions.showDeniedDialog();
			}
		}
	}
}
