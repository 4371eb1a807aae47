/*
 * Runs an app and content update check for the splash screen: it sends a ZZ0006 version request
 * through the manager's REQUEST_TR native call, compares the returned app and content versions
 * with the installed ones, and downloads what is newer through S3_DOWNLOAD. executeWithParam
 * starts the flow, and httpCallback chooses between an APK install and content updates.
 * majorMinorDownloadCallback and minorDownloadCallback then unzip content archives into the
 * resource root and store the new version numbers in the settings. Server values parsed in
 * httpCallback are kept in fields that the later download callbacks read, and httpResult carries
 * the response through to the final listener call. Before the request the server settings are
 * pointed at the update server, and the content and error paths put the captured values back
 * through IPRollback before reporting.
 */
package com.galvetia.bizmob.plugin.project;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.plugin.BMCPlugin;
import com.galvetia.bizmob.core.plugin.PluginCallback;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.PreferenceJson;
import app.file.ZipUtil;
import log.AppLog;
import content.ContentPaths;
import config.AppUrls;
import resource.ResourceUtil;
import com.galvetia.bizmob.view.SplashFragment;
import json.JsonObject2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * [ UpdatePlugin 클래스 구현 ]
 */
public class S3UpdatePlugin extends BMCPlugin {

    // Tag
    private final String TAG = S3UpdatePlugin.class.toString( );
    /**
     * Log tag and message prefix that AppUpgrade uses when it logs the prepared installer file.
     */
    private static final String APP_UPGRADE = "AppUpgrade";
    private static final String APP_LOCATION = "app Location :";
    SplashFragment launcherFragment;

    // App Root Path
    private final String RESOURCE_ROOT = ContentPaths.ROOT_PATH; //리소스 root
    /**
     * Content folder under the resource root, with a trailing slash. makeVersionCheckObject resets
     * the stored content versions to 0 when this folder is missing, and a major update empties it
     * before unzipping.
     */
    private final String CONTENT_ROOT = ContentPaths.ROOT_PATH+ContentPaths.CONTENT_ROOT + "/"; // 컨텐츠 root
    /**
     * Folder where downloads land. Paths are built as DOWNLOAD_ROOT + file name by plain
     * concatenation in makeDownloadFileObject, updateSave, DeleteDownloadFile, isInDownloadRoot
     * and AppUpgrade, so all of them locate the same file from the same name.
     */
    private final String DOWNLOAD_ROOT = AbstractDownloadService.getDownloadPath(); //컨텐츠 다운로드 받는 root
	private final String META_ROOT = Environment.getExternalStorageDirectory() + "/meta/";

    /**
     * Backup archive names under DOWNLOAD_ROOT; the content one is deleted before a major update
     * or a minor-only update starts.
     */
    private final String BACKUP_CONTENT = "_cbak.zip";
	private final String BACKUP_META = "_mbak.zip";

	/**
	 * Category passed to DownLoadReqeust for content archives; it becomes the path segment after
	 * CONTENT_UPGRADE_URI when no S3 URL is given.
	 */
	private final String CONTEXT_CONTENT = "content";
	private final String CONTEXT_APP = "app";
	
    /**
     * Buffer size for the BufferedOutputStream in AppUpgrade's internal-storage branch.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8000;
    
    // Backup Overwite Falg
    private final boolean backup_flag = false;
	
    /**
     * Flags from the ZZ0006 body; httpCallback switches the splash screen to its update view when
     * the app or content flag is set.
     */
    boolean appResult;
    boolean contentResult;
    boolean metaResult;
    
    /**
     * File names from the ZZ0006 body, relative to DOWNLOAD_ROOT; the app and content names are
     * checked with isInDownloadRoot before any of them is used to build a path.
     */
    String appFilename; 
    String contentMajorFilename;
    String contentMinorFilename;
    String metaMajorFilename; 
    String metaMinorFilename;
    
    /**
     * Versions offered by the server; the app triple is compared with the installed versionName,
     * and the content pair with the stored content settings.
     */
    int appMajor;
    int appMinor;
    int appBuild;
    int contentMajor;
    int contentMinor;
    int metaMajor;
    int metaMinor;
    
    // major, minor download flag 
    boolean bMajar = false;
    
    // callback Function Name
    String resultCallback = "";
    
	/**
	 * Whole ZZ0006 response, kept so the download callbacks can add download_type or
	 * isMajorUpdated to it and hand it to the listener as the final result.
	 */
	JSONObject httpResult;
	    
	//-- [] http 서버 ip,port, is Download 정보 Local 변수
	String root_url_ip = "";
	/**
	 * Server settings captured in executeWithParam before ipBackup overwrites them; IPRollback
	 * writes these back.
	 */
	String root_url_port = "";
	String root_url_dir = "";
    boolean is_ssl = false;
    /**
     * Update-server settings that ipBackup copies into the server settings.
     */
    String root_download_url_ip = "";
    String root_download_url_port = "";
    String root_download_url_dir = "";
    boolean is_ssl_download = false;
    
  /**
   * Set to TABLET or PHONE by makeVersionCheckObject and appended to the upgrade URI by
   * DownLoadReqeust. It is static, so it stays empty until a version request has been built in
   * this process.
   */
  private static String display_type = "";
  
  //S3 변경분
  private String s3_app_url = "";	
  /**
   * Optional download URLs from the ZZ0006 body. They are empty when absent, and when non-empty
   * the download uses them verbatim instead of building an upgrade URI.
   */
  private String s3_contents_major_url = "";
  private String s3_contents_minor_url = "" ;
  
  /**
   * Step label such as " (1/2)" shown next to the progress bar; kept in a field so the Runnable
   * posted to the handler reads the value set just before posting.
   */
  String perCount = "";
	
    /**
     * executeWithParam
     */
    @Override
    protected void handle(JsonObject2 json) {
        // JsonObject2 is passed where a JSONObject is expected, so the request goes straight into
        // executeWithParam.
        executeWithParam(json);
    }

