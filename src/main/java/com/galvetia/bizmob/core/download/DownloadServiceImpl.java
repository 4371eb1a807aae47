/*
 * Downloads server files into the directory named by AbstractDownloadService.path, building
 * request URLs from the BMCManager settings plus the uri in the request's param object. The
 * asynchronous path sends a POST whose response handler checks error headers and status before
 * reading file_size. The three syncDownload overloads delegate to two methods that recreate an
 * empty target file and return the raw response for the caller to read. File names taken from the
 * request are checked with resolveInside before this class deletes or opens a file.
 * notifyDownloadComplete sends a completion broadcast and posts a notification.
 */
package com.galvetia.bizmob.core.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.http.LegacyHttpClient;
import log.AppLog;
import resource.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseDownloadService, whose downloadDir and notificationManager fields are used here
 * without being declared in this class.
 */
public class DownloadServiceImpl extends BaseDownloadService {

	/**
	 * Captured once from the default toString at construction, so every log line from one instance
	 * shares the same tag.
	 */
	private final String logTag = toString();

	/**
	 * Fields rather than locals so the anonymous response handler can assign inputStream while the
	 * finally block of performAsyncDownload closes both streams.
	 */
	FileOutputStream outputStream = null;
	BufferedInputStream inputStream = null;

	HttpResponse httpResponse = null;

	/**
	 * Holds the same object the caller passed to performAsyncDownload, so the requestURL added
	 * below is visible in the caller's JSON too.
	 */
	JSONObject requestJson = null;

	/**
	 * Zero until setReadTimeout receives a positive value; passed to LegacyHttpClient before each
	 * synchronous request.
	 */
	private int readTimeout = 0;

	@Override
	void prepareDownload(JSONObject param) throws Exception {

		AppLog.info(logTag, "beforeAsyncDownload::" + param.toString());

		// Recreated from the static path on each call so the directory exists before file names
		// are resolved against it.
		downloadDir = new File(AbstractDownloadService.path);
		if (downloadDir.exists() != true)
			downloadDir.mkdirs();

		File f = null;

			// Any existing file with the display name is removed first; resolveInside throws
			// IOException if the name points outside the download directory, ending preparation.
			f = resolveInside(downloadDir, param.getJSONObject("param").getString("display_name"));

			if (f.exists()) {
				f.delete();
			}

		String fileName = param.getJSONObject("param").getString("display_name");

		fileName = resolveFileName(downloadDir, fileName, 1);

		AppLog.info(logTag, "fileName::" + fileName);
	}

