/*
 * Uploads local files as one multipart POST to the configured upload URL and passes the server's
 * JSON reply to a script callback. executeWithParam sends FILE_UPLOAD to newHttpClientUpload,
 * which shows a progress dialog, adds one part per list entry, posts the entity and, on status
 * 200, hides the dialog and answers the callback. Any exception, including a missing file or a
 * non-200 status, returns to executeWithParam, which replies with result false and hides the
 * dialog.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.ProgressDialog;

import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.http.HttpClientUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import resource.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 업로드 플러그인
 */
public class UploadPlugin extends BMCPlugin {

	JSONObject param;

	/**
	 * Last percentage pushed to the dialog; it is reset to 0 when a transfer reports zero bytes.
	 */
	private int progress;

	/**
	 * Dialog changes are posted to handler so they run on its thread; SHOW_PROGRESS shows the
	 * dialog with the pleaseWait text, DISMISS_PROGRESS resets it to 0 and hides it, and any other
	 * type does nothing.
	 */
	private void progress(final String type) throws JSONException {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (type.equals("SHOW_PROGRESS")) {
					if (getProgressBar() != null) {
						// 기존 타이틀을 지움.
						getProgressBar().setTitle("");
						((ProgressDialog)getProgressBar()).setMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "pleaseWait")));
						getProgressBar().show();
					}
				} else if (type.equals("DISMISS_PROGRESS")) {
					if (getProgressBar() != null) {
						((ProgressDialog)getProgressBar()).setProgress(0);
						getProgressBar().dismiss();
					}
				}
			}
		});
	}

	@Override
	public void executeWithParam(JSONObject object) {
		try {
			String id = object.getString("id");

			if (id.equals("FILE_UPLOAD")) {
				newHttpClientUpload(object);
			}
		} catch (Exception e) {
			// Failure path: the callback name is read again from param so a failed upload still
			// answers the script, with the exception under exception_msg.
			e.printStackTrace();
			try {
				param = object.getJSONObject("param");
				String callback = "";

				if (param.has("callback")) {
					callback = param.getString("callback");
				}

				JSONObject obj = new JSONObject();

				obj.put("result", false);
				obj.put("exception_msg", e);

				listener.resultCallback("callback", callback, obj);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Kept in its own try so a JSON error while building the reply still hides the dialog.
			try {
				progress("DISMISS_PROGRESS");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void newHttpClientUpload(JSONObject object) throws Exception {
		// 파일업로드 파라미터
		JSONObject param = object.getJSONObject("param");
		// URL 정보
		String uploadURL = Def.getUploadRootURL() + Def.ROOT_UPLOAD_DIR;
		Logger.i("UploadPlugin", "uploadURL: " + uploadURL);
		// list 정보
		JSONArray filelist = param.getJSONArray("list");

		// Shown before any part is added, so a missing file below leaves it up until
		// executeWithParam dismisses it.
		progress("SHOW_PROGRESS");

		MultipartEntity reqEntity = new ProgressMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), new ProgressMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(final long num, final float transferred) {
				try {
					if (num == 0L) {
						progress = (int)num;
					}

					// For example, num 512 and transferred 2048 give 25; the dialog is updated
					// only when this exceeds the last posted value.
					int percent = (int)(num / transferred * 100);

					if (progress < percent) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getProgressBar() != null) {
									((ProgressDialog)getProgressBar()).setProgress(percent);
								}
							}
						});
						progress = percent;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Each entry becomes a file part named by its file_name, with source_path resolved through
		// source_path_type; the first missing file aborts the upload before any request is sent.
		for (int i = 0; i < filelist.length(); i++) {
			JSONObject paramData = filelist.getJSONObject(i);
			String paramName = String.valueOf(i + 1);
			String paramValue = paramData.getString("file_name");
			// 로컬 파일의 이름
			String targetFile = paramData.getString("source_path");
			// 로컬 파일 디렉토리가 SD카드인지 Data 폴더인지 구분자값
			String locationFlag = paramData.getString("source_path_type");
			// absolute 패스로 변경
			String fileLocation = FileUtil.getAbsolutePath(locationFlag, targetFile);

			File astFile = new File(fileLocation);

			if (astFile.exists()) {
				reqEntity.addPart(new String(paramValue.getBytes("UTF-8"), "UTF-8"), new FileBody(astFile));
			} else {
				throw new FileNotFoundException();
			}
		}

		// Response
		HttpResponse res = null;
		// Post
		HttpPost httppost = new HttpPost(uploadURL);
		httppost.setEntity(reqEntity);

		res = HttpClientUtil.getHttpClient().execute(httppost);

		BasicHttpResponse httpChunk = (BasicHttpResponse)res;
		int responseCode = httpChunk.getStatusLine().getStatusCode();

		Logger.i("UploadPlugin", "status code = " + responseCode);
		// 200일때가 정상
		if (responseCode == 200) {
			String responseData = EntityUtils.toString(res.getEntity(), "UTF-8");
			// The body is read before the dialog is hidden; a reply that is not a JSON object
			// throws and takes the failure path in executeWithParam.
			progress("DISMISS_PROGRESS");

			String callback = param.getString("callback");

			JSONObject jsonData = new JSONObject(responseData);

			JSONObject data = BMCUtil.resultMessageParser(true, jsonData, "");

			listener.resultCallback("callback", callback, data);
		} else {
			throw new Exception("Http Error " + responseCode);
		}
	}
}
