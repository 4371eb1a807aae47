/*
 * Downloads a list of files named in a JSON request and reports each result, or the whole list at
 * once, to the plugin listener. handle passes the request to executeWithParam. For each uri_list
 * entry, executeWithParam does one of four things: it reports a file that already exists, streams
 * an http or https URI through HttpURLConnection in externalDownload, rejects ftp and svn, or
 * hands any other URI to internalDownload, which goes through DownloadServiceImpl.syncDownload
 * with httpResponseHandler. Progress and dialog changes are posted to handler, and they go to a
 * SplashFragment's progress bar when one exists, otherwise to the ProgressDialog from getDialog.
 * Instance fields such as param, file, progress, buffer, fullList and the callback settings carry
 * state between these methods and across requests on the same instance.
 */
package com.galvetia.bizmob.plugin.project;

import android.app.Activity;
import android.app.ProgressDialog;

import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.download.DownloadServiceImpl;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.util.BMCUtil;
import app.file.FileUtils;
import log.AppLog;
import resource.ResourceUtil;
import com.galvetia.bizmob.view.SplashFragment;
import json.JsonObject2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps each request's settings in fields, so a request must be fully processed
 * before the same instance handles another.
 */
public class S3DownloadPlugin extends BMCPlugin {
    private final String TAG = this.toString();

    /**
     * Keys read from the request's inner "param" object and from its "progress" object.
     */
    final String CALLBACK = "callback";
    final String PROGRESS = "progress";
    final String PROVIDER = "provider";
    final String NATIVE = "native";



    /**
     * Keys read from each entry of uri_list.
     */
    final String TYPE = "type";
    final String URI_LIST = "uri_list";
    final String URI = "uri";
    final String TARGET_PATH = "target_path";
    final String TARGET_PATH_TYPE = "target_path_type";
    final String OVERWRITE = "overwrite";
    final String FILE_ID = "file_id";

    /**
     * Keys written into the result objects sent to the listener.
     */
    final String RESULT = "result";
    final String FILE_PATH = "file_path";
    final String CURRENT_COUNT = "current_count";
    final String TOTAL_COUNT = "total_count";
    final String ERROR_TEXT = "error_text";
    final String ERROR_CODE = "error_code";

    private final int BUFFER_SIZE = 8192;
    /**
     * Shared read buffer used by the loops in httpResponseHandler and internalDownload;
     * externalDownload reads into its own local array instead.
     */
    byte buffer[] = new byte[BUFFER_SIZE];
    /**
     * Set to the target path after each successful internalDownload.
     */
    String return_download_path = "";

    /**
     * Callback id passed to the listener with every result; it stays empty if the request names
     * none.
     */
    String resultCallback = "";
    /**
     * With "each_list", one callback is sent per item. With any other value, results are appended
     * to fullList, and only the exact value "full_list" sends the combined callback at the end.
     */
    String callbackType = "each_list"; //each_list, full_list
    /**
     * Set true only when progress.provider equals "native". It gates dismissProgress, showProgress
     * and the progress updates made during internal downloads.
     */
    boolean progressbar_visible = false;
    /**
     * Highest percentage already posted for the current internal download. A new value is posted
     * only when it is strictly greater, and internalDownload resets this to 0.
     */
    int progress = 0;
    String progressTitle = "";
    String progressMsg = "";
    /**
     * Collects per-item results in processing order for the combined "list" callback. It is
     * created with the instance and is only appended to in this code.
     */
    JSONArray fullList = new JSONArray();

    /**
     * Inner "param" object of the current request; internalDownload reads "mode" from it, and the
     * error path passes it to BMCUtil.buildErrorData.
     */
    JSONObject param;

    /**
     * Target of the current internal download. It is assigned in internalDownload before
     * syncDownload is called, because httpResponseHandler writes to and deletes this same file.
     */
    File file;