    /** The OLD CompleteListener form on the one PluginCallback. */
    abstract static class CompleteListener implements PluginCallback {
        /**
         * Subclasses implement this; onResult forwards type, id and data unchanged, so native-call
         * results reach the update logic as a JSONObject.
         */
        public abstract void resultCallback(String type, String id, JSONObject data);

        @Override
        public void onResult(String type, String id, JsonObject2 data) {
            resultCallback(type, id, data);
        }
    }

    /**
     * Reads the optional callback name, captures both server and update settings, swaps in the
     * update server, and sends the version request; the response is handled asynchronously in
     * httpCallback.
     */
    public void executeWithParam(final JSONObject jsonData){
    	
    	// The plugin must run inside a SplashFragment: this cast sits outside any try block and
    	// throws ClassCastException for any other fragment.
    	launcherFragment = (SplashFragment) this.getFragment();
			// 콜백 함수 이름 변수에 넣기
			try {
				// A missing param object or callback key leaves resultCallback as the empty
				// string; the exception is swallowed, so the version check still runs.
				JSONObject param = jsonData.getJSONObject("param");
				// call back 문자 있을 때
				if (param.has("callback")) {
					 resultCallback = param.getString("callback");
				}				
			} catch (Exception e) {
				
			} 
			
		    //-- TRANS, DOWN http ip, port Local 변수에 임시 할당
		    root_url_ip = this.getManager().getSetting().getServerIP();
		    root_url_port = this.getManager().getSetting().getServerPort();
		    root_url_dir = this.getManager().getSetting().getServerContext();
		    is_ssl = this.getManager().getSetting().getServerSSL();
		    root_download_url_ip = this.getManager().getSetting().getUpdateIP();
		    root_download_url_port = this.getManager().getSetting().getUpdatePort();
		    root_download_url_dir = this.getManager().getSetting().getUpdateContext();
		    is_ssl_download = this.getManager().getSetting().getUpdateSSL();
		    
		    try {
		    	//ip,port,ssl,download  백업
		    	ipBackup();
		    	JSONObject jsonObject = new JSONObject();
		    	JSONObject param2 = new JSONObject();
		    	// makeVersionCheckObject can throw NumberFormatException on non-numeric stored
		    	// versions. Like any failure here, it lands in the catch below, which restores the
		    	// server settings.
		    	param2.put("message", makeVersionCheckObject(getActivity()));
		    	param2.put("trcode", "ZZ0006");
		    	param2.put("read_timeout", 10000);
		    	param2.put("progress", false);							
		    	showProgress();
		    	// 버전 체크 함수 호출
		    	jsonObject.put("param", param2);
		    	// The response, or its failure, arrives in httpCallback; nothing after this line
		    	// waits for it.
		    	this.getManager().execNativeCall("REQUEST_TR", new JsonObject2(jsonObject.toString()), new httpCallback());
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error(TAG, "response::fail::" + e);
				
				//-- [] ip, port,ssl,Download RollBack
				IPRollback();
			}
    }
    
    private void showProgress(){
    }
    
    /**
     * 콘텐츠 백업 (현재 동작 없이 true 반환)
     * @param data
     * @param parent_path
     * @param target_path 
     * @return
     */
    public boolean Backup(JSONObject data,String parent_path,String target_path){
    	return true;
    }
    
    
    /**
     * 백업 파일 복원 (현재 동작 없이 true 반환)
     * @param data
     * @return
     */
    public boolean Restore(String data){
    boolean rtnFlag = true;
		
		return rtnFlag;
    }
    	
    /**
     * File Download
     * &param JSONObject 
     * &param fileName 파일 명
     * &category app,content download
     * 
	 */
    public boolean DownLoadReqeust(JSONObject jsonObject,String fileName, String category, String msg, boolean url_flag, String url_path, final CompleteListener listener) throws Exception
	{
        // Builds the download source. With url_flag set, url_path is used as is; otherwise the URL
        // is CONTENT_UPGRADE_URI/category with file_name, mode=1, os_type and display_type query
        // values. For example, category "content" and file "c_2.zip" on a phone give
        // CONTENT_UPGRADE_URI +
        // "/content?file_name=c_2.zip&mode=1&os_type=Android&display_type=PHONE". The method
        // returns false only when building or dispatching the request throws; the download outcome
        // comes later through listener.
        boolean rtnFlag = true;
        String str_path = "";
        
        
        try{        	
        	if(url_flag){	        		
    			str_path = url_path;
    		}else{
    			str_path = AppUrls.CONTENT_UPGRADE_URI + "/"
                    + category
                    + "?file_name="  
                    + fileName
                    + "&mode=1&os_type=Android&display_type=" + display_type;
        		}
            
            JSONObject mObject = makeDownloadFileObject(fileName, str_path, "direct",msg);
            
            AppLog.info(TAG, mObject.toString());
                        	        
            // The S3_DOWNLOAD request targets DOWNLOAD_ROOT + fileName (see
            // makeDownloadFileObject), which is where the listener's unzip or install step looks
            // for the file.
            this.getManager().execNativeCall("S3_DOWNLOAD", new JsonObject2(mObject.toString()), listener);    
            
        } catch(Exception e){
            e.printStackTrace();
            rtnFlag = false;
        }
         
        return rtnFlag;
    } // end DownLoadReqeust
    
    /**
     * update된 파일을 해당 경로로 이동 한다.
     * 
     */
    public boolean updateSave(String target_path,String fileName){
    	      
        // Extracts DOWNLOAD_ROOT + fileName into target_path and then deletes the archive whether
        // or not unzip succeeded. The result is ZipUtil.unzip's value, or false if anything
        // throws, in which case the archive may remain.
        File zip_file = new File(DOWNLOAD_ROOT+fileName);      //다운로드 한 ZIP파일
        File unzip_file = new File(target_path);  //풀고 복사할 컨텐츠 폴더
        
        boolean cpFlag = false;
        
        try{
        	cpFlag = ZipUtil.unzip(zip_file, unzip_file);

        	DeleteDownloadFile(fileName);
		
        	try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        	
        } catch (Exception e) {
        	e.printStackTrace();
        	cpFlag = false;
        }
    	
        return cpFlag;
    }
 
