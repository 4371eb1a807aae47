/*
 * Reads the content mode number from the BMCManager settings and hands it to ImageUtil for loading
 * images and building URIs. setMode stores the mode and, for remote, external and absolute modes,
 * first copies the matching root from the settings into ImageUtil.
 */
package com.galvetia.bizmob.core.util.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galvetia.bizmob.core.manager.BMCManager;

import java.io.IOException;

/**
 * bizMOB Image Wrapper
 *
 */
public class ImageWrapper {
	
	public static Drawable getDrawable(String path, Context context) throws IOException {
		// The stored mode string is parsed on every call, even for http paths, so a non-numeric
		// setting throws NumberFormatException.
		return ImageUtil.getDrawable(Integer.parseInt(BMCManager.getInstance().getSetting().getContentsMode()), path, context);
	}

	public static Drawable getDrawableAsset(String path, Context context) throws IOException {
		return ImageUtil.getDrawableAsset(path, context);
	}

	public static String getUri(String path) {
		// The prefix is checked before parsing, so full URLs never need a valid mode.
		if (!path.startsWith("http://") && !path.startsWith("https://")) {
			return ImageUtil.getUri(Integer.parseInt(BMCManager.getInstance().getSetting().getContentsMode()), path);
		}
		
		return path;
	}

	public static void setMode(int mode) {
		BMCManager manager = BMCManager.getInstance();

		if (mode == ImageUtil.MODE_HTTP) {
			String url = manager.getSetting().getContentsURL();
			// A trailing slash is added so that CONTENT_ROOT becomes a separate path segment; for
			// example, "bizMOB" becomes "bizMOB/".
			if (!url.endsWith("/")) {
				url += "/";
			}

			ImageUtil.setResourceUrl(url);
			
		} else if(mode == ImageUtil.MODE_EXTERNAL) {
			String url = manager.getSetting().getContentsExternalRoot();
			if (!url.endsWith("/")) {
				url += "/";
			}

			ImageUtil.setExternalResourceUrl(url);
		}else if(mode == ImageUtil.MODE_ABSOLUTE) {
			// Kept as is, because ImageUtil adds File.separator itself.
			ImageUtil.setAbsoluteUrl(manager.getSetting().getAbsoluteUrl());
		}
		
		// Stored for every mode value, including ones without a root to copy.
		manager.getSetting().setContentsMode(String.valueOf(mode));
	}
}