	@Override
	void performAsyncDownload(JSONObject param) throws Exception {

		AppLog.info(this.logTag, "asyncDownload::" + param.toString());
		AppLog.info(logTag, "currentThread::" + Thread.currentThread());

		try {

			BMCManager manager = BMCManager.getInstance();
			requestJson = param;
			// Splits param.uri at the first '?': for uri "file/get.do?id=3" and context "app" the
			// path becomes "/app/file/get.do" and the query "id=3", and the multi-argument URI
			// constructor percent-encodes illegal characters. A uri without '?' makes indexOf
			// return -1, so substring(0, -1) throws.
			URI requestURI = new URI(manager.getSetting().getServerSSL() ? "https" : "http", null, manager.getSetting().getServerIP(),
					Integer.parseInt(manager.getSetting().getServerPort()),
					"/" + manager.getSetting().getServerContext() + "/" + requestJson.getJSONObject("param").getString("uri").substring(0, requestJson.getJSONObject("param").getString("uri").indexOf("?")),
					requestJson.getJSONObject("param").getString("uri").substring(requestJson.getJSONObject("param").getString("uri").indexOf("?") + 1), null);

			AppLog.info(this.logTag, "uri::" + requestURI.toString());

			// The full URL is stored back into the request object, then read again to build the
			// POST.
			requestJson.put("requestURL", requestURI.toString());

			AppLog.info(this.logTag, "request::" + requestJson);

			// The output file comes from the top-level file_name, not param.display_name as in
			// prepareDownload, and is confined to the download directory.
			File downloadFile = resolveInside(downloadDir, param.getString("file_name"));

			AppLog.info(logTag, "outputFile = " + downloadDir.getAbsolutePath() + "/" + param.getString("file_name"));

			// Creating the stream truncates any existing file of that name.
			outputStream = new FileOutputStream(downloadFile);

			final long startTime = System.currentTimeMillis();

			String url = this.requestJson.getString("requestURL");
			AppLog.info("reqURL", url);
			HttpPost method = new HttpPost(url);

			// The POST carries an empty UTF-8 form body; all request data travels in the URL
			// query.
			List<NameValuePair> login = new ArrayList<NameValuePair>();
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(login, "UTF-8");

			method.setEntity(entity);

			// The handler's String result is discarded; exceptions thrown inside it propagate out
			// of execute to the outer catch, which rethrows them.
			LegacyHttpClient.getHttpClient().execute(method, new ResponseHandler<String>() {

				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

					try {

						// The server reports errors through an error_code header, with a
						// URL-encoded message in info_text. A status other than 200 also fails.
						// Both reach the generic catch below, which rethrows them as an
						// IOException. ParseException is rethrown as is.
						if (response.containsHeader("error_code")) {

							// A missing info_text header makes getFirstHeader return null, so the
							// resulting NullPointerException also ends up wrapped in an
							// IOException.
							throw new Exception(URLDecoder.decode(response.getFirstHeader("info_text").getValue(), "utf-8"));

						} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

							throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Http Error " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
						}

						// file_size is read as a float byte count; a missing header or non-numeric
						// text fails and is wrapped in an IOException by the generic catch.
						float fileSize = Float.parseFloat(response.getFirstHeader("file_size").getValue());

						AppLog.info(logTag, "fileSize::" + fileSize);

						inputStream = new BufferedInputStream(response.getEntity().getContent(), 1024 * 8);

						// Number of 8 KB buffers in one percent of the file: 8,192,000 bytes gives
						// 8,192,000 / 100 = 81,920, then / 8,192 = 10, and ceil keeps 10; a
						// 1,000-byte file gives about 0.0012, rounded up to 1.
						double skipCount = (fileSize / 100f) / (1024 * 8.0);

						double skipCnt = Math.ceil(skipCount);
						AppLog.info(logTag, "skipCnt::" + skipCnt);

						// Measures from just before the URL was read and the POST built until the
						// headers were checked.
						long elapsedTime = System.currentTimeMillis() - startTime;
						AppLog.info(logTag, "elapsedTime::" + elapsedTime + "ms");

					} catch (ParseException e1) {

						e1.printStackTrace();

						throw e1;

					} catch (JSONException e3) {

						e3.printStackTrace();

					} catch (Exception e4) {

						e4.printStackTrace();

						throw new IOException(e4);

					}

					return null;
				}

			});

		} catch (Exception e) {

			e.printStackTrace();

			throw e;

		} finally {

			// Closing runs whether or not the request failed; close errors are only printed so
			// they never replace the exception being rethrown.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (httpResponse != null && httpResponse.getEntity().isStreaming()) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Canonicalizes both paths so '..' segments and symbolic links are resolved before comparing:
	 * with base /data/dl, the name "../x" becomes /data/x and is rejected. Appending the separator
	 * stops a sibling such as /data/dl2/x from passing a plain prefix test.
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		File file = new File(baseDir, name);
		String base = baseDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Zero and negative values are ignored, keeping the previous timeout.
	 */
	public void setReadTimeout(int readTimeout) {
		if (readTimeout > 0) {
			this.readTimeout = readTimeout;
		}
	}

	@Override
	public HttpResponse syncDownload(JSONObject params, ResponseHandler rh, boolean overwrite, boolean isNewOffset) throws Exception {
		return downloadSyncInternal(params, rh, overwrite, isNewOffset);
	}

    @Override
    void notifyDownloadComplete(JSONObject param) throws Exception {

        Intent resultIntent = new Intent(
                this,
                BMCInit.LAUNCHER_ACTIVITY
        );
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed ID means each completion notice replaces the previous one instead of stacking,
        // and the same value becomes the PendingIntent request code.
        int notificationID = 1;
        Notification notification = buildNotification(this, "fileName", "Download Completed.", notificationID, resultIntent);

        // Listeners filtering on this action receive complete=true and the top-level file_name;
        // the broadcast is sent before the notification is posted.
        Intent intent = new Intent();
        intent.setAction("com.galvetia.bizmob.downloadBroadcast");
        // 전송할 데이터 저장
        intent.putExtra("complete", true);
        intent.putExtra("fileName", param.optString("file_name"));
        // 브로드캐스트 전송
        getApplicationContext().sendBroadcast(intent);
        notificationManager.notify(notificationID, notification);

    }

	@Override
	public HttpResponse syncDownload(JSONObject params, ResponseHandler rh, boolean overwrite) throws Exception {
		return downloadSyncInternal(params, rh, overwrite, false);
	}

	@Override
	public HttpResponse syncDownload(JSONObject params, ResponseHandler rh, boolean overwrite, String downUrl) throws Exception {
		return downloadSyncToUrl(params,rh,overwrite,downUrl);
	}

	private Notification buildNotification(Context context, String fileName, String downloadStatus, int notificationId, Intent intent) {
        // Lets the PendingIntent start the activity from outside an activity context; the flag is
        // added to the caller's Intent object itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent notiPendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        // The notification ID as a string serves as the channel ID, so for ID 1 the channel is
        // "1"; icon and title are looked up by resource name at runtime.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, String.valueOf(notificationId))
                .setSmallIcon(ResourceUtil.getDrawableR(context, "app_icon"))
                .setTicker("New message arrived")
                .setContentTitle(context.getString(ResourceUtil.getStringR(context, "app_name")))
                .setContentText(downloadStatus)
                .setAutoCancel(true);

        builder.setContentIntent(notiPendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);// 중요도
        Notification downloadCompleteNotification = builder.build();
        downloadCompleteNotification.flags |= Notification.FLAG_AUTO_CANCEL;  //선택적으로 줄수 있음.

        return downloadCompleteNotification;
    }

    /**
     * Builds the URL the same way as performAsyncDownload, prepares an empty target file, sends
     * the POST and returns the response with its body unread; nothing is written to the file here,
     * so the caller must read or consume the entity.
     */
    public HttpResponse downloadSyncInternal(JSONObject params, ResponseHandler<String> rh, boolean overwrite, boolean isNewOffset) throws Exception {

        HttpResponse response = null;

        RandomAccessFile rafFile = null;

        try {
            AppLog.info(logTag, "doInBackground");

            JSONObject requestInfo = params;

            BMCManager manager = BMCManager.getInstance();
            String uri =  requestInfo.getJSONObject("param").getString("uri");
            AppLog.info("DownloadService", "impSyncDownload:: "+ uri);
            URI requestURI = new URI(manager.getSetting().getServerSSL() ? "https" : "http", null, manager.getSetting().getServerIP(),
                    Integer.parseInt(manager.getSetting().getServerPort()), "/"
                    + manager.getSetting().getServerContext() + "/" + uri.substring(0, uri.indexOf("?")),
                    uri.substring(uri.indexOf("?") + 1), null);

            downloadDir = new File(AbstractDownloadService.path);
            if (downloadDir.exists() != true)
                downloadDir.mkdirs();

            File outputFile;


			String fileName;
			File f;
			// Both branches do the same work: any existing file named display_name is deleted and
			// the path is re-resolved inside the download directory.
			if(!overwrite){
				f = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
				if(f.exists()){
					f.delete();
				}
				outputFile = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
				fileName = outputFile.getAbsolutePath();
			}else{
				f = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
				if(f.exists()){
					f.delete();
				}

				outputFile = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
				fileName = outputFile.getAbsolutePath();
			}

            f = new File(fileName);

            // Recreates the file deleted above, so the target exists and is empty before the
            // request is sent.
            if(!f.exists()){
                f.createNewFile();
            }

            rafFile = new RandomAccessFile(f.getAbsolutePath(), "rw");

            // Length is 0 whenever the deletion above succeeded, so the seek positions at the
            // start, which is also the end.
            long fileSize = rafFile.length();

            rafFile.seek(fileSize);

            AppLog.error("file size exception", "offset" + fileSize);

            AppLog.info(this.logTag, "uri::" + requestURI.toString());

            requestInfo.put("requestURL", requestURI.toString());

            AppLog.info(logTag, "request::" + requestInfo);

            String url = requestInfo.getString("requestURL");

            HttpPost method = new HttpPost(url);

            List<NameValuePair> login = new ArrayList<NameValuePair>();
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(login, "UTF-8");

            method.setEntity(entity);

            // Applies this instance's timeout through LegacyHttpClient's static setter immediately
            // before the request; with no positive value set, 0 is passed.
            LegacyHttpClient.setReadTimeOut(readTimeout);

            response = LegacyHttpClient.getHttpClient().execute(method);

        } catch (Exception e) {

            e.printStackTrace();

            throw e;

        } finally {

            // Only the RandomAccessFile is closed; the returned response stays open for the
            // caller.
            if (rafFile != null) {
                try {
                    rafFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }


    /**
     * Same steps as downloadSyncInternal, but the request goes to downUrl as given instead of a
     * URL built from the server settings.
     */
    public HttpResponse downloadSyncToUrl(JSONObject params, ResponseHandler<String> rh, boolean overwrite, String downUrl) throws Exception {

	    HttpResponse response = null;

	    RandomAccessFile rafFile = null;

	    try {
	        AppLog.info(logTag, "doInBackground");

	        JSONObject requestInfo = params;

	        BMCManager manager = BMCManager.getInstance();
	        // param.uri must still be present, since getString throws JSONException when it is
	        // missing, though here it is only logged.
	        String uri =  requestInfo.getJSONObject("param").getString("uri");
	        AppLog.info("DownloadService", "impSyncDownload:: "+ uri);

	        // A malformed downUrl throws URISyntaxException before the directory or any file is
	        // touched.
	        URI requestURI = new URI(downUrl);

	        downloadDir = new File(AbstractDownloadService.path);
	        if (downloadDir.exists() != true)
	            downloadDir.mkdirs();

	        File outputFile;


	        String fileName;
	        File f;
	        if(!overwrite){
	            f = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
	            if(f.exists()){
	                f.delete();
	            }
	            outputFile = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
	            fileName = outputFile.getAbsolutePath();
	        }else{
	            f = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
	            if(f.exists()){
	                f.delete();
	            }

	            outputFile = resolveInside(downloadDir, requestInfo.getJSONObject("param").getString("display_name"));
	            fileName = outputFile.getAbsolutePath();
	        }

	        f = new File(fileName);

	        if(!f.exists()){
	            f.createNewFile();
	        }

	        rafFile = new RandomAccessFile(f.getAbsolutePath(), "rw");

	        long fileSize = rafFile.length();

	        rafFile.seek(fileSize);

	        AppLog.error("file size exception", "offset" + fileSize);

	        AppLog.info(this.logTag, "uri::" + requestURI.toString());

	        requestInfo.put("requestURL", requestURI.toString());

	        AppLog.info(logTag, "request::" + requestInfo);

	        String url = requestInfo.getString("requestURL");

	        HttpPost method = new HttpPost(url);

	        List<NameValuePair> login = new ArrayList<NameValuePair>();
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(login, "UTF-8");

	        method.setEntity(entity);

	        LegacyHttpClient.setReadTimeOut(readTimeout);

	        response = LegacyHttpClient.getHttpClient().execute(method);

	    } catch (Exception e) {

	        e.printStackTrace();

	        throw e;

	    } finally {

	        if (rafFile != null) {
	            try {
	                rafFile.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }

        return response;
    }

}
