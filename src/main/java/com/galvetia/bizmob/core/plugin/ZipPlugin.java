/*
 * Zips a file or unzips an archive on local storage at a script's request and reports the outcome
 * to its callback. executeWithParam resolves source and target through FileUtil, with each path
 * type defaulting to external, creates the target's parent directory with makeDir, then calls zip
 * or unZip. Every path, including failures and unknown ids, ends in the finally block that sends
 * result and file_path to the callback.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.file.ZIPUtil;
import com.galvetia.bizmob.core.util.log.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipPlugin extends BMCPlugin {

	String callback;

	JSONObject param;
	
	private final String TAG = "ZipPlugin";

	/**
	 * 경로 이름으로 경로에 대한 디렉토리를 만들어 준다.</br>
	 * 
	 * @param pathName 파일 경로
	 * @return 만들어진 디렉토리 경로
	 */
	private String makeDir(String pathName) {
		// Uses the part of pathName before its last slash; for example a/b/c.zip creates a/b and
		// returns it. With no slash past index 0, dirPath stays empty.
		String sdPath = "";
		String dirPath = "";
		int pos = pathName.lastIndexOf('/');
		if (pos > 0) {
			dirPath = pathName.substring(0, pos);
			sdPath = dirPath;
		}

		File sdDir = new File(sdPath);

		if (!sdDir.exists()) {
			sdDir.mkdirs();
		}

		return dirPath;
	}

	@Override
	public void executeWithParam(JSONObject object) {

		String filePath = "";
		JSONObject result = new JSONObject();

		try {
			JSONObject param = object.getJSONObject("param");
			callback = param.getString("callback");
			
			String sourcePath = param.has("source_path") ? param.getString("source_path") : "";
			String sourcePathType = param.has("source_path_type") ? param.getString("source_path_type") : "external";
			String sourceAbsolutePath = FileUtil.getAbsolutePath(sourcePathType, sourcePath);
			
			if (object.getString("id").equals("ZIP_FILE")) {
				
				if (param.has("target_path")) {
					filePath = param.getString("target_path");
				} else {
					filePath = "";
				}
				
				String targetAbsolutePath = FileUtil.getAbsolutePath(param.has("target_path_type") ? param.getString("target_path_type") : "external", filePath);
				filePath = targetAbsolutePath;

				// A failure while creating the parent is ignored here.
				try {
					makeDir(targetAbsolutePath);
				} catch (Exception e) {
				}

				if (zip(sourceAbsolutePath, targetAbsolutePath)) {
					result.put("result", true);
					result.put("file_path", targetAbsolutePath);
				} else {
					result.put("result", false);
					result.put("file_path", "");
				}

			} else if (object.getString("id").equals("UNZIP_FILE")) {

				if (param.has("target_directory")) {
					filePath = param.getString("target_directory");
				} else {
					filePath = "";
				}
				String targetAbsolutePath = FileUtil.getAbsolutePath(param.has("target_directory_type") ? param.getString("target_directory_type") : "external", filePath);
				filePath = targetAbsolutePath;

				try {
					makeDir(targetAbsolutePath);
				} catch (Exception e) {
				}

				// unZip either returns true or throws; a missing archive throws IOException, which
				// lands in the catch below with file_path already set to the resolved target.
				if (unZip(sourceAbsolutePath, targetAbsolutePath)) {
					result.put("result", true);
					result.put("file_path", targetAbsolutePath);
				} else {
					result.put("result", false);
					result.put("file_path", "");
				}
			}

		} catch (Exception e) {

			// Any exception, including a missing param or callback, reports result false with
			// whatever filePath had been resolved so far.
			try {
				result.put("result", false);
				result.put("file_path", filePath);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} finally {

			// Runs on every path; for an id other than ZIP_FILE or UNZIP_FILE the result object is
			// sent empty.
			listener.resultCallback("callback", callback, result);
		}
	}

	/**
	 * zip파일의 압축을 푼다.
	 * 
	 * @param zipFilePath
	 *            zip파일
	 * @param zipDirectory
	 *            압축을 풀 경로
	 */
	public boolean unZip(String zipFilePath, String zipDirectory) throws Exception {
		
		File f = new File(zipFilePath);
		File tempDirectory = new File(zipDirectory);
		// The output directory is created before the archive is checked, so it stays behind even
		// when the archive is missing.
		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}

		if (!f.exists()) {
			Logger.i(TAG, "file not found : " + f);
			throw new IOException("File not found : " + f.toString());
		}
		
        try {
			ZIPUtil.decompress(f, tempDirectory);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

        return true;
	}

	/**
	 * 파일을 zip 압축한다.
	 * 
	 * @param sourcePath
	 *            압축할 파일의 경로
	 * @param targetPath
	 *            생성될 zip 파일의 경로
	 */
	public boolean zip(String sourcePath, String targetPath) {

		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		
		// Any existing target is deleted first so the archive is always rebuilt; a missing source
		// or an IOException from compression returns false.
		if (targetFile.exists()) {
			targetFile.delete();
		}
		
		if (!sourceFile.exists()) {
			return false;
		}

		try {
			ZIPUtil.compress(sourceFile, targetFile);
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
