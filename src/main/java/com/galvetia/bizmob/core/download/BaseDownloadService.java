package com.galvetia.bizmob.core.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import org.apache.http.client.ResponseHandler;
import org.json.JSONObject;

/**
 * Written from its callers (DownloadServiceImpl): the download folder of a run, the notification
 * manager, a free file name, and the asynchronous download as its three steps.
 */
public abstract class BaseDownloadService extends AbstractDownloadService {

	protected File downloadDir;

	protected NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void asyncDownload(JSONObject param, ResponseHandler dh, boolean overwrite) throws Exception {
		prepareDownload(param);
		performAsyncDownload(param);
		notifyDownloadComplete(param);
	}

	/**
	 * fileName itself when dir has no such file, else "name(n).ext" with the first free n from
	 * index.
	 */
	protected String resolveFileName(File dir, String fileName, int index) {
		if (!new File(dir, fileName).exists()) return fileName;
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		String name = base + "(" + index + ")" + ext;
		return new File(dir, name).exists() ? resolveFileName(dir, fileName, index + 1) : name;
	}
}
