/*
 * Captures a photo with the system camera into a path built from the call's directory type,
 * directory and file name, and returns that path to the caller. executeWithParam assembles the url
 * field and checks the camera permission. afterPermissionCheck then launches the capture, either
 * at once or from onRequestPermissionsResult once permission is granted, and records the
 * directory, name and path in the root field. onActivityResult reads that field to finish: unless
 * rotate is false the image goes through ROTATE_IMAGE first, and returnData scans it into the
 * media store and sends the path.
 */
package com.galvetia.bizmob.core.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.galvetia.bizmob.core.util.BMCPermission;
import com.galvetia.bizmob.core.util.BMCUtil;
import com.galvetia.bizmob.core.util.file.FileUtil;
import resource.ResourceUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 사진(Captrue된 이미지)을 안드로이드 장치 (SdCard, externalCard, Application data or Media Store)에
 * 저장시 파라미터 정보에 해당하는 값을 이용해서 경로를 조합한다.
 */
public class CameraPlugin extends BMCPlugin {

    private static final String CALLBACK = "callback";
    private static final String PICTURE_NAME = "picture_name";
    private static final String DIRECTORY = "directory";
    
    private BMCPermission requiredPermissions;
    JSONObject param;
    /**
     * Filled by afterPermissionCheck and read in onActivityResult. The root parameter of
     * executeWithParam shadows this field, so the incoming call is not stored here.
     */
    JSONObject root = new JSONObject();
    String callback = "";
    String target_directory_type = "external";
	String target_directory = "";
	String directory = "";
	String picture_name = "";
	String imagePath = "";
	boolean rotate = true; //default
	private final int REQ_CODE_PERMISSION_CAMERA = 141;
	private String url = "";
	/**
	 * Holds the incoming call so onRequestPermissionsResult can resume the capture after a
	 * permission prompt.
	 */
	private JSONObject data;
    
    private void returnData() throws JSONException {
    	JSONObject result = new JSONObject();
    	result.put("path", imagePath);

    	// Registers the saved file with the media store. The listener is empty, so the callback is
    	// sent without waiting for the scan.
    	MediaScannerConnection.scanFile(getActivity(), new String[] { imagePath }, null,
    			new MediaScannerConnection.OnScanCompletedListener() { public void onScanCompleted(String path, Uri uri) { } });
    	if(callback!=null){
    		result.put(CALLBACK, callback);
    		listener.resultCallback("callback", callback, result);
    	}
    }
        
