package com.galvetia.bizmob.core.util.res;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.galvetia.bizmob.core.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * ImageUtil.java
 * 
 * Bizmob imageUtil Class
 *
 */
public class ImageUtil {
	/**
	 * Any mode value other than 2 to 5 is handled as MODE_LOCAL by getDrawable.
	 */
	public static final int MODE_LOCAL = 1;
	public static final int MODE_ASSETS = 2;
	public static final int MODE_HTTP = 3;
	public static final int MODE_EXTERNAL = 4;
	public static final int MODE_ABSOLUTE = 5;

	public static String ROOT_PATH = "/data/data/com.galvetia.bizmob/";
	/**
	 * Read once, when the class loads.
	 */
	public static String ROOT_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static String CONTENT_ROOT = "contents";
	public static String ABSOLUTE_URL = "";

	public static String ASSET_ROOT = "file:///android_asset/";
	public static String RESOURCE_URL = "http://127.0.0.1:8080/Repository/";
	public static String EXTERNAL_RESOURCE_URL = "bizMOB/";
	
	/**
	 * Each drawable gets this density only when it is created, so a change affects only drawables
	 * loaded afterwards.
	 */
	public static int screenDensity = 240; // default 240

	public static Drawable LoadImageFromWebOperations(String url, Context context) throws IOException {
		Logger.i("resource URL", "resource URL : "+url);
		BitmapDrawable d = null;
        
        InputStream is = null;
        try {
            // The cast requires the URL to yield an HttpURLConnection; HTTPS connections qualify.
            URLConnection conn = (HttpURLConnection)new URL(url)
            	.openConnection();
            conn.connect();
            is = conn.getInputStream();
            d = new BitmapDrawable(context.getResources(), is);
            d.setTargetDensity(screenDensity);
            
        } catch (IOException ex) {
        	// An IOException reaches the caller, while any other exception, such as a failed cast,
        	// is printed and the method returns null.
        	throw ex;
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// A failure while closing also reaches the caller as an IOException.
        	if(is!=null)
        		is.close();
        }

        return d;
    }
	
	public static Drawable getDrawable(int mode, String path, Context context) throws IOException {
		Drawable drawable;
		
		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			switch (mode) {
			case MODE_ASSETS:
				// For example, path "img/a.png" opens the asset "contents/img/a.png".
				drawable = getDrawableAsset(CONTENT_ROOT + "/" + path, context);
				break;
			case MODE_HTTP:
				drawable =  LoadImageFromWebOperations(RESOURCE_URL + CONTENT_ROOT + "/" + path, context);
				break;
			case MODE_EXTERNAL:
				drawable = getDrawableFile(ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + path, context);
				break;
			case MODE_ABSOLUTE:
				// ABSOLUTE_URL is joined with File.separator, so it should be stored without a
				// trailing slash, as ImageWrapper.setMode does.
				drawable = LoadImageFromWebOperations(ABSOLUTE_URL + File.separator + path, context);
				break;
			case MODE_LOCAL:
			default:
				drawable = getDrawableFile(ROOT_PATH + CONTENT_ROOT + "/" + path, context);
				break;
			}
		}else{
			drawable = LoadImageFromWebOperations(path, context);
		}
		
		return drawable;
	}
	
	public static Drawable getDrawableAsset(String path, Context context) throws IOException {

		// A missing asset throws IOException here, before anything is decoded.
		InputStream is = context.getAssets().open(path);
		BitmapDrawable drawable;
		try {
			drawable = new BitmapDrawable(context.getResources(), is);
		} finally {
			is.close();
		}
		// The density is set after the stream is closed, since decoding has already finished.
		drawable.setTargetDensity(screenDensity);

		return drawable;
	}
	
	public static Drawable getDrawableFile(String path, Context context) throws FileNotFoundException{
		
		// A missing file throws FileNotFoundException to the caller; only errors while closing are
		// caught and printed.
		InputStream in = new FileInputStream(new File(path));
		BitmapDrawable drawable;
		try {
			drawable = new BitmapDrawable(context.getResources(), in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		drawable.setTargetDensity(screenDensity);
		
		return drawable;
	}
	
	public static String getUri(int mode, String path) {
		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			switch (mode) {
			case MODE_ASSETS:
				Logger.i("ImageUtil", "file:///android_asset/" + CONTENT_ROOT + "/" + path);
				return "file:///android_asset/" + CONTENT_ROOT + "/" + path;
			case MODE_HTTP:
				Logger.i("ImageUtil", RESOURCE_URL + CONTENT_ROOT + "/" + path);
				return RESOURCE_URL + CONTENT_ROOT + "/" + path;
			case MODE_EXTERNAL:
				Logger.i("ImageUtil", ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + path);
				return "file://" + ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + path;
			case MODE_ABSOLUTE:
				Logger.i("ImageUtil", path);
				// Only the relative path is logged, not the returned URL.
				return ABSOLUTE_URL + File.separator + path;
			case MODE_LOCAL:
				Logger.i("ImageUtil", "file:///" + ROOT_PATH + CONTENT_ROOT + "/" + path);
				return "file://" + ROOT_PATH + CONTENT_ROOT + "/" + path;
			default:
				Logger.i("ImageUtil", "file:///" + ROOT_PATH + CONTENT_ROOT + "/" + path);
				return "file:///" + ROOT_PATH + CONTENT_ROOT + "/" + path;
			}
		}
		
		// Full http or https URLs are returned unchanged, whatever the mode.
		return path;
	}

	/**
	 * ImageWrapper.setMode calls these three setters when it switches mode.
	 */
	public static void setAbsoluteUrl(String absoluteUrl) {
		ABSOLUTE_URL = absoluteUrl;
	}

	public static void setExternalResourceUrl(String url) {
		EXTERNAL_RESOURCE_URL = url;
	}
	
	public static void setResourceUrl(String url) {
		RESOURCE_URL = url;
	}
}
