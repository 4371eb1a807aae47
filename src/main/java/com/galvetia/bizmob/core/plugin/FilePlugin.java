/*
 * Runs file operations chosen by the request id (move, copy, remove many, exists, directory info).
 * Every path is first turned into an absolute path from its type with FileUtil.getAbsolutePath.
 * Each branch fills one result object, which is sent to the request's callback at the end. A
 * missing JSON key aborts the request, so no callback is sent.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvetia.bizmob.core.util.file.FileUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilePlugin extends BMCPlugin {

	@Override
	protected void executeWithParam(JSONObject data) {
		try {
			// id, param and param.callback are required. If any is absent, the JSONException is
			// caught at the bottom and nothing is sent.
			String id = data.getString("id");

			JSONObject param = data.getJSONObject("param");
			JSONObject resutObject = new JSONObject();
			JSONObject file;

			String callback = param.getString("callback");

			if (id.equals("MOVE_FILE")) {
				String source_path = param.getString("source_path");
				String source_path_type = param.getString("source_path_type");
				String target_path = param.getString("target_path");
				String target_path_type = param.getString("target_path_type");

				source_path = FileUtil.getAbsolutePath(source_path_type, source_path);
				target_path = FileUtil.getAbsolutePath(target_path_type, target_path);

				boolean result = FileUtil.fileMove(source_path, target_path);

				resutObject.put("result", result);
				// file_path is reported as the resolved target even when the move failed.
				resutObject.put("file_path", target_path);

			} else if (id.equals("COPY_FILE")) {
				String source_path = param.getString("source_path");
				String source_path_type = param.getString("source_path_type");
				String target_path = param.getString("target_path");
				String target_path_type = param.getString("target_path_type");

				source_path = FileUtil.getAbsolutePath(source_path_type, source_path);
				target_path = FileUtil.getAbsolutePath(target_path_type, target_path);
				
				boolean result = FileUtil.fileCopy(source_path, target_path);

				resutObject.put("result", result);
				resutObject.put("file_path", target_path);

			} else if (id.equals("REMOVE_FILES")) {
				JSONArray fileArray = param.getJSONArray("list");
				JSONArray fileArrayResult = new JSONArray();

				int i = 0;
				// Each list entry gets its own result. A failure in the media-store step does not
				// stop that entry's file delete or the entries after it.
				while (i < fileArray.length()) {
					JSONObject fileObject = (JSONObject) fileArray.get(i);
					String source_path = fileObject.getString("source_path");
					String source_path_type = fileObject.getString("source_path_type");

					String absolutePath = FileUtil.getAbsolutePath(source_path_type, source_path);

					try{
						// 우선 ContentProvider 에서 파일을 지우고
						// File 객체로 File Delete를 시도한다.

						// 외부경로 지우기시
						if(source_path_type.equals("external")
								|| source_path_type.equals("temporary")
									|| source_path_type.equals("download")
										|| source_path_type.equals("camera")
											|| source_path_type.equals("absolute")) {

							// 파일의 외부경로가 PackageName 을 가지지 않는 경우에만 ContentProvider를 통해서 delete 시도한다.
							// -> 해당 외부경로 전용 폴더 (external, temporary, download, etc) 안의 파일에 대해서만 remove
							if(!absolutePath.contains(getActivity().getPackageName())) {

								// lastIndexOf returns -1 when there is no dot, making ext the
								// whole path, so the dot check below is needed. For example,
								// "a.PNG" gives ext "PNG", which matches ignoring case.
								int dot = absolutePath.lastIndexOf(".");
								String ext = absolutePath.substring(dot + 1);

								if (dot != -1 && (ext.equalsIgnoreCase("gif")||ext.equalsIgnoreCase("jpeg")||ext.equalsIgnoreCase("jpg")||ext.equalsIgnoreCase("jpe")||ext.equalsIgnoreCase("png"))) {

									// 사진 전용 폴더 Content Provider 를 통하여 삭제 시도
									Uri uriMediaPack = Uri.parse(absolutePath);
									String path = uriMediaPack.getPath();
									ContentResolver cr = getActivity().getContentResolver();
									// Looks up the image row whose _data column equals the path,
									// then takes the first column of the first row as the id to
									// delete. If no row matches, getInt throws, the catch below
									// logs it, and the plain file delete still runs.
									Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null);
									try {
										cursor.moveToNext();
										int colIdx = cursor.getInt(0);

										Uri uri3 = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colIdx);
										cr.delete(uri3, null, null);
									} finally {
										if (cursor != null) {
											cursor.close();
										}
									}

								}
							}
						}

					} catch(Exception e) {
						// ContentProvider 삭제 중 발생한 예외는 출력 후 무시
						e.printStackTrace();
					}

					 // 최종적으로 File 객체로 File의 Delete 를 시도 한다.
					File file1 = new File(absolutePath);
					boolean result = FileUtil.delete(file1);

					file = new JSONObject();
					file.put("result", result);
					file.put("file_path", absolutePath);

					fileArrayResult.put(file);

					i++;
				}

				// The overall result is always true; each file's own outcome is in its list entry.
				resutObject.put("result", true);

				resutObject.put("list", fileArrayResult);

			} else if (id.equals("EXISTS_FILE")) {
				String source_path = param.getString("source_path");
				String source_path_type = param.getString("source_path_type");

				source_path = FileUtil.getAbsolutePath(source_path_type, source_path);

				boolean result = FileUtil.fileExist(source_path);

				resutObject.put("result", result);
				// An empty file_path is returned when the file does not exist.
				resutObject.put("file_path", !result ? "" : source_path);

			} else if (id.equals("GET_DIRECTORY_INFO")) {
				String source_directory = param.getString("source_directory");
				String source_directory_type = param.getString("source_directory_type");

				source_directory = FileUtil.getAbsolutePath(source_directory_type, source_directory);

				// The whole reply object is replaced with the one FileUtil builds for the
				// directory.
				resutObject = FileUtil.getDirectoryInfo(source_directory);
			}

			// An unrecognised id reaches here with an empty object, so the caller still gets a
			// reply.
			listener.resultCallback("callback", callback, resutObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
