/*
 * Opens ImageViewerActivity for one image and relays the viewer's result to the script callback.
 * executeWithParam resolves the image path, checks that the file exists, and either starts the
 * viewer or reports result false at once; onActivityResult later sends the JSON the viewer
 * returned, using the callback field stored by the launching call.
 */
package com.galvetia.bizmob.core.plugin;

import android.content.Intent;
import android.os.Environment;

import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.res.ImageUtil;
import com.galvetia.bizmob.core.view.image.ImageViewerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 이미지 뷰어 화면을 띄워 이미지를 디스플레이한다.
 */
public class ImageViewPlugin extends BMCPlugin 
{
    private final String PARAM = "param";
    
	private String callback = "";
	
	@Override
	protected void executeWithParam(JSONObject dataObj)
	{
		try
		{
			JSONObject param = dataObj.getJSONObject(PARAM);
			
			String filePath = "";
			String source_path = "";
			String path_type = "";
			String orientation = "";
			boolean isExternal = false;
			
			if(param.has("target_path"))
				filePath = param.getString("target_path");
			
			if(param.has("is_external"))
				isExternal = param.getBoolean("is_external");

			if (param.has("callback"))
			{
				callback = param.getString("callback");
			}
			
			if(param.has("source_path"))
			{
				source_path = param.getString("source_path");
			}
			
			if(param.has("source_path_type"))
			{
				path_type = param.getString("source_path_type");
			}
			
			if(param.has("orientation"))
			{
				orientation = param.getString("orientation");
			}
			
			try
			{
				// External paths get the external storage root prefixed unless already under it;
				// otherwise a non-empty source_path is resolved with its type, and a bare
				// target_path is placed under ImageUtil.ROOT_PATH.
				if(isExternal)
				{
					if(!filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
						filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
				}
				else
				{
					if(source_path != null && source_path.length() > 0)
					{
						filePath = FileUtil.getAbsolutePath(path_type, source_path);
					}
					else if(!filePath.startsWith(ImageUtil.ROOT_PATH))
					{
						filePath = ImageUtil.ROOT_PATH + filePath;
					}
				}
				
				Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
				intent.putExtra("imgPath", filePath);
				intent.putExtra("orientation", orientation);
				intent.putExtra("callback", callback);
				intent.putExtra("useCloseButton", true);

				// A missing file is reported through the callback and the viewer is not started.
				if(!FileUtil.fileExist(filePath))
				{
					try
					{
						JSONObject retVal = new JSONObject();
						retVal.put("result", false);
						retVal.put("error_message", "The file does not exit. path = " + filePath);
						listener.resultCallback("callback", callback, retVal);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					startActivityForResultFromPlugin(intent, 23257);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		String retString = null;
		JSONObject retVal = null;
		
		try
		{
			retString = data.getStringExtra("message");
			// The viewer's "message" extra is parsed as JSON; if it does not parse, null is sent
			// to the callback.
			retVal = new JSONObject(retString);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		listener.resultCallback("callback", callback, retVal);
	}
}
