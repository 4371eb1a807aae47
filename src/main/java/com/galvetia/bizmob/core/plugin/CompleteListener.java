package com.galvetia.bizmob.core.plugin;

import org.json.JSONObject;

/**
 * 개발자가 정의하여 사용하는 플러그인에서 callback 메소드는 해당 인터페이스를 참고 <br>
 * */
public interface CompleteListener {

	public void resultCallback(String type, final String callback, final JSONObject result);
}
