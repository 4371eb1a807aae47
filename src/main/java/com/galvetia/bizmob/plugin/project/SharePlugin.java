/*
 * Opens the system share chooser with a URL as plain text. executeWithParam reads the url and an
 * optional chooser title, "Share" by default, from the request's param object and starts an
 * ACTION_SEND chooser.
 */
package com.galvetia.bizmob.plugin.project;

import android.content.Intent;

import com.galvetia.bizmob.core.plugin.BMCPlugin;

import org.json.JSONObject;

public class SharePlugin extends BMCPlugin {

	@SuppressWarnings("unused")
	private static final String TAG = SharePlugin.class.toString();
	
	
	private JSONObject param = null;
	private String callback = "";
	private String url = "";
	private String title = "Share";
	
	@Override
	protected void executeWithParam(JSONObject data) {
		
		try {
			
			
			// A missing "param" throws here and the exception is only printed; nothing is reported
			// back to the page.
			this.param  = data.getJSONObject("param");
			
			if(param.has("callback")){
				this.callback = param.getString("callback");
			}
			
			if(param.has("url")){
				url = param.getString("url");
			}
			
			if (param.has("title")) {
				title = param.getString("title");
			}
						
			Intent newIntent = new Intent(Intent.ACTION_SEND);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.setType("text/plain");
			newIntent.putExtra(Intent.EXTRA_TEXT, url);
			getActivity().startActivity(Intent.createChooser(newIntent, title));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