    /**
     * Update Progress Dialog Show
     * &param dialog Type, Title, Dialog Message
     */
    private void showDialog(final String type,final String title, final String message) throws Exception{
    	handler.post(new Runnable() {
            @Override
            public void run() {
            	if(type.equals("progress"))
            	{
            		if( getSecondaryDialog() != null ){
            			getSecondaryDialog().setTitle(title);
            			((ProgressDialog)getSecondaryDialog()).setMessage(message);
                        getSecondaryDialog().show();
                    }
            	}
            	else if(type.equals("progress_bar"))
            	{
            		if( getDialog() != null ){
            			getDialog().setTitle(title);
            			((ProgressDialog)getDialog()).setMessage(message);
            			getDialog().show();
                    }
            	}
            }
        });
    }
    
    /**
     * Update Progress Dialog Dismiss
     * &param dialog Type
     */
    private void dismissDialog(final String type) throws Exception{
    	handler.post(new Runnable() {
            @Override
            public void run() {
            	if(type.equals("progress"))
            	{
            		if( getSecondaryDialog() != null )
            			getSecondaryDialog().dismiss();
            	}
            	else if(type.equals("progress_bar"))
            	{
            		if( getDialog() != null )
            		{
            			((ProgressDialog)getDialog()).setProgress(0);
            			getDialog().dismiss();
                    }
            	}
            }
        });
    }
    