    public void afterPermissionCheck(JSONObject data) {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputFileUri = null;
    	
        //setting output image file path
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N ){// SDK 24 미만
        	outputFileUri = Uri.fromFile(new File(url));
        }else{// SDK 24 이상
        	// From API 24 the camera app gets a content Uri from the app's FileProvider, plus read
        	// and write grants, because file Uris may not be shared across apps there. Earlier
        	// versions use a plain file Uri.
        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        	outputFileUri =  FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".fileprovider", new File(url));
        }
        
    	
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    	
        // 23251 is the request code that onActivityResult matches to finish this capture.
        startActivityForResultFromPlugin(intent, 23251);
    
    	try {
    		root.put(DIRECTORY, target_directory);
    		root.put(PICTURE_NAME, picture_name);
    		root.put("file_path", url);
    		root.put(CALLBACK, callback);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
 	protected void executeWithParam(JSONObject root) {
        this.data = root;
        try {
    		if(root.has("param")){
    			param = root.getJSONObject("param");
    			
    			if(param.has(CALLBACK))
    				this.callback = param.getString(CALLBACK);
    		
    			if(param.has("target_directory_type"))
    				this.target_directory_type = param.getString("target_directory_type");
    			
    			// directory takes precedence over target_directory when both are given.
    			if(param.has(DIRECTORY)){
    				this.directory = param.getString(DIRECTORY);
    				this.target_directory = this.directory;
    			}else if(param.has("target_directory")){
    				this.target_directory = param.getString("target_directory");
    			}
    		
    			if(param.has(PICTURE_NAME))
    				this.picture_name = param.getString(PICTURE_NAME);
    			
    			if(param.has("rotate"))
    				this.rotate = param.getBoolean("rotate");
    			
    			// Resolves the directory against target_directory_type, which defaults to external
    			// when the call omits it.
    			this.target_directory = FileUtil.getAbsolutePath(target_directory_type, target_directory);
    			
    			if(!this.target_directory.equals("")){
    			     url += this.target_directory;
    			     File folder = new File(this.target_directory);
    			     if (!folder.exists()) {
    			    	 folder.mkdirs();
    			     }
    			}
    			else{
    			     url += Environment.getExternalStorageDirectory().getAbsolutePath();
    			}
    			     
    			if(!this.picture_name.equals("")){
       		         // Adds a slash only when url does not already end in one: /pics plus a.jpg
       		         // and /pics/ plus a.jpg both give /pics/a.jpg.
       		         if( url.lastIndexOf("/")+1 == url.length() ){
       		        	 url += this.picture_name;
   		             }else {
   		            	 url += "/" + this.picture_name;
   		             }
    			}
    	        else {
    	        	 // Without picture_name, the file is named bizMOB_capture followed by the
    	        	 // current epoch milliseconds and .jpg.
    	        	 if( url.lastIndexOf("/")+1 == url.length() ){
    			    	 url += "bizMOB_capture" + System.currentTimeMillis() + ".jpg";
    			     }else {
    			    	 url += "/bizMOB_capture" + System.currentTimeMillis() + ".jpg";
    			     }
    	        }

    			// Builds the camera permission check with code 141. The close button's handler
    			// reports result false with permission denied to the caller.
    			this.requiredPermissions = new BMCPermission.Builder(getActivity(), REQ_CODE_PERMISSION_CAMERA, Manifest.permission.CAMERA)
        	    		.setFragment(getFragment())
        	    		.setPlugin(this)
        	    		.setDeniedMessage(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_camera_permission_guide")))
        	    		.setPositiveButton(getActivity().getString(ResourceUtil.getStringR(getActivity(), "txt_close")), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								JSONObject result = null;
								
								try {
									result = new JSONObject();
									result.put("result", false);
									result.put("error_message", "permission denied");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								listener.resultCallback("callback", callback, result);
								
							}
						})
        	    		.build();
    	        // When permission is already held, the capture starts now; otherwise it waits for
    	        // onRequestPermissionsResult.
    	        if(requiredPermissions.checkPermissions()) {
    	        	afterPermissionCheck(root);
    	        }
    		}
    	}catch(JSONException e){
    		e.printStackTrace();
    		try {
				JSONObject result = BMCUtil.exceptionMessageParser(param, e.getMessage());
					listener.resultCallback("error", "", result);
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    	}
	} 
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	switch (requestCode) {
		case 23251:
			// Any result other than RESULT_OK, such as the user backing out, reports result false
			// with cancelled and skips returnData.
			if(resultCode != Activity.RESULT_OK){
				try {
					JSONObject result = new JSONObject();
					result.put("result", false);
					result.put("error_message", "cancelled");
					listener.resultCallback("callback", callback, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			try {
				if(root != null && root instanceof JSONObject){
					// Makes sure the recorded directory exists before the path is used.
					if(root.has(DIRECTORY)
							&& root.has(PICTURE_NAME)){
						String directory = root.getString(DIRECTORY);
						
						File folder = new File(directory);
				        if (!folder.exists()) {
				        	folder.mkdirs();
				        }
					}
					
					imagePath = root.getString("file_path");
				}
				
				// Rotation reads and writes the same path, so the image is replaced in place.
				// returnData then runs only from the ROTATE_IMAGE callback, whatever result it
				// reports.
				if(rotate){
					JSONObject param = new JSONObject();
					JSONObject rotateRoot = new JSONObject();
					
					param.put("source_path_type", "absolute");
					param.put("source_path", imagePath);
					param.put("target_path_type", "absolute");
					param.put("target_path", imagePath);
					param.put("orientation", "0");
					param.put("callback", "");
					
					rotateRoot.put("id", "ROTATE_IMAGE");
					rotateRoot.put("param", param);

					getManager().executeInterfaceFromID("ROTATE_IMAGE", rotateRoot, new CompleteListener(){
						public void resultCallback(String type, String callback, JSONObject result) {
							try{
								returnData();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else{
					returnData();
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					JSONObject result = BMCUtil.exceptionMessageParser(param, e.getMessage());
					listener.resultCallback("error", "", result);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			break;
		default :
			break;	
    	}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	// Only the camera request code is handled. A grant resumes the capture with the stored
    	// call, while a denial or an empty result shows the denial dialog.
    	if(requestCode == requiredPermissions.getRequestCode()) {
    		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			afterPermissionCheck(data);
    		} else {
    			requiredPermissions.showDeniedDialog();
    		}
    	}
    }
    
}
