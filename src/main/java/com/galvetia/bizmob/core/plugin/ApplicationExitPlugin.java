/*
 * Resets the app to its launcher screen: it clears the download location, reads an optional kill
 * type from the call, and starts the launcher activity with that value as an extra. The download
 * cleanup runs before the intent is sent, whether or not the parameters parse.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 다운로드 폴더를 삭제하고 런처 액티비티로 이동한다.
 */
public class ApplicationExitPlugin extends BMCPlugin{

	private final String TAG = "ApplicationExitPlugin";
	/**
	 * @param root   플러그인 호출에 필요한 파라미터
	 */
	@Override
	protected void executeWithParam(JSONObject root){
		//다운로드 폴더를 삭제처리 한다.
		AbstractDownloadService.setDownloadPath(BMCLocalFileProvider.URI_PREFIX + Def.ROOT_DOWNLOAD_DIR);
		String path = BMCLocalFileProvider.URI_PREFIX + Def.ROOT_DOWNLOAD_DIR;
		
		File dir = new File(path);
	
		if (dir.exists()){
			FileUtil.delete(dir);
			Logger.i(TAG, "delete : "+BMCLocalFileProvider.URI_PREFIX + Def.ROOT_DOWNLOAD_DIR);
		}
		
		// This stays empty when root is null, has no param, lacks kill_type, or fails to parse, so
		// the launcher always receives a kill_type extra.
		String param = "";
    	
        if(root != null){
        	try {
	        	// params 가져오기
	    		JSONObject params = null;
	            
	            if(root.has("param")){
	               params = root.getJSONObject("param");
	               if(params.has("kill_type"))
	            	   param = params.getString("kill_type");
	               
	            }
			} catch (JSONException e) {
			
				e.printStackTrace();
			}
    		
        }
		 
		Class<?> cls = BMCInit.LAUNCHER_ACTIVITY;
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("kill_type", param);
		
		// CLEAR_TOP finishes the activities above an existing launcher instance, and SINGLE_TOP
		// hands the intent to that instance instead of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getActivity().startActivity(intent);
	}
}