    /**
     * 결과를 UI 스레드에서 콜백으로 전달
     */
    private void returnCallback(final JSONObject data){
    	handler.post(new Runnable() {
            @Override
            public void run() {
            	try {
            		getListener().onResult("callback", "", new JsonObject2(data.toString()));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        });
    }
	
    /**
     * 버전 체크 요청 오브젝트 생성 
     * param (app_key, device_id, content_major_version, content_minor_version, meta_major_version, meta_minor_version,
     *  	   app_major_version, app_minor_version, app_build_version, app_tester, os_type, os_version, display_type)
     * 
     * @return
     */
    public JSONObject makeVersionCheckObject(Context context){
        // Collects the installed app, OS, device and stored content and meta versions into the
        // ZZ0006 request body. As a side effect it sets display_type for later download URLs.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);         
		AppLog.debug(TAG, "device_id = "+deviceId);

		// 콘텐츠 버전 파일 확인
		File file = new File(CONTENT_ROOT);
		// With no content folder the stored content versions are reset to 0, so the request
		// reports 0.0 and the major branch in httpCallback treats any server major above 0 as
		// newer.
		if (!file.exists()) {
			getManager().getSetting().setContentsMajorVersion("0");
			getManager().getSetting().setContentsMinorVersion("0");
		}
		// 콘텐츠 정보
		int contentsMajorVersion = Integer.parseInt(getManager().getSetting().getContentsMajorVersion()); 
		// Stored versions must be numeric strings. parseInt throws NumberFormatException, which
		// the JSONException catch below does not catch, so it reaches the caller.
		int contentsMinorVersion = Integer.parseInt(getManager().getSetting().getContentsMinorVersion());
		
		int metaMajorVersion = Integer.parseInt(getManager().getSetting().getMetaMajorVersion());
		int metaMinorVersion = Integer.parseInt(getManager().getSetting().getMetaMinorVersion());
		
		// 테스터 백도어
		boolean appTester = getManager().getSetting().getAppTester();
		
		JsonObject2 jsonObj = null;
		try {
			String OSVersion = android.os.Build.VERSION.RELEASE;

			// Keeps only major.minor of the release string: "9.0.1" becomes "9.0", "13.1" stays,
			// and "14" becomes "14.0".
			String[] OSVersionArray = OSVersion.split("\\.");
			if(OSVersionArray.length > 1) {
				OSVersion = OSVersionArray [0] + "." + OSVersionArray[1];
			} else {
				OSVersion = OSVersion + ".0";
			}
			// APP
			String _appVer = "";
			// Defaults used when the package lookup fails. The versionName is split on dots:
			// "2.3.7" gives 2, 3, 7, while "2.3" gives 2, 3 with the versionCode as build. A
			// non-numeric part throws NumberFormatException out of this method.
			int appMajorVersion = 1;
			int appMinorVersion = 0;
			int appBuildVersion = 0;
			try {
				PackageManager pm = context.getPackageManager();
				appBuildVersion = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
				_appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
				
				StringTokenizer token = new StringTokenizer(_appVer,".");
				if(token.hasMoreTokens())
					appMajorVersion = Integer.parseInt(token.nextToken().trim());

				if(token.hasMoreTokens())
					appMinorVersion = Integer.parseInt(token.nextToken().trim());

				if(token.hasMoreTokens())
					appBuildVersion = Integer.parseInt(token.nextToken().trim());
				else
					appBuildVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// 태블릿 / 폰 구분
			display_type = (BMCUtil.isTablet(context))?"TABLET":"PHONE";
			
			// On JSONException the method returns whatever was built so far, or null if the header
			// call itself failed.
			jsonObj = PreferenceJson.putHeader(null, "ZZ0006", "");
			
			jsonObj = PreferenceJson.putString(jsonObj, "app_key", this.getManager().getSetting().getAppKey());
			jsonObj = PreferenceJson.putString(jsonObj, "device_id", deviceId);	
			jsonObj = PreferenceJson.putInt(jsonObj, "content_minor_version", contentsMinorVersion);	
			jsonObj = PreferenceJson.putInt(jsonObj, "app_build_version", appBuildVersion);
			jsonObj = PreferenceJson.putBoolean(jsonObj, "app_tester", appTester);
			jsonObj = PreferenceJson.putInt(jsonObj, "app_minor_version", appMinorVersion);
			jsonObj = PreferenceJson.putString(jsonObj, "os_version", OSVersion);	
			jsonObj = PreferenceJson.putInt(jsonObj, "content_major_version", contentsMajorVersion);	
			jsonObj = PreferenceJson.putInt(jsonObj, "app_major_version", appMajorVersion);
			jsonObj = PreferenceJson.putInt(jsonObj, "meta_minor_version", metaMinorVersion);
			jsonObj = PreferenceJson.putString(jsonObj, "os_type", "Android");
			jsonObj = PreferenceJson.putString(jsonObj, "display_type", display_type);	

			// major, minor version
			jsonObj = PreferenceJson.putInt(jsonObj, "meta_major_version", metaMajorVersion);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj;
     }
    
    /**
     * Builds the S3_DOWNLOAD request: a header with a fixed session id, then a param holding the
     * display name, the source uri, and a single-entry uri_list. That entry targets DOWNLOAD_ROOT
     * + file on external storage with overwrite set; the message is written to the log.
     */
    public JSONObject makeDownloadFileObject(String file, String url, String target, String message) {
    	JSONObject jobj = null;

		try {
			jobj = PreferenceJson.putHeader(null, "", "sessionid1");
			JSONObject body = new JSONObject();
			jobj.put("param", body);
			body.put("display_name", file);
			body.put("uri", url);

			JSONObject params4 = new JSONObject();
			JSONArray params5 = new JSONArray();
			params4.put("uri", url);
			params4.put("file_id", 0);
			// Same DOWNLOAD_ROOT + file path that updateSave, DeleteDownloadFile and AppUpgrade
			// read, so the file name alone links the download to its later use.
			params4.put("target_path", DOWNLOAD_ROOT + file);  //downloadFileName
			params4.put("target_path_type", "external");
			params4.put("overwrite", true);

			params5.put(params4);
			body.put("uri_list", params5);
			AppLog.debug(TAG, "makeDownloadFileObject() message = "+message);
			JSONObject params8 = new JSONObject();

			params8.put("title", "");
			params8.put("message", message);
			params8.put("provider", "native");

			body.put("callback", "");
			body.put("type", "full_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

    /**
     * Ends the app process after an install has been started. Below SDK 8 it calls restartPackage
     * at once. Otherwise a thread named "Process Killer" repeatedly scans the running processes
     * for this app's process name; it calls restartPackage once that process's importance value
     * reaches IMPORTANCE_BACKGROUND or above, and yields while it is still more important.
     */
    @SuppressLint("NewApi")
	public void requestKillProcess(final Activity context) {
		// Build.VERSION.SDK is the API level as a string, hence parseInt.
		if (Integer.parseInt(Build.VERSION.SDK) < 8) {
			ActivityManager am;
			am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(context.getPackageName());
		} else {
			final Runnable r = new Runnable() {
				public void run() {
					ActivityManager am;
					am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					String processName = context.getApplicationInfo().processName;
					while (true) {
						for (ActivityManager.RunningAppProcessInfo rapi : am.getRunningAppProcesses()) {
							if (rapi.processName.equals(processName)) {
								if (rapi.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									//kill the app
									am.restartPackage(context.getPackageName());
								} else {
									Thread.yield();
								}
								break;
							}
						}
					}

				}
			};
			new Thread(r, "Process Killer").start();
		}
	}

	/**
	 * Runs after a minor content archive has downloaded. On a successful unzip into RESOURCE_ROOT
	 * the stored content minor version becomes contentMinor and is saved; on failure the stored
	 * version is left unchanged, so the next version request reports the old minor. It then
	 * restores the server settings and reports httpResult with download_type "minor". An exception
	 * restores the settings but sends nothing to the listener.
	 */
	final class minorDownloadCallback extends CompleteListener{

		@Override
		public void resultCallback(String rtnTransID
				, String rtnOption, JSONObject rtnValue) {
			try{
				if(updateSave(RESOURCE_ROOT, contentMinorFilename) ){
					getManager().getSetting().setContentsMinorVersion(String.valueOf(contentMinor));
					getManager().getSetting().save("contents_minor_version", String.valueOf(contentMinor));
					
					AppLog.info(TAG, "App contentMinor update: true version - " + getManager().getSetting().getContentsMinorVersion());
				} else{
					// Decom 여부 실패
					Restore(BACKUP_CONTENT);
					AppLog.info(TAG, "App contentMajor update: false");	
				}
				IPRollback();
				
				 httpResult.put("download_type", "minor");
				dismissProgressAndCallback("", httpResult);	
				
			}catch(Exception e){
				IPRollback();
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Sends jobj to the plugin listener, using the callback name from the request's param as the
	 * id; it only forwards and does not touch any dialog.
	 */
	private void dismissProgressAndCallback(String msg, JSONObject jobj){
		getListener().onResult("callback", resultCallback, new JsonObject2(jobj.toString()));
	}
	
	/**
	 * Writes the server IP, port, context and SSL captured in executeWithParam back into the
	 * settings, undoing ipBackup.
	 */
	private void IPRollback(){	
		//-- [] ip, port,ssl,Download RollBack
		getManager().getSetting().setServerIP(root_url_ip);
		getManager().getSetting().setServerPort(root_url_port);
		getManager().getSetting().setServerContext(root_url_dir);
		getManager().getSetting().setServerSSL(is_ssl);
		
	}
				
	/**
	 * Copies the update-server IP, port, context and SSL into the server settings. The previous
	 * values live only in the root_url_* fields, so executeWithParam must capture them before this
	 * runs.
	 */
	private void ipBackup(){	
		//-- [] ip, port,ssl,Download DB Update
		getManager().getSetting().setServerIP(root_download_url_ip);
		getManager().getSetting().setServerPort(root_download_url_port);
		getManager().getSetting().setServerContext(root_download_url_dir);
		getManager().getSetting().setServerSSL(is_ssl_download);
		
		//-- [] 다운로드, 메타 IP
	}
	
	/**
	 * Runs after the major content archive has downloaded. It empties CONTENT_ROOT, unzips the
	 * archive into RESOURCE_ROOT, and on success stores the new major with the minor reset to 0.
	 * If the server also offers a newer minor for that major, it chains a second download as step
	 * (2/2); otherwise it restores the server settings and reports httpResult with download_type
	 * "major".
	 */
	final class majorMinorDownloadCallback extends CompleteListener{

		@Override
		public void resultCallback(String type, String message, JSONObject object) {
			try{
				bMajar = true;
				// 콘텐츠 메이져 버전 올릴 경우 콘텐츠 이전 버전 백업 삭제
				DeleteDownloadFile(BACKUP_CONTENT);
				
				Backup(object, CONTENT_ROOT, DOWNLOAD_ROOT+BACKUP_CONTENT);
				AppLog.info(TAG, "App contentMajor update: start version - " + getManager().getSetting().getContentsMajorVersion() + contentMajorFilename);

				// 아카이브 폴더의 이전 파일 삭제
				File dir = new File(CONTENT_ROOT);

				// delete removes everything inside CONTENT_ROOT but not the folder itself; a
				// missing folder is simply passed to File.delete, which returns false.
				delete(dir);
                if (updateSave(RESOURCE_ROOT, contentMajorFilename)) {
                    // 처리 완료 Major
                    getManager().getSetting().setContentsMajorVersion(String.valueOf(contentMajor));
                    getManager().getSetting().setContentsMinorVersion("0");
                    
                    getManager().getSetting().save("contents_major_version", String.valueOf(contentMajor));
                    getManager().getSetting().save("contents_minor_version", "0");

                    AppLog.info(TAG, "App contentMajor update: true version - " + getManager().getSetting().getContentsMajorVersion());
                } else {
					// Decom 여부 실패
					Restore(BACKUP_CONTENT);
					AppLog.info(TAG, "App contentMajor update: false");
				}
                
            	// Worked case: after a major update to 3 the stored minor is 0, so a server offer
            	// of 3.2 passes (2 > 0, 3 >= 3) and the minor archive follows. If the unzip failed
            	// and the stored version is still 2.5, then 2 > 5 fails and the flow ends as
            	// "major".
            	if(contentMinor > Integer.parseInt( getManager().getSetting().getContentsMinorVersion()) && contentMajor >= Integer.parseInt( getManager().getSetting().getContentsMajorVersion()) && !contentMinorFilename.equals("")){
				    // Minor 버전 업될경우 콘텐츠 이전 버전 백업 삭제
				    DeleteDownloadFile(contentMinorFilename);
					
					// Major 버전 업 경우 백업 로직 타지 않는다.
					if(!bMajar){
						Backup(httpResult, CONTENT_ROOT, DOWNLOAD_ROOT+BACKUP_CONTENT);
					}
	
					AppLog.info(TAG, "App contentMinor update: start version - " + getManager().getSetting().getContentsMinorVersion() + contentMinorFilename);
	
					// 다운로드
					boolean url_flag = false;
					String totalFilename = "";
					if(!s3_contents_minor_url.equals("")){
						url_flag = true;
						totalFilename = s3_contents_minor_url;
					}
					
					perCount = " (2/2)";
					handler.post(new Runnable(){
						
						@Override
						public void run() {
							if(getFragment() instanceof SplashFragment){	
								if(((SplashFragment)getFragment()).getProgressBar() != null && ((SplashFragment)getFragment()).getTvPerCount() != null){
									((SplashFragment)getFragment()).getTvPerCount().setText(perCount);
								}
							}
						}
					});
					// The progress message is a string resource looked up by name through
					// ResourceUtil; minorDownloadCallback finishes the chain.
					DownLoadReqeust(httpResult, contentMinorFilename, CONTEXT_CONTENT, getActivity().getString(ResourceUtil.getStringR(getActivity(),"u2t_txt_minorDown" )), url_flag, totalFilename, new minorDownloadCallback());
					
				}else{
					// No minor follows: restore the server settings and return the response marked
					// as a major download.
					IPRollback();
					// 끝날 시 다운로드 콜백 Script
					httpResult.put("download_type", "major");
				
					dismissProgressAndCallback("", httpResult);		
				}
			}catch(Exception e){
				IPRollback();
				e.printStackTrace();
			}
		}
		
	};

	/**
	 * Deletes DOWNLOAD_ROOT + fileName if it exists and ignores the result. An empty name resolves
	 * to DOWNLOAD_ROOT itself, which File.delete removes only when it is empty.
	 */
	public void DeleteDownloadFile(String fileName)
	{
		String delDir = DOWNLOAD_ROOT+fileName;
		File file = new File(delDir);
		
		//백업 버전 이전 기존 Old 파일이 있다면 삭제 한다.
        if(file.exists()){
        	AppLog.info(TAG, fileName +"  Exist File Delete" );
        	file.delete();
        }
	}
	
	/**
	 * Rejects names that resolve outside DOWNLOAD_ROOT. Both paths are canonicalized, so with a
	 * download root of "/d/dl/", "a.zip" gives "/d/dl/a.zip" and passes, while "../x.apk" gives
	 * "/d/x.apk" and fails. The trailing separator on the prefix keeps "/d/dl2/..." from matching
	 * "/d/dl". Null or empty names are accepted, and an IOException rejects.
	 */
	private boolean isInDownloadRoot(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return true;
		}
		try {
			String base = new File(DOWNLOAD_ROOT).getCanonicalPath();
			String target = new File(DOWNLOAD_ROOT + fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes a file, or the contents of a directory depth-first while leaving the directory
	 * itself; delete failures and exceptions are not reported.
	 */
	public void delete(File file) {
		
		AppLog.info("FileUtil", "file.getAbsolutePath()" + file.getAbsolutePath());
		
		if(file.getAbsolutePath() == "")
		{
			AppLog.info("FileUtil", "Error delete file" + file);
			return;
		}

		if (file.isDirectory()) {

			for (File f : file.listFiles()) {

				delete(f);
				
				AppLog.info("FileUtil", "delete directory" + f.getAbsolutePath() + ", name:" + f.getName());
				try {
					f.delete();
				} catch (Exception e) {

				}
			}
		} else {

			try {
				AppLog.info("FileUtil", "delete file" + file.getAbsolutePath() + ", name:" + file.getName());
				file.delete();
			} catch (Exception e) {
			}
		}

	}
	
	/**
     * 버전 체크 http call back
     */
	final class httpCallback extends CompleteListener{
		
		/**
		 * Handles the ZZ0006 response. Error headers, invalid file names and a null response
		 * restore the server settings and report result false with an error_text; an exception
		 * restores them and reports retData as far as it was filled. Otherwise the server versions
		 * and file names go into fields, the splash screen is switched by app_result and
		 * content_result, and one path is chosen: a newer app version downloads and installs the
		 * APK; otherwise a higher content major starts majorMinorDownloadCallback, a higher minor
		 * with the same major starts minorDownloadCallback, and with nothing newer the full
		 * response goes to the listener.
		 */
		@Override
		public void resultCallback(final String type,final String rtnMsg, final JSONObject jobj) {
			
			// Saved before any checks so the download callbacks can extend and return the same
			// object.
			httpResult = jobj;
			JSONObject retData = new JSONObject();
			
			if ( jobj != null )
			{
				try
				{
					JSONObject header = null;
					// getJSONObject throws when header is missing, which lands in the catch below.
					header = jobj.getJSONObject("header");
					
			   		AppLog.info(TAG, "header::" + header);
			   		
			   		if(header == null){
			   			IPRollback();
						AppLog.info(TAG, "header::notFound");
						retData.put("result", false);
						retData.put("error_text", "ZZ0006 response :: header is not found");
						dismissProgressAndCallback("", retData);
		           		return;
			   		} else if (header != null) {
						// A header with result false is passed back with the server's error_text.
						boolean bResult = header.getBoolean("result");
						if(!bResult) {
				           	IPRollback();
				            	AppLog.info(TAG, "result::false");
				            	retData.put("result", false);
				            	retData.put("error_text", header.getString("error_text"));
				            	dismissProgressAndCallback("", retData);
				            	
				            	return;
						}
			    }
		   			
		   			AppLog.info(TAG, "result:trCode:" + jobj.toString());
		   			// Each getString, getInt or getBoolean below throws JSONException for a
		   			// missing or mistyped key, ending in the catch with an empty retData.
		   			JSONObject params = jobj.getJSONObject("body");

						// The S3 URLs are optional; each field keeps its previous value when its
						// key is absent.
						if(params.has("s3_app_url")){
							s3_app_url = params.getString("s3_app_url");
						}
						if(params.has("s3_contents_major_url")){
							s3_contents_major_url = params.getString("s3_contents_major_url");
						}
						if(params.has("s3_contents_minor_url")){
							s3_contents_minor_url = params.getString("s3_contents_minor_url");
						}

						appResult = params.getBoolean("app_result");  
						appFilename = params.getString("app_filename");  
						appMajor = params.getInt("app_major_version");
						appMinor = params.getInt("app_minor_version"); 
						appBuild = params.getInt("app_build_version"); 
						contentResult = params.getBoolean("content_result");  
						contentMajorFilename = params.getString("content_major_filename"); 
						contentMinorFilename = params.getString("content_minor_filename");  
						contentMajor= params.getInt("content_major_version");  
						contentMinor = params.getInt("content_minor_version"); 
						metaResult = params.getBoolean("meta_result");  
						metaMajorFilename = params.getString("meta_major_filename");
						metaMinorFilename = params.getString("meta_minor_filename");
						metaMajor = params.getInt("meta_major_version");
						metaMinor = params.getInt("meta_minor_version"); 					
						
						// Checked before any name is used to build a path; the meta file names are
						// not checked here and are not used for downloads in this class.
						if (!isInDownloadRoot(appFilename) || !isInDownloadRoot(contentMajorFilename) || !isInDownloadRoot(contentMinorFilename)) {
							IPRollback();
							AppLog.info(TAG, "filename::invalid");
							retData.put("result", false);
							retData.put("error_text", "ZZ0006 response :: invalid file name");
							dismissProgressAndCallback("", retData);
							return;
						}
						
						StringBuffer br = new StringBuffer();
						br.append("============== Version Result ==================\n");
						br.append("s3_app_url: "+ s3_app_url +"\n");
						br.append("s3_contents_major_url: "+ s3_contents_major_url +"\n");
						br.append("s3_contents_minor_url: "+ s3_contents_minor_url +"\n");
						br.append("appResult: "+ appResult +"\n");
						br.append("appFilename: "+ appFilename +"\n");
						br.append("appMajor: "+ appMajor +" - "+ getManager().getSetting().getAppMajorVersion()  +"\n");
						br.append("appMinor: "+ appMinor +" - "+ getManager().getSetting().getAppMinorVersion()  +"\n");
						br.append("appBuild: "+ appBuild +" - "+ getManager().getSetting().getAppMajorVersion()  +"\n");
						br.append("contentResult: "+ contentResult +"\n");
						br.append("contentMajorFilename: "+ contentMajorFilename +"\n");
						br.append("contentMinorFilename: "+ contentMinorFilename +"\n");
						br.append("contentMajor: "+ contentMajor +" - "+ getManager().getSetting().getContentsMajorVersion()  +"\n");
						br.append("contentMinor: "+ contentMinor +" - "+ getManager().getSetting().getContentsMinorVersion()  +"\n");
						br.append("metaResult: "+ metaResult +"\n");
						br.append("metaMajorFilename: "+ metaMajorFilename +"\n");
						br.append("metaMinorFilename: "+ metaMinorFilename +"\n");
						br.append("metaMajor: "+ metaMajor +" - "+ getManager().getSetting().getContentsMajorVersion() +"\n");
						br.append("metaMinor: "+ metaMinor +" - "+ getManager().getSetting().getContentsMinorVersion() +"\n");
						br.append("============== Version Result ==================\n");
						
						AppLog.info(TAG, br.toString());
						
						// Installed version, parsed the same way as in makeVersionCheckObject.
						int currAppMajor = 1;
						int currAppMinor = 0;
						int currAppBuild = 0;
						
						try {
							currAppBuild = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
							String _appVer = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
							
							StringTokenizer token = new StringTokenizer(_appVer,".");
							if(token.hasMoreTokens())
								currAppMajor = Integer.parseInt(token.nextToken().trim());

							if(token.hasMoreTokens())
								currAppMinor = Integer.parseInt(token.nextToken().trim());

							if(token.hasMoreTokens())
								currAppBuild = Integer.parseInt(token.nextToken().trim());
							else
								currAppBuild = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
							
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						
				        boolean appUpdateFlag = false;
						
						
						// Compares major, then minor, then build: server 2.1.0 against installed
						// 2.0.9 updates (1 > 0), 2.0.10 against 2.0.9 updates, and equal triples
						// do not.
						if(appMajor > currAppMajor || (appMajor == currAppMajor && (appMinor > currAppMinor || (appMinor == currAppMinor && appBuild > currAppBuild)))){
							appUpdateFlag = true;
						}

						// 변수에 체킹 조건 있다면 해당 메시지를 지운다.
				   		if( appResult || contentResult ){
				   			// 프로그래스 제거
							((SplashFragment)getFragment()).setSplash(1,true);							
							((SplashFragment)getFragment()).setUpdateView();
				   		} else {
				   			((SplashFragment)getFragment()).setSplash(1,false);
				   		}

				   		// An empty app file name skips the install and falls through to the
				   		// content checks.
				   		if( appUpdateFlag ){						
							if(appFilename.length() > 0){
                                boolean url_flag = false;
                                String totalFilename = "";
                                if (!s3_app_url.equals("")) {
                                    url_flag = true;
                                    totalFilename = s3_app_url;
                                }
								DownLoadReqeust(jobj, appFilename, "app", getActivity().getString(ResourceUtil.getStringR(getActivity(),"u2t_txt_appDown" )), url_flag, totalFilename, new CompleteListener() {								
									@Override
									public void resultCallback(String rtnTransID, String rtnOption, JSONObject rtnValue) {
										// Below API 30 the root is the external storage root; from
										// API 30 it is the app-specific external files folder.
										// When DOWNLOAD_ROOT lies inside it, the downloaded APK is
										// opened directly; otherwise AppUpgrade copies it to
										// another location first. Either way the process kill is
										// armed and the activity finished.
										int currentapiVersion = android.os.Build.VERSION.SDK_INT;
										String rootDirectory = currentapiVersion < 30
												?Environment.getExternalStorageDirectory().getAbsolutePath()
												:BMCInit.context.getExternalFilesDir(null).getAbsolutePath();
										if(DOWNLOAD_ROOT.startsWith(rootDirectory)) {
											File file = new File(DOWNLOAD_ROOT+appFilename);
											Intent intent = new Intent(Intent.ACTION_VIEW);
											Uri uri = Uri.fromFile(file);

											if (currentapiVersion >= Build.VERSION_CODES.N) {
												uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
												intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
											}
											intent.setDataAndType(uri,"application/vnd.android.package-archive");
											getActivity().startActivity(intent);
										} else {
											try {
												AppUpgrade(getActivity(), appFilename);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										requestKillProcess(getActivity());
										getActivity().finish();
									}

								});
								
								// The content checks below are skipped; the install and process
								// kill end the flow, and no result goes to the listener.
								return;
							}
						}

						// 이전 버전 배포 파일 삭제
						File file = getActivity().getBaseContext().getFileStreamPath(AppUrls.INSTALL_APP_NAME);
						// Removes the internal copy that AppUpgrade writes for small APKs; this
						// point is reached only when no APK download was started.
						if (file.exists())
						{
							file.delete();
						}
				   		
				   		// Major branch, e.g. stored major 2 with server major 3 and a non-empty
				   		// major file; any leftover archive of that name is deleted before the
				   		// download.
				   		if(contentMajor > Integer.parseInt( getManager().getSetting().getContentsMajorVersion()) && !contentMajorFilename.equals("")){
							// 콘텐츠 메이져 버전 올릴 경우 콘텐츠 이전 버전 백업 삭제
							DeleteDownloadFile(contentMajorFilename);				
	
							boolean url_flag = false;
							String totalFilename = "";
							if(!s3_contents_major_url.equals("")){
								url_flag = true;
								totalFilename = s3_contents_major_url;
							}
							// Marks the response so the final listener can tell that a major
							// update was started.
							httpResult.put("isMajorUpdated",true);

							perCount = " (1/1)";
							// Label for the progress text: stored 2.0 with server 3.1 gives 1 > 0
							// and 3 >= 2, so " (1/2)"; without a newer minor it stays " (1/1)".
							if(contentMinor > Integer.parseInt( getManager().getSetting().getContentsMinorVersion()) && contentMajor >= Integer.parseInt( getManager().getSetting().getContentsMajorVersion()) && !contentMinorFilename.equals("")){
								perCount = " (1/2)";
							}
							
							// The label is set on the UI only when the fragment is a
							// SplashFragment with both its progress bar and count view present.
							handler.post(new Runnable(){
								
								@Override
								public void run() {
									if(getFragment() instanceof SplashFragment){	
										if(((SplashFragment)getFragment()).getProgressBar() != null && ((SplashFragment)getFragment()).getTvPerCount() != null){
											((SplashFragment)getFragment()).getTvPerCount().setText(perCount);
										}
									}
								}
							});
							DownLoadReqeust(httpResult, contentMajorFilename, CONTEXT_CONTENT, getActivity().getString(ResourceUtil.getStringR(getActivity(),"u2t_txt_majorDown" )), url_flag, totalFilename, new majorMinorDownloadCallback());					    	
						}else if(contentMinor > Integer.parseInt( getManager().getSetting().getContentsMinorVersion()) && contentMajor == Integer.parseInt( getManager().getSetting().getContentsMajorVersion())){
					    	// 콘텐츠 메이져 버전 변하지 않을 경우 기존 Major 버전 삭제
					   		DeleteDownloadFile(contentMajorFilename);
					    	
							// Minor-only path, entered when the server major equals the stored one
							// and its minor is higher; stale minor and backup archives are removed
							// before the single download step.
							if(contentMinor > Integer.parseInt( getManager().getSetting().getContentsMinorVersion()) && contentMajor >= Integer.parseInt( getManager().getSetting().getContentsMajorVersion())){
								// 콘텐츠 메이져 & 마이너 버전 이전 버전 백업 삭제
								DeleteDownloadFile(contentMinorFilename);
								DeleteDownloadFile(BACKUP_CONTENT);
								
								Backup(httpResult, CONTENT_ROOT, DOWNLOAD_ROOT+BACKUP_CONTENT);
								
								AppLog.info(TAG, "App contentMinor update: start version - " + getManager().getSetting().getContentsMinorVersion() + contentMinorFilename);
								
								boolean url_flag = false;
								String totalFilename = "";
								if(!s3_contents_minor_url.equals("")){
									url_flag = true;
									totalFilename = s3_contents_minor_url;
								}
								
								perCount = " (1/1)";
								handler.post(new Runnable(){
									
									@Override
									public void run() {
										if(getFragment() instanceof SplashFragment){	
											if(((SplashFragment)getFragment()).getProgressBar() != null && ((SplashFragment)getFragment()).getTvPerCount() != null){
												((SplashFragment)getFragment()).getTvPerCount().setText(perCount);
											}
										}
									}
								});
								 DownLoadReqeust(httpResult, contentMinorFilename, CONTEXT_CONTENT, getActivity().getString(ResourceUtil.getStringR(getActivity(),"u2t_txt_minorDown" )), url_flag, totalFilename, new minorDownloadCallback());							
							}
					}
					else {
						// Nothing newer: restore the server settings and return the whole response
						// to the listener.
						IPRollback();
						dismissProgressAndCallback("", httpResult);			   			
					}
					retData.put("result", false);
				}
				catch (Exception e)
				{
					// retData holds whatever was put before the failure, often nothing.
					IPRollback();
					e.printStackTrace();
					dismissProgressAndCallback("", retData);
				}
			} else {
				try
				{
					// A null response is reported as result false with its own error_text.
					IPRollback();
					AppLog.info(TAG, "resultNotFound");
					retData.put("result", false);
					retData.put("error_text", "ZZ0006 response :: result is not found");
					dismissProgressAndCallback("", retData);
				}
				catch (Exception e)
				{
					IPRollback();
					e.printStackTrace();
					dismissProgressAndCallback("", retData);
				}
			}
		}
	}
	
	/**
	 * Makes the downloaded APK installable and opens the system installer. Files over 6 MiB
	 * (1024*1024*6 = 6,291,456 bytes, as reported by available()) are copied to INSTALL_APP_NAME
	 * at the external storage root; smaller ones are streamed into the app's private files under
	 * the same name. The download is then deleted, and if no copy was made the installer is not
	 * started.
	 */
	private void AppUpgrade(Activity context, String fileName) throws Exception {
		String APKName = Environment.getExternalStorageDirectory() + "/" + AppUrls.INSTALL_APP_NAME;

		File file = new File(DOWNLOAD_ROOT + fileName);
		File apkFile = null;
		InputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new FileInputStream(file);
			// A download of 8,000,000 bytes takes the copy branch; one of 5,000,000 bytes takes
			// the stream branch.
			if (in.available() > 1024 * 1024 * 6) {
				copyFile(file.getAbsolutePath(), APKName);
				apkFile = new File(APKName);
				
			} else {
				out = new BufferedOutputStream(context.openFileOutput(AppUrls.INSTALL_APP_NAME, Context.MODE_WORLD_READABLE), DEFAULT_BUFFER_SIZE); // 파일
				byte[] buffer = new byte[1024 * 10];
				int length = 0;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
				out.flush();
				out.close();
				in.close();
				apkFile = context.getBaseContext().getFileStreamPath(AppUrls.INSTALL_APP_NAME);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( in != null ) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if ( out != null ) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The downloaded file is removed even when copying failed.
		file.delete();

		// 설치 파일 준비에 실패하면 설치 화면을 띄우지 않는다.
		if (apkFile == null) {
			return;
		}

		AppLog.info(APP_UPGRADE, APP_LOCATION + apkFile);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri uri = Uri.fromFile(apkFile);
		// Same FileProvider rule as in httpCallback's install listener for API 24 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", apkFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		intent.setDataAndType(uri,"application/vnd.android.package-archive");
		
		context.startActivity(intent);
	}

	/**
	 * Copies srcFilePath to destFilePath with a single FileChannel.transferTo call. Returns false
	 * when the source does not exist and true after the transfer; any exception is logged and
	 * rethrown after the streams are closed.
	 */
	@SuppressWarnings("resource")
	private boolean copyFile(String srcFilePath, String destFilePath) throws Exception {
		final boolean result = false;
		if (!new File(srcFilePath).exists()) {
			AppLog.info(TAG, "File not Found : " + srcFilePath);
			return result;
		}

		File getFile = new File(srcFilePath);
		File targetFile = new File(destFilePath);

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(getFile);
			fos = new FileOutputStream(targetFile);

			FileChannel src = fis.getChannel();
			FileChannel dest = fos.getChannel();

			long position=0L;
			long size = src.size();

			src.transferTo(position, size, dest);

			dest.close(); 
			src.close();
			fos.close();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}
}
