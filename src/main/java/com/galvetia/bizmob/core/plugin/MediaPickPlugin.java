/*
 * Lets a caller pick one media item from the device and reports it back through a named callback.
 * handle reads the callback name and the wanted types from the request's param object, keeps the
 * callback in a field and launches an ACTION_PICK activity. onActivityResult later matches the
 * request code, reads the chosen item's path and size through getImageInfo, and passes a result
 * flag with an images array to the listener. The callback field links the two calls, so handle
 * must run before a result can be delivered.
 */
package com.galvetia.bizmob.core.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonObject2;

public class MediaPickPlugin extends BMCPlugin {
	private static final String CALLBACK = "callback";
	/**
	 * Request code that lets onActivityResult tell this plugin's picker result apart from others.
	 */
	private static final int MEDIA_PICK = 23252;
	/**
	 * Set in handle and read in onActivityResult; while null, a returned result is dropped.
	 */
	String callback = null;
	
	@Override
	protected void handle(JsonObject2 obj) {
		try {
			if(obj.has("param")) {
				JSONObject paramObj = obj.getJSONObject("param"); 
				// getString throws when the callback key is absent, which the outer catch logs, so
				// no picker opens.
				callback = paramObj.getString(CALLBACK);
				
				JSONArray typeList = new JSONArray();
				if(paramObj.has("type_list")) {
					typeList = paramObj.getJSONArray("type_list");
				}
				
				String mime = "image/*";
				if(typeList != null && typeList.length()>0) {
					String type = "";
					for(int i=0; i<typeList.length(); i++) {
						String t = typeList.getString(i);
						if(t.equals("image")) {
							type += "image/* ";	
						} else if(t.equals("video")) {
							type += "video/* ";	
						} else {
							type += t + " ";	
						}
					}
					mime = type.trim();
				}
				
				Intent photo = new Intent(Intent.ACTION_PICK);
				// Several types go under "*/*" as EXTRA_MIME_TYPES: a space-joined list is no MIME type.
				String[] mimes = mime.split(" ");
				photo.setType(mimes.length == 1 ? mime : "*/*");
				if (mimes.length > 1) photo.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
				startActivityForResult(photo, MEDIA_PICK);
				photo.putExtra(CALLBACK, callback);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the query or a column lookup throws, since the exception is caught here.
	 */
	public JSONObject getImageInfo(Uri uri){
	    String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
	    Cursor cursor = null;
	    JSONObject fileData = null;
	    try {
	        cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
	        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        int column_index_size = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
	        if(cursor.getColumnCount() > 0){
	            cursor.moveToFirst();

	            int size = cursor.getInt(column_index_size);
	            String fullPath = cursor.getString(column_index_data);
	            // For "/storage/x/a.jpg" the last slash is at index 10, so the name is "a.jpg".
	            String name = fullPath.substring(fullPath.lastIndexOf("/") == -1 ? fullPath.length() : fullPath.lastIndexOf("/") + 1);
	            fileData = new JSONObject();
				try {
					fileData.put("uri", fullPath);
					fileData.put("filename", name);
					fileData.put("size", String.valueOf(size));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if(cursor != null) cursor.close();
	    }
	    return fileData;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, empty data and other request codes fall through without calling the
		// listener.
		if (requestCode==MEDIA_PICK && data != null && resultCode == Activity.RESULT_OK && callback!= null) {
			Uri selectedImageUri = data.getData();
			
			JsonObject2 callbackObject = new JsonObject2();
			
			try {
				JSONObject imageObject = getImageInfo(selectedImageUri);				
				JSONArray images = new JSONArray();
				
				// The array goes into the object by reference, so adding the item after the put
				// still shows up in the result.
				if(imageObject != null) {
					callbackObject.put("result", true);
					callbackObject.put("images", images);
					images.put(imageObject);
				} else {
					callbackObject.put("result", false);
					callbackObject.put("images", images);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Reached even if building the object threw, so the listener gets whatever fields were
			// set.
			getListener().onResult(CALLBACK, callback, callbackObject);
		}
	}
}