    @Override
    protected void handle(JsonObject2 json) {
        // JsonObject2 is passed where a JSONObject is expected, and it is cast back in the error
        // path of executeWithParam.
        executeWithParam(json);
    }

    /** The OLD callback form: the result goes to the listener as a JsonObject2. */
    private void resultCallback(String type, String id, JSONObject data) {
        // Re-serialises data to a string to build the JsonObject2 the listener takes; every call
        // in this class passes "callback" as the type and resultCallback as the id.
        getListener().onResult(type, id, new JsonObject2(data.toString()));
    }

    protected void executeWithParam(JSONObject param) {
        // Stays 0 unless the native progress provider is requested; the minimum-display waits
        // below measure elapsed time from it.
        long startTime = 0;
        try {
            // Throws JSONException when "param" is missing, which jumps straight to the catch
            // block with this.param still holding the previous request's value.
            this.param = param.getJSONObject("param");

            JSONObject progressInfo = null;
            JSONArray uri_list = null;

            // Absent optional keys leave the field as it was, so values from an earlier request on
            // the same instance carry over.
            if (this.param.has(CALLBACK)) {
                resultCallback = this.param.getString(CALLBACK);
            }
            if (this.param.has(TYPE)) {
                callbackType = this.param.getString(TYPE);
            }
            if (this.param.has(PROGRESS)) {
                progressInfo = this.param.getJSONObject(PROGRESS);
            }
            if (this.param.has(URI_LIST)) {
                uri_list = this.param.getJSONArray(URI_LIST);
                AppLog.debug(TAG, "uri_list = " + uri_list.length());
            }

            // Title and message fall back to string resources looked up by name through
            // ResourceUtil when the request does not supply them.
            if (progressInfo != null) {
                if (progressInfo.has(PROVIDER) && progressInfo.getString(PROVIDER).equals(NATIVE)) {
                    progressbar_visible = true;
                    startTime = System.currentTimeMillis();
                }
                //progress bar 설정(타이틀명, 메시지명)
                if (progressInfo.has("title")) {
                    progressTitle = progressInfo.getString("title");
                } else {
                    progressTitle = getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_download_title"));
                }
                if (progressInfo.has("message")) {
                    progressMsg = progressInfo.getString("message");
                } else {
                    progressMsg = getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_downloading"));
                }
            }

            if (uri_list != null && uri_list.length() > 0) {

                JSONObject resultData;
                int length = uri_list.length();
                // The index advances inside getJSONObject(i++). For example, with i = 0,
                // current_count is 1, entry 0 is read and i becomes 1, so current_count is
                // 1-based.
                for (int i = 0; length > i; ) {
                    int current_count = i + 1;
                    JSONObject item_param = uri_list.getJSONObject(i++);
                    // Each of these getters throws when its key is missing or has the wrong type.
                    // That aborts the whole loop into the catch block, and results already sent
                    // for earlier entries stay sent.
                    String uri = item_param.getString(URI);
                    int file_id = item_param.getInt(FILE_ID);
                    boolean overwrite = item_param.getBoolean(OVERWRITE);
                    String targetPath = item_param.getString(TARGET_PATH);
                    String absolutePath = "";
                    // The target path type and target_path are combined by FileUtils into the
                    // absolute path used for the existence check and for the download.
                    absolutePath = FileUtils.resolvePath(item_param.getString(TARGET_PATH_TYPE), targetPath);
                    // Without overwrite, an existing file is reported as a success without
                    // downloading; this result carries no total_count or current_count.
                    if (!overwrite && (new File(absolutePath)).exists()) {
                        resultData = new JSONObject();
                        resultData.put(RESULT, true);
                        resultData.put(FILE_PATH, absolutePath);
                        resultData.put(FILE_ID, file_id);
                        //이미 있는 파일은 잠깐 쉰 뒤 결과 전달
                        try {
                            // Pauses the calling thread for 100 ms before reporting the existing
                            // file; an interrupt is ignored.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        if (callbackType.equals("each_list")) {
                            resultCallback(CALLBACK, resultCallback, resultData);
                        } else {
                            fullList.put(resultData);
                        }
                    } else if (uri.startsWith("https://") || uri.startsWith("http://")) {
                        resultData = externalDownload(getActivity(), uri, absolutePath);
                        resultData.put(FILE_ID, file_id);
                        resultData.put(TOTAL_COUNT, length);
                        resultData.put(CURRENT_COUNT, current_count);
                        if (callbackType.equals("each_list")) {
                            resultCallback(CALLBACK, resultCallback, resultData);
                        } else {
                            fullList.put(resultData);
                        }
                    } else if (uri.startsWith("ftp://") || uri.startsWith("svn://")) {//not support
                        resultData = new JSONObject();
                        resultData.put(RESULT, false);
                        resultData.put(ERROR_CODE, "WE0001");
                        resultData.put(ERROR_TEXT, "not support protocal");
                        resultData.put(FILE_ID, file_id);
                        resultData.put(TOTAL_COUNT, length);
                        resultData.put(CURRENT_COUNT, current_count);
                        if (callbackType.equals("each_list")) {
                            // In per-item mode, the progress dialog is dismissed before this
                            // failure is reported.
                            this.dismissProgress(); //ProgressDialog종료
                            resultCallback(CALLBACK, resultCallback, resultData);
                        } else {
                            fullList.put(resultData);
                        }
                    } else {
                        // Any other URI, such as a relative path, goes through the download
                        // service; internalDownload adds the file id and counts to its success
                        // result itself.
                        resultData = internalDownload(getActivity(), uri, absolutePath, false, file_id, length, current_count);
                        if (callbackType.equals("each_list")) {
                            resultCallback(CALLBACK, resultCallback, resultData);
                        } else {
                            fullList.put(resultData);
                        }
                    }
                }
                // Dismissal is posted once after all entries, before the combined callback.
                this.dismissProgress(); //ProgressDialog종료
                if (callbackType.equals("full_list")) {
                    resultData = new JSONObject();
                    resultData.put("list", fullList);
                    resultCallback(CALLBACK, resultCallback, resultData);
                }
            } else {
                // With a missing or empty uri_list, the progress display stays up for at least 200
                // ms. For example, if 50 ms have elapsed the thread sleeps 150 ms, and if 0 ms or
                // 200 ms or more have elapsed there is no sleep.
                if (progressbar_visible) {
                    long endTime = System.currentTimeMillis();
                    long loading_time = endTime - startTime;
                    if (loading_time < 200 && loading_time > 0) {
                        try {
                            Thread.sleep(200 - loading_time);
                        } catch (InterruptedException e) {
                        }
                    }
                    this.dismissProgress(); //ProgressDialog종료
                }

                // WE0002 reports the missing or empty list, with both counts set to -1.
                JSONObject resultData = new JSONObject();
                resultData.put(RESULT, false);
                resultData.put(ERROR_CODE, "WE0002");
                resultData.put(ERROR_TEXT, "check list length");
                resultData.put(TOTAL_COUNT, -1);
                resultData.put(CURRENT_COUNT, -1);

                resultCallback(CALLBACK, resultCallback, resultData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (progressbar_visible) {
                long endTime = System.currentTimeMillis();
                long loading_time = endTime - startTime;
                if (loading_time < 200 && loading_time > 0) {
                    try {
                        Thread.sleep(200 - loading_time);
                    } catch (InterruptedException ie) {
                    }
                }
                this.dismissProgress(); //ProgressDialog종료
            }
            try {
                // If building or sending this error result throws, the exception is only printed,
                // so the listener gets no callback for this failure.
                JSONObject resultData = BMCUtil.buildErrorData((JsonObject2) this.param, e.getMessage());
                resultCallback("callback", resultCallback, resultData);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            // Runs after both the normal path and the catch block, so the wait and the dismiss
            // request can happen a second time; dismissProgress only posts work while
            // progressbar_visible is true.
            if (progressbar_visible) {
                long endTime = System.currentTimeMillis();
                long loading_time = endTime - startTime;
                if (loading_time < 200 && loading_time > 0) {
                    try {
                        Thread.sleep(200 - loading_time);
                    } catch (InterruptedException ie) {
                    }
                }
                this.dismissProgress(); //ProgressDialog종료
            }
        }
    }

    //progressbar visible 인자일 때 sdk 동작
    private void dismissProgressAndResultCallback(final String resultCallback, final JSONObject resultData) {
        // Posting keeps the dismissal and the callback in this order on the handler's thread, and
        // the secondary dialog is dismissed only if it is showing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressbar_visible) {
                    if (getSecondaryDialog() != null && getSecondaryDialog().isShowing()) {
                        getSecondaryDialog().dismiss(); //ProgressDialog종료
                    }
                }
                resultCallback(CALLBACK, resultCallback, resultData);
            }
        });
    }

    //progressbar visible 인자일 때 sdk 동작
    private void dismissProgress() {
        AppLog.debug(TAG, "dismissProgress() progressbar_visible : "
                + progressbar_visible);
        // Nothing is posted unless the native progress provider was requested.
        if (progressbar_visible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A SplashFragment with its own progress bar keeps it as is; otherwise the
                    // dialog's progress is reset to 0 before it is dismissed.
                    if (S3DownloadPlugin.this.getFragment() instanceof SplashFragment && ((SplashFragment) getFragment()).getProgressBar() != null) {
                        // the fragment's own progress bar is left unchanged
                    } else {
                        if (getDialog() != null) {
                            ((ProgressDialog) getDialog()).setProgress(0);
                            getDialog().dismiss();
                        }
                    }
                }
            });
        }
    }

    //progressbar visible 인자일 때 sdk 동작
    private void showProgress() {
        // Applies progressTitle and progressMsg to the dialog and shows it through handler, unless
        // a SplashFragment's own progress bar is present.
        if (progressbar_visible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (S3DownloadPlugin.this.getFragment() instanceof SplashFragment && ((SplashFragment) getFragment()).getProgressBar() != null) {
                        // the fragment's own progress bar is left unchanged
                    } else {
                        if (getDialog() != null) {
                            getDialog().setTitle(progressTitle);
                            ((ProgressDialog) getDialog())
                                    .setMessage(progressMsg);
                            getDialog().show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates the parent directories, then streams the HTTP response body into download_path in
     * 8192-byte chunks, posting percentage updates as it goes. It returns a JSON result with
     * either file_path or an error code.
     */
    private JSONObject externalDownload(final Activity activity, String reqUrl, String download_path) {
        JSONObject resultData = new JSONObject();
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        FileOutputStream fileOutput = null;
        float progress_val = 0;
        // Local counter that shadows the field, so this method's updates start from 0 on each call
        // and are posted whether or not progressbar_visible is set.
        int progress = 0;
        try {
            File file = null;
            String file_path = download_path;
            makeDir(file_path);
            file = new File(file_path);

            URL url = new URL(reqUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            // write to file
            fileOutput = new FileOutputStream(file);
            input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
            output = new BufferedOutputStream(fileOutput, BUFFER_SIZE);

            // getContentLength gives -1 when the length is unknown. The percentage is then
            // negative, never exceeds progress, and no update is posted.
            float item_length = (float) connection.getContentLength();//파일크기

            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(data)) != -1) {
                progress_val += count;
                output.write(data, 0, count);

                // For example, with item_length 20000 and a first read of 8192 bytes, the value is
                // 8192 / 20000 * 100 = 40.96, truncated to 40, and 40 is posted.
                final int _progress = (int) (progress_val / item_length * 100);
                if (_progress > progress) {
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (S3DownloadPlugin.this.getFragment() instanceof SplashFragment && ((SplashFragment) getFragment()).getProgressBar() != null) {
                                    ((SplashFragment) getFragment()).getProgressBar().setProgress(_progress);
                                    if (((SplashFragment) getFragment()).getTvPer() != null) {
                                        ((SplashFragment) getFragment()).getTvPer().setText(String.valueOf(_progress));
                                    }
                                } else {
                                    if (S3DownloadPlugin.this.getDialog() != null) {
                                        ((ProgressDialog) getDialog()).setProgress(_progress);
                                    }
                                }
                            }
                        });

                        progress = _progress;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            resultData.put(RESULT, true);
            resultData.put(FILE_PATH, download_path);
        } catch (Exception e) {
            try {
                File file = new File(download_path);
                if (file.exists()) {
                    file.delete();
                }
                resultData.put(RESULT, false);
                if (e instanceof HttpResponseException) {
                    resultData.put(ERROR_CODE, "HE0"
                            + ((HttpResponseException) e).getStatusCode());
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if (e instanceof ConnectTimeoutException) {
                    resultData.put(ERROR_CODE, "NE0001");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if ((e instanceof SocketTimeoutException)) {
                    resultData.put(ERROR_CODE, "NE0002");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if (e instanceof IOException) {
                    resultData.put(ERROR_CODE, "NE0003");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if ((e instanceof NullPointerException)) {
                    resultData.put(ERROR_CODE, "CE0001");
                    resultData.put(ERROR_TEXT, "NullPointerException");
                } else {
                    resultData.put(ERROR_CODE, "CE0001");
                    resultData.put(ERROR_TEXT, e.getMessage());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.flush();
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultData;
    }

    //접속시 수행하게될 핸들러.
    ResponseHandler<String> httpResponseHandler = new ResponseHandler<String>() {
        RandomAccessFile output = null;
        BufferedInputStream input = null;
        JSONObject jsonData = null;
        String tempFileName = "";
        String destFileName = "";
        int downloadMode = 1;
        boolean success = false;

        @Override
        public String handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            JSONObject resultData = new JSONObject();
            try {
                // Opening in "rw" mode and seeking to the current length makes writes append. For
                // example, a file that already holds 1000 bytes receives new data from offset
                // 1000.
                this.output = new RandomAccessFile(file.getAbsolutePath(), "rw");
                long start_offset = output.length();
                this.output.seek(start_offset);
                this.input = new BufferedInputStream(response.getEntity().getContent(), BUFFER_SIZE);
                // A server error_code header turns into an exception whose message is the UTF-8
                // URL-decoded info_text header.
                if (response.containsHeader("error_code")) {
                    throw new Exception(URLDecoder.decode(response.getFirstHeader("info_text").getValue(), "utf-8"));
                } else {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // file_size is parsed as an int. A missing header or a value that does not
                        // fit ends in the catch block with CE0001.
                        long item_length = Integer.parseInt(response.getFirstHeader("file_size").getValue());//파일크기
                        AppLog.info(TAG, "file_size" + item_length);

                        // skip_cnt is the number of reads between refreshes, about 1% of the size.
                        // For example, 10,000,000 bytes gives skip_len 100,000 and ceil(100000 /
                        // 8192) = 13, so refreshes happen on reads 0, 13, 26 and so on.
                        int skip_len = (int) item_length / 100;
                        double skip_cnt = Math.ceil(skip_len / (double) BUFFER_SIZE);//진행률을 갱신할 읽기 횟수 간격
                        AppLog.info(TAG, "skip_cnt" + skip_cnt);

                        // total starts at the bytes already on disk, so the percentage counts data
                        // from earlier writes to the file as well.
                        int total = (int) start_offset;
                        int count = 0;
                        int read_cnt = 0;
                        // A zero size is rejected after the stream is opened but before any byte
                        // is read.
                        if (item_length == 0) {
                            throw new Exception("file size is 0");
                        }
                        while ((count = this.input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            total += count;

                            if (progressbar_visible) {
                                // read_cnt++ makes the first read (0) always refresh. For files
                                // under 100 bytes skip_cnt is 0, so the modulo gives NaN and only
                                // the completion check can trigger.
                                if ((read_cnt++ % skip_cnt) == 0 || item_length == (total - start_offset)) {
                                    // For example, with total 5,000,000 and item_length 10,000,000
                                    // the value is 50.
                                    final int _progress = (int) (total / (float) item_length * 100);
                                    if (_progress > progress) {
                                        try {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (S3DownloadPlugin.this.getFragment() instanceof SplashFragment && ((SplashFragment) getFragment()).getProgressBar() != null) {
                                                        ((SplashFragment) getFragment()).getProgressBar().setProgress(_progress);
                                                        if (((SplashFragment) getFragment()).getTvPer() != null) {
                                                            ((SplashFragment) getFragment()).getTvPer().setText(String.valueOf(_progress));
                                                        }
                                                    } else if (getDialog() != null) {
                                                        ((ProgressDialog) getDialog()).setProgress(_progress);
                                                    }
                                                }
                                            });

                                            // Recording the posted value keeps later posts
                                            // strictly increasing.
                                            progress = _progress;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        success = true;
                        try {
                            resultData.put(RESULT, true);
                            // The success result uses the key "path" rather than file_path.
                            resultData.put("path", file.getAbsolutePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-200 status is thrown as a plain Exception, so it maps to CE0001
                        // rather than an HE0 code.
                        throw new Exception("Http Error " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                //다운로드 파일 삭제
                File file = new File(S3DownloadPlugin.this.file.getAbsolutePath());
                // The whole file is deleted, including any bytes it held before this response.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    resultData.put(RESULT, false);
                    if (e instanceof HttpResponseException) {
                        resultData.put(ERROR_CODE, "HE0"
                                + ((HttpResponseException) e).getStatusCode());
                        resultData.put(ERROR_TEXT, e.getMessage());
                    } else if (e instanceof ConnectTimeoutException) {
                        resultData.put(ERROR_CODE, "NE0001");
                        resultData.put(ERROR_TEXT, e.getMessage());
                    } else if ((e instanceof SocketTimeoutException)) {
                        resultData.put(ERROR_CODE, "NE0002");
                        resultData.put(ERROR_TEXT, e.getMessage());
                    } else if (e instanceof IOException) {
                        resultData.put(ERROR_CODE, "NE0003");
                        resultData.put(ERROR_TEXT, e.getMessage());
                    } else if ((e instanceof NullPointerException)) {
                        resultData.put(ERROR_CODE, "CE0001");
                        resultData.put(ERROR_TEXT, "NullPointerException");
                    } else {
                        resultData.put(ERROR_CODE, "CE0001");
                        resultData.put(ERROR_TEXT, e.getMessage());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } finally {
                closeQuietly(this.input);
                closeQuietly(this.output);
                // Streams are closed and a dismiss is requested on every outcome.
                dismissProgress();
            }
            return null;
        }
    };


    /**
     * Points AbstractDownloadService at the target's parent directory for the duration of the call
     * and restores the old path in finally. It builds a "direct" request with display_name and
     * uri, runs syncDownload, then streams the returned response entity into this.file and returns
     * the outcome with the file id and counts.
     */
    private JSONObject internalDownload(final Activity activity, String uri, String download_path, boolean is_encrpt, int file_id, int total_count, int current_count) {
        JSONObject resultData = new JSONObject();
        String saved_download_path = AbstractDownloadService.getDownloadPath();
        BufferedInputStream input = null;
        RandomAccessFile fileOutputWritter_taf = null;
        try {
            // makeDir creates the parent directory and returns it. For example, "/data/app/a.pdf"
            // gives "/data/app".
            String internal_path = makeDir(download_path);
            int lastIndex = download_path.lastIndexOf("/");
            // For "/data/app/a.pdf" the name is "a.pdf". A path with no slash keeps the whole
            // string, and so does a path whose only slash is at index 0, which keeps that leading
            // slash.
            String download_filename = download_path.substring(lastIndex > 0 ? lastIndex + 1 : 0);

            AppLog.info(TAG, ("uri:" + uri));

      		/*
             * 다운로드 관리자 속성 설정
      		 */
            AbstractDownloadService.setDownloadPath(internal_path);
            // Defaults to 1 when the request has no "mode"; below it is only compared with 3.
            int downloadMode = 0;
            if (param.has("mode")) {
                downloadMode = param.getInt("mode");
            } else {
                downloadMode = 1;
            }

            File target = new File(internal_path);
            if (!target.exists()) {
                target.mkdirs();
            }

            JSONObject params = new JSONObject();
            JSONObject defaultParam = new JSONObject();

            defaultParam.put("param", params);
            params.put("display_name", download_filename);
            params.put("uri", uri);
            params.put("method", "direct");
            File file = null;
            // Both branches delete any existing file named display_name inside target, which is
            // the same file as download_path when download_path has a slash after index 0.
            if (!is_encrpt) {
                file = new File(target, params.getString("display_name"));
                if (file.exists()) {
                    file.delete();
                }
                if (downloadMode == 3) {
                    new File(target, "temp_" + params.getString("display_name")).getAbsolutePath();
                    new File(target, params.getString("display_name")).getAbsolutePath();
                } else {
                    new File(target, params.getString("display_name")).getAbsolutePath();
                }
            } else {
                file = new File(target, params.getString("display_name"));
                if (file.exists()) {
                    file.delete();
                }
                new File(target, params.getString("display_name")).getAbsolutePath();
            }
            // this.file is set before syncDownload because httpResponseHandler reads it through
            // the outer instance.
            file = new File(download_path);
            this.file = file;
            // Creates an empty file when none exists, so the RandomAccessFile below opens an
            // existing target.
            if (!file.exists()) {
                file.createNewFile();
                AppLog.info("file download", file.getAbsolutePath());
            }
            // Resetting the shared counter lets this file's first percentage be posted even if an
            // earlier file reached 100.
            progress = 0;
            DownloadServiceImpl impl = new DownloadServiceImpl();
            final HttpResponse res = impl.syncDownload(defaultParam, httpResponseHandler, is_encrpt);

      		/*
      		 * 파일 다운로드
      		 */
            input = null;
            fileOutputWritter_taf = null;
            //이어받기를 위해 RandomAccessFile 사용.
            fileOutputWritter_taf = new RandomAccessFile(this.file.getAbsolutePath(), "rw");
            // Writing resumes at the file's current length, as in httpResponseHandler.
            long start_offset = fileOutputWritter_taf.length();

            fileOutputWritter_taf.seek(start_offset);

            input = new BufferedInputStream(res.getEntity().getContent(), BUFFER_SIZE);
            // A server error_code header is reported through the decoded info_text header, as in
            // httpResponseHandler.
            if (res.containsHeader("error_code")) {
                throw new Exception(URLDecoder.decode(res.getFirstHeader("info_text").getValue(), "utf-8"));
            } else {
                if (res.getStatusLine().getStatusCode() == 200) {
                    int item_length = Integer.parseInt(res.getFirstHeader("file_size").getValue());//파일크기
                    AppLog.info(TAG, "file_size" + item_length);

                    // Same refresh interval as in httpResponseHandler: about 1% of file_size,
                    // measured in reads of up to 8192 bytes.
                    int skip_len = item_length / 100;
                    double skip_cnt = Math.ceil(skip_len / (double) BUFFER_SIZE);//진행률을 갱신할 읽기 횟수 간격
                    AppLog.info(TAG, "skip_cnt" + skip_cnt);

                    int total = (int) start_offset;
                    int count = 0;
                    int read_cnt = 0;
                    if (item_length == 0) {
                        throw new Exception("file size is 0");
                    }
                    while ((count = input.read(buffer)) != -1) {
                        fileOutputWritter_taf.write(buffer, 0, count);
                        total += count;

                        if (progressbar_visible) {
                            // The first read always refreshes, and so does the read that makes the
                            // bytes written in this call equal file_size.
                            if ((read_cnt++ % skip_cnt) == 0 || item_length == (total - start_offset)) {
                                final int _progress = (int) (total / (float) item_length * 100);
                                if (_progress > progress) {
                                    try {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (S3DownloadPlugin.this.getFragment() instanceof SplashFragment && ((SplashFragment) getFragment()).getProgressBar() != null) {
                                                    ((SplashFragment) getFragment()).getProgressBar().setProgress(_progress);
                                                    if (((SplashFragment) getFragment()).getTvPer() != null) {
                                                        ((SplashFragment) getFragment()).getTvPer().setText(String.valueOf(_progress));
                                                    }
                                                } else {
                                                    if (getDialog() != null) {
                                                        ((ProgressDialog) getDialog()).setProgress(_progress);
                                                    }
                                                }
                                            }
                                        });

                                        progress = _progress;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    AppLog.info(TAG, "SET download path : " + internal_path);
                    return_download_path = download_path;
                    resultData.put(RESULT, true);
                    resultData.put(FILE_PATH, download_path);
                    resultData.put(FILE_ID, file_id);
                    resultData.put(TOTAL_COUNT, total_count);
                    resultData.put(CURRENT_COUNT, current_count);

                    // Returning here still runs finally, so the streams are closed and the saved
                    // download path is restored.
                    return resultData;
                } else {
                    // Unlike httpResponseHandler, a non-200 status here is thrown as
                    // HttpResponseException, so for example 403 is reported as "HE0403".
                    throw new HttpResponseException(res.getStatusLine().getStatusCode(), "Http Error " + res.getStatusLine().getStatusCode() + " " + res.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception e) {
            // The failure result carries only result, error_code and error_text; executeWithParam
            // adds no file id or counts to it.
            try {
                //다운로드 파일 삭제
                File lastFile = new File(download_path);
                if (lastFile.exists()) {
                    lastFile.delete();
                }
                resultData.put(RESULT, false);
                if (e instanceof HttpResponseException) {
                    resultData.put(ERROR_CODE, "HE0"
                            + ((HttpResponseException) e).getStatusCode());
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if (e instanceof ConnectTimeoutException) {
                    resultData.put(ERROR_CODE, "NE0001");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if ((e instanceof SocketTimeoutException)) {
                    resultData.put(ERROR_CODE, "NE0002");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if (e instanceof IOException) {
                    resultData.put(ERROR_CODE, "NE0003");
                    resultData.put(ERROR_TEXT, e.getMessage());
                } else if ((e instanceof NullPointerException)) {
                    resultData.put(ERROR_CODE, "CE0001");
                    resultData.put(ERROR_TEXT, "NullPointerException");
                } else {
                    resultData.put(ERROR_CODE, "CE0001");
                    resultData.put(ERROR_TEXT, e.getMessage());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            closeQuietly(input);
            closeQuietly(fileOutputWritter_taf);
            // Restores the download path saved at entry on every outcome, so other users of
            // AbstractDownloadService see their own setting again.
            AbstractDownloadService.setDownloadPath(saved_download_path);
            AppLog.info(TAG, "Restore download path : " + saved_download_path);
        }
        return resultData;
    }

    private void closeQuietly(Closeable c) {
        // Accepts null so callers can close streams that were never opened; a failure to close is
        // only printed.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the part of path before its last '/' and creates that directory if it does not
     * exist. ret stays empty when there is no slash or when the only slash is at index 0, and that
     * empty string is what gets checked and returned.
     */
    private String makeDir(String path) {
        String ret = "";
        int index = path.lastIndexOf('/');
        if (index > 0) {
            ret = path.substring(0, index);
        }

        File dir = new File(ret);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return ret;
    }
}
