/*
 * Sends one service request as a form-encoded HTTP POST and delivers the reply or an error object
 * to the plugin listener under the caller's callback name. executeWithParam reads the request,
 * optionally shows progress, may AES-encrypt the message body, and sends through the shared client
 * from HttpClientUtil. httpResponseHandler parses the reply, decrypts it when flagged, and posts
 * delivery to handler. Both paths share the fields trCode, callback, progress and start, and
 * finish by closing progress. Failures raised before or during sending are turned into an error
 * header and delivered from executeWithParam's finally block.
 */
package com.galvetia.bizmob.core.plugin;

import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.util.CryptoUtil;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.core.util.http.HttpClientUtil;
import com.galvetia.bizmob.core.util.log.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 설명
 *      service 호출
 * </pre>
 */
public class HttpPlugin extends BMCPlugin {
	private final String TAG = "HttpPlugin";
	
	/**
	 * Set on every call; it builds the request URL, picks the encryption exemption, and is read
	 * again by the response handler.
	 */
	private String trCode;
	/**
	 * Returned to the listener as the key, and stays "" when the request has no callback.
	 */
	private String callback = "";
	private int timeout = 0;
	/**
	 * When false, showProgress and dismissProgress send nothing.
	 */
	private boolean progress = false;
	/**
	 * Set to false only in executeWithParam's catch, which makes its finally block send
	 * errorMessage.
	 */
	private boolean resultFlag = true;
	private JSONObject errorMessage = new JSONObject();
	
	/**
	 * Milliseconds at which sending began. If an exception comes before it is set, it keeps its
	 * earlier value, initially 0, so the elapsed time is far above 200 and no wait happens.
	 */
	long start = 0;
	
