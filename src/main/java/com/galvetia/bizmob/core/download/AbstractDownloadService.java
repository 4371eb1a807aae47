package com.galvetia.bizmob.core.download;

import android.app.Service;

import org.json.JSONObject;

/**
 * Written from its callers (DownloadServiceImpl, S3DownloadPlugin): the download folder shared by
 * the download services, and the steps of an asynchronous download that a service implements.
 */
public abstract class AbstractDownloadService extends Service implements IDownload {

	/** The folder downloads are written to. */
	static String path = "";

	/** The folder set last, or else the app's download folder (StoragePaths). */
	public static String getDownloadPath() {
		return path.isEmpty() ? storage.StoragePaths.getBasePath() : path;
	}

	public static void setDownloadPath(String downloadPath) {
		path = downloadPath;
	}

	abstract void prepareDownload(JSONObject param) throws Exception;

	abstract void performAsyncDownload(JSONObject param) throws Exception;

	abstract void notifyDownloadComplete(JSONObject param) throws Exception;
}
