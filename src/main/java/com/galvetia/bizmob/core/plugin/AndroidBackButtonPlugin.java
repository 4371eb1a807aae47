/*
 * Applies a web page's request to turn its own back-key handling on or off to the hosting
 * fragment. While a popup view is shown the setting goes to the popup back action, and otherwise
 * to the page back action.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 동적으로 Back Button을 컨트롤 한다.
 */
public class AndroidBackButtonPlugin extends BMCPlugin{

    
	@Override
	public void executeWithParam(JSONObject root){
        
		try{
		    // This stays false, which turns the handler off, unless the call is
		    // HARDWARE_BACKBUTTON with a param. A missing id or useBackEvent throws, and nothing
		    // is applied.
		    boolean backEvent = false;
	        
            if(root.getString("id").equals("HARDWARE_BACKBUTTON") 
                    && root.has("param")){
               JSONObject param = root.getJSONObject("param");
               
               backEvent = param.getBoolean("useBackEvent");
            }
		    
            if (getFragment() != null) {
                if(((BMCFragment)getFragment()).showingPopupView) {
                    ((BMCFragment)getFragment()).setPopupBackAction(backEvent);
                } else {
                    ((BMCFragment)getFragment()).setBackAction(backEvent);
                }
            }
			
		} catch(JSONException e){
			e.printStackTrace();
		} 
	}
	
}