	/**
	 * progress dismiss.
	 * @throws JSONException
	 */
	private void dismissProgress() throws JSONException{
		// Sends a close command to the PROGRESS_CONTROLLER interface. JSON build errors are
		// printed here rather than passed on.
		if(progress){
			try {
				BMCManager mobile = BMCManager.getInstance();
				
				JSONObject result = new JSONObject();
				JSONObject param = new JSONObject();
				param.put("type", "close");
				result.put("id", "PROGRESS_CONTROLLER");
				result.put("param", param);
			
				mobile.executeInterfaceFromID("PROGRESS_CONTROLLER", result, new CompleteListener(){
					public void resultCallback(String id, String key, JSONObject response){
						Logger.d(TAG, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + response.toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * progress show.
	 * @throws JSONException
	 */
	private void showProgress() throws JSONException{
		// Same as dismissProgress but with type "show".
		if(progress){
			try {
				BMCManager mobile = BMCManager.getInstance();
				
				JSONObject result = new JSONObject();
				JSONObject param = new JSONObject();
				param.put("type", "show");
				result.put("id", "PROGRESS_CONTROLLER");
				result.put("param", param);
			
				mobile.executeInterfaceFromID("PROGRESS_CONTROLLER", result, new CompleteListener(){
					public void resultCallback(String id, String key, JSONObject response){
						Logger.d(TAG, "[RESPONSE] PROGRESS_CONTROLLER, resultCallback(), result = " + response.toString());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 기본 생성자. <br>
	 */
	public HttpPlugin(){
		
	}
	
	/**
	 * Plugin을 실행한다. <br>
	 */
	@Override
	public void executeWithParam(JSONObject object) {
		try {
			// Without "param", nothing is sent, but the finally block still runs.
			if (object.has("param")) {
				JSONObject param = object.getJSONObject("param");
				
				// TR Code
				trCode = param.getString("trcode");
				
				// Callback
				if (param.has("callback")) {
					callback = param.getString("callback");
				}
				
				// read timeout
				if(param.has("read_timeout")){
					timeout = param.getInt("read_timeout");
					// read_timeout and progress are both required. A missing one throws a plain
					// Exception that becomes error CE0001 carrying the message text.
					HttpClientUtil.setReadTimeOut(timeout);
				}else{
					throw new Exception("read_timeout not found");
				}
				
				// progress
				if(param.has("progress")){
					progress = param.getBoolean("progress");
					// Paired with dismissProgress in the finally block and in the response
					// handler.
					showProgress();
				}else{
					throw new Exception("progress not found");
				}
				
				// 서비스 실행 시작 시간.
				start = System.currentTimeMillis();
				
				// message 파라미터로 부터 메세지를 익스트랙트한다.
				JSONObject message = param.getJSONObject("message");
				// message must contain a header object, or the JSONException ends up as CE0001.
				JSONObject header = message.getJSONObject("header");
				
				// 암호화 전문 사용 여부
				boolean isCryption = false;
				
				// useEncryptedComm=false 이면 false
				if(AppConfig.useEncryptedComm){
					// ZZ0010, ZZ0008 전문은 암호화하지 않음
					if(trCode.equals("ZZ0010") || trCode.equals("ZZ0008")){
						// These two codes are always sent in plain text, and the response handler
						// skips decryption for the same two codes.
						isCryption = false;
					}else{
						isCryption = true;
					}
				}		
				
				// Sent in the plain header so the receiver can tell whether body is ciphertext.
				header.put("is_cryption", isCryption);
				message.put("header", header);				
				
			    // set requestURL
				param.put("requestURL", getManager().getSetting().getServerURL() + trCode +".json");
								
				String sMessage = message.toString();				
				// The URL is the configured server URL followed by the code, for example trCode
				// ZZ0008 gives the server URL plus "ZZ0008.json".
				String requestURL = param.getString("requestURL");
				Logger.i(TAG, "isEncrypted : " + isCryption);
				Logger.i(TAG, "requestURL : " + requestURL);
				Logger.i(TAG, "before encrypt, message : " +sMessage);
				
				if(isCryption){
					JSONObject body = message.getJSONObject("body");
					// Only body is replaced. {"header":{...},"body":{...}} becomes
					// {"header":{...},"body":"<ciphertext>"}, and the header stays readable.
					message.put("body", CryptoUtil.encodeAES256(BMCInit.AES_KEY, body.toString()));
					
					sMessage = message.toString();					
					Logger.i(TAG, "after encrypt, message : " +sMessage);
				}				
				
				HttpPost post = new HttpPost(requestURL);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// The whole message travels as a single form field named "message", URL-encoded as
				// UTF-8.
				params.add(new BasicNameValuePair("message", sMessage));
				
				// execute below is synchronous and calls httpResponseHandler before it returns.
				// Connection and timeout exceptions it throws land in the catch below.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));				
				
				// 서버 통신 실행  
				HttpClientUtil.getHttpClient().execute(post, httpResponseHandler);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The error object has the same shape as a server reply: header.result false,
			// error_code, error_text and an empty body.
			JSONObject errMsg = new JSONObject();
			JSONObject header = new JSONObject();
			
			try {
				errMsg.put("header", header);
				errMsg.put("body", new JSONObject());
				
				header.put("result", false);
				
				// The order matters because every exception type checked before the plain
				// IOException branch is itself an IOException in Apache HttpClient. For example,
				// status 404 gives "HE0404".
				if (e instanceof HttpResponseException) {
					header.put("error_code", "HE0"+((HttpResponseException)e).getStatusCode());
					header.put("error_text", e.getMessage());
				}
				else if(e instanceof ConnectTimeoutException){
					header.put("error_code", "NE0001");
					header.put("error_text", e.getMessage());
				}
				else if(e instanceof HttpHostConnectException){
					header.put("error_code", "NE0001");
					header.put("error_text", e.getMessage());
				}
				else if(e instanceof SocketTimeoutException){
					header.put("error_code", "NE0002");
					header.put("error_text", "SocketTimeoutException");
				}
				else if(e instanceof IOException){
					header.put("error_code", "NE0003");
					header.put("error_text", e.getMessage());
				}
				else if(e instanceof NullPointerException){
					header.put("error_code", "CE0001");
					header.put("error_text", "NullPointerException");
				}
				else {
					header.put("error_code", "CE0001");
					header.put("error_text", e.getMessage());
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			// Kept in a field so the finally block can deliver it after progress is closed.
			errorMessage = errMsg;
			resultFlag = false;
		}finally{
			// 시작 후 최소 200ms 가 지나도록 대기한 뒤 progress 를 닫는다.
			long curTime = System.currentTimeMillis();
			// Keeps progress visible for at least 200 ms. With 50 ms elapsed it sleeps 150 ms; at
			// 0 ms or 200 ms or more it does not wait.
			if(curTime - start < 200 && curTime - start > 0) {
				try { Thread.sleep(200 - (int)(curTime - start)); } 
				catch (InterruptedException e) {} 
			}
			
			try {
				// On a successful send the response handler has already closed progress, so the
				// close command can go out more than once.
				dismissProgress();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(!resultFlag){
				// Errors are delivered here on the calling thread, not through handler.
				listener.resultCallback("callback", callback, errorMessage);
			}
		}
	}
		
	/**
     * 응답 데이터를 처리하는 핸들러. <br>
     */
    ResponseHandler<String> httpResponseHandler = new ResponseHandler<String>() {

        // Runs inside execute on the sending thread. It only parses the reply and hands delivery
        // to handler; the return value carries nothing.
        @Override
        public String handleResponse(final HttpResponse httpResponse) throws ClientProtocolException, IOException {	        	
        	try {
				// Closes progress as soon as any reply arrives, and the finally block below closes
				// it again after the 200 ms minimum.
				dismissProgress();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				int statusCode = httpResponse.getStatusLine().getStatusCode();				
				
				// 정상일 경우
				if (statusCode == HttpStatus.SC_OK) {	                
					// The entity is read fully and must be a JSON object. Otherwise the
					// JSONException goes to the manager's "error" callback and the listener gets
					// no reply.
					final JSONObject body = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
					
					Logger.d(TAG,"HttpResponse (" + trCode + "), response obj = " + body.toString());
					
					// 실제 UI 를 업데이트하기 위해서 handler 에게 작업을 넘김
					handler.post(new Runnable() {							
						@Override
						public void run() {
							try {
								JSONObject header = null;
								boolean isEncrypted = false;
								
								// exist header field
								if (body.has("header")) {
									header = body.getJSONObject("header");
									
									if(header.has("is_cryption"))
										isEncrypted = header.getBoolean("is_cryption");		            				
								}
								
								// Decrypts only when the reply's own header says is_cryption is
								// true and the code is not one of the exempt ones.
								if(isEncrypted && !trCode.equals("ZZ0010") && !trCode.equals("ZZ0008")) {
									if (body.has("body")) {
										// The encrypted body must be a string; a nested object
										// here throws JSONException.
										String strBody = body.getString("body");
										
										String decBody = "";		
										
										try {
											// If decryption fails, decBody stays empty and the
											// JSONObject parse below throws. That is caught at the
											// end and sent to the manager's "error" callback.
											decBody = CryptoUtil.decodeAES256(BMCInit.AES_KEY, strBody);							
										} catch (NoSuchAlgorithmException e) {
											e.printStackTrace();
										} catch (NoSuchPaddingException e) {
											e.printStackTrace();
										} catch (InvalidKeyException e) {
											e.printStackTrace();
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} catch (IllegalBlockSizeException e) {
											e.printStackTrace();
										} catch (BadPaddingException e) {
											e.printStackTrace();
										} catch (InvalidAlgorithmParameterException e) {
											e.printStackTrace();
										}
										
										// Rebuilt as the original header plus the decrypted body,
										// so the listener sees the same shape as for plain
										// replies.
										JSONObject tmp = new JSONObject(decBody);	
										JSONObject body2 = new JSONObject();
										body2.put("header", header);
										body2.put("body", tmp);
										
										listener.resultCallback("callback", callback, body2);
									}
									else{
										// The flag is set but there is no body, so the reply is
										// passed on unchanged.
										listener.resultCallback("callback", callback, body);
									}								
								}
								else {
									listener.resultCallback("callback", callback, body);
								}
							} catch (IllegalStateException e) {
								// Only printed; the listener gets no callback in this case.
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
								
								getManager().sendCallback("error", "", new JSONObject());
							}
						}
					});
				}else{	// 정상이 아닐 경우
					// 실제 UI 를 업데이트하기 위해서 handler 에게 작업을 넘김
					handler.post(new Runnable() {
						@Override
						public void run() {
							JSONObject body = new JSONObject();
							JSONObject header = new JSONObject();
							
							try {
								body.put("header", header);
								body.put("body", new JSONObject());
								
								header.put("result", false);
								// Any status other than 200 maps to "HE0" plus the status, for
								// example 500 gives "HE0500".
								header.put("error_code", "HE0"+httpResponse.getStatusLine().getStatusCode());
								header.put("error_text", "HTTP Response Error");
								
								listener.resultCallback("callback", callback, body);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				
				// The result is always delivered through callbacks, so null is returned.
				return null;
			} catch (ParseException e) {
					e.printStackTrace();
					
					getManager().sendCallback("error", "", new JSONObject());
					
					return null;
			} catch (JSONException e) {
					e.printStackTrace();
					
					getManager().sendCallback("error", "", new JSONObject());
					
					return null;
			}finally{
				// 시작 후 최소 200ms 가 지나도록 대기한 뒤 progress 를 닫는다.
				long curTime = System.currentTimeMillis();
				// Same 200 ms minimum as in executeWithParam. The sleep blocks the thread that
				// called execute.
				if(curTime - start < 200 && curTime - start > 0) {
					try { Thread.sleep(200 - (int)(curTime - start)); } 
					catch (InterruptedException e) {} 
				}
				try {
					dismissProgress();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
