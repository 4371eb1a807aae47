package com.galvetia.bizmob.core.plugin;

import android.content.Intent;

import org.json.JSONObject;

/**
 * 개발자가 정의하여 사용하는 플러그인은 BMCPlugin 을 상속하고 해당 인터페이스를 참고 <br>
 * */

public interface BMCPluginInterface {

    public void result(JSONObject root);
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent);
    
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

}
