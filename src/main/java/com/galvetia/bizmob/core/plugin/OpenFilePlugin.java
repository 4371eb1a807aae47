/*
 * Opens a file on the device for the web layer and reports back through a named JavaScript
 * callback. executeWithParam resolves the path through FileUtil.getAbsolutePath and reports
 * failure at once if no file is there. Image files go to ImageViewerActivity under request 23257.
 * Other files go to an ACTION_VIEW intent under request 23258. onActivityResult turns either
 * request's return into the callback result. The callback field is shared between the two methods,
 * so the callback that is answered is the one from the latest executeWithParam call.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import resource.ResourceUtil;
import com.galvetia.bizmob.core.view.image.ImageViewerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenFilePlugin
 * 
 * device 에 file 을 open 할 때 사용
 */

public class OpenFilePlugin extends BMCPlugin {

	private final String TAG = "OpenFilePlugin";

	/**
	 * Kept as a field so onActivityResult can answer the same callback; a call whose param lacks
	 * "callback" reuses the previous value.
	 */
	String callback = "";

	public OpenFilePlugin() {
	}

	@Override
    public void executeWithParam(final JSONObject data) {

		try {

			JSONObject param = data.getJSONObject("param");

			if (param.has("callback")) {
				callback = param.getString("callback");
			}

			String target_path = "";
			if (param.has("target_path")) {
				target_path = param.getString("target_path");
			}
			String type = "";
			if (param.has("target_path_type")) {
				type = param.getString("target_path_type");
			}
			// Path를 만들고
			target_path = FileUtil.getAbsolutePath(type, target_path);
			// File 생성
			File file = new File(target_path);
			// File 이 있으면
			if(file.exists()) {
				// 이미지이면 이미지 뷰어로, 아니면 다른 앱으로 연다
				if (FileUtil.isImage(target_path)) {

					Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
					// 이미지 파일 경로
					intent.putExtra("imgName", target_path);
					intent.putExtra("callback", callback);
					intent.putExtra("useCloseButton", true);

					startActivityForResultFromPlugin(intent, 23257);

				} else {
					// File 경로를 재 해석
					Uri uri;
					if (target_path.startsWith(android.os.Environment.getExternalStorageDirectory().getAbsolutePath())) {
						uri = Uri.fromFile(file);
					} else {
						uri = Uri.fromFile(file);
						String path = uri.toString().substring(BMCLocalFileProvider.URI_PREFIX.length()+7);
						uri = Uri
								.parse("content://" + BMCLocalFileProvider.URI_LOCALFILE + "/" + path);
					}

					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("modal", false);

					String mime_type = FileUtil.getMimetypeString(target_path);
					// The hwp extension is matched case-insensitively and overrides whatever mime
					// type FileUtil returned.
					if (FileUtil.getExt(target_path).toLowerCase().equals("hwp")) {
						mime_type = "application/hwp";
					}

					// Android 7.0 버전부터 상호작용하는 방식이 바뀌었습니다.
					// Android - FileUriExposedException이 발생하는 방법
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// android 7.0 version 에서
						// sdcard 밖에 있는 컨텐츠를 가져오기 위해서 Uri 작업을 해주는데 권한 문제로
						// 실행이 되지않습니다.
						// 이를 위해서 아래와 로 권한을 설정해주어야 합니다.
						uri = FileProvider.getUriForFile(getActivity(),
								getActivity().getPackageName() + ".fileprovider", file);
						// From N on, the URI from the branch above is replaced by the FileProvider
						// URI. These flags let the receiving app read and write through that
						// content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
					intent.setDataAndType(uri, mime_type);

					Logger.i(TAG, uri.toString());
					Logger.i("OA2", "mime_type:" + mime_type);

					try {
						startActivityForResultFromPlugin(intent, 23258);

					} catch (ActivityNotFoundException exptn) {
						// No app handles this mime type. The toast text is the mime type followed
						// by the localized install prompt, posted through handler. No callback is
						// sent on this path.
						final String ment = mime_type + getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_please_install"));
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), ment, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else {
				Logger.i(TAG, "File Not found : " + target_path);
				JSONObject result = new JSONObject();
				result.put("result", false);
				result.put("error_message", "The file does not exist. path = " + target_path);
				// A missing file answers at once with result false and the resolved path, without
				// starting any activity.
				listener.resultCallback("callback", callback, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				JSONObject result = new JSONObject();
				result.put("result", false);
				result.put("error_message", String.valueOf(e.getMessage()));
				// String.valueOf turns an exception with no message into the text "null" instead
				// of failing the JSON put.
				listener.resultCallback("callback", callback, result);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	// Plugin 에서 직접 로드 할 Activity의 결과값을 받을 때 오버라이딩
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JSONObject result = new JSONObject();
		// The image viewer returns its result as a JSON string in the "message" extra. If it
		// doesn't parse, the empty object is sent instead.
		if(requestCode == 23257) {
			try {
				String message = data.getStringExtra("message");
				result = new JSONObject(message);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			listener.resultCallback("callback", callback, result);
		}else if(requestCode == 23258) {
			// 에러 체크는 딱히 없다.
			try {
				// The external viewer gives no usable status, so success is reported whatever
				// resultCode is.
				result.put("result", true);
				result.put("error_message", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.resultCallback("callback", callback, result);
		}
	}
}
