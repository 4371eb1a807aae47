/*
 * Runs a card-based login for the web layer. executeWithParam reads callback and type from the
 * request's param object. It then sets up the shared SCardAuthManager with client values from
 * string resources, and starts authentication when type is "login". The outcome comes back through
 * onActivityResult, which turns the returned extras into a JSON result and hands it to the
 * listener under the stored callback name. resultData is only created in executeWithParam, so that
 * call must come before any activity result is handled.
 */
package com.galvetia.bizmob.plugin.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvetia.bizmob.core.plugin.BMCPlugin;
import log.AppLog;
import app.web.BaseWebFragment;

import jp.co.burgerkingjapan.R;

import scardauth.SCardAuthResponseListener;
import scardauth.SCardAuthManager;

import scardutil.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import scardtoken.AccessTokenResult;

public class BelreLorPlugin extends BMCPlugin implements SCardAuthResponseListener {

    private static final String TAG = BelreLorPlugin.class.toString();

    private JSONObject param;
    private JSONObject resultData;
    private String callback = "";
    private String type = "";
    private SCardAuthManager sCardManager;

    /**
     * Registers this plugin as the fragment's running task, then starts the manager's
     * authentication flow; getFragment() must be a BaseWebFragment or the cast throws.
     */
    private void logIn() {
        ((BaseWebFragment) getFragment()).setRunningTask(this);
        sCardManager.requestAuth(getActivity());
    }

    @Override
    public void SCardAuthResFail(int reqCd, Object res, int errCd, String errMsg) {
        AppLog.debug(TAG, "SCardAuthResFail");
        AppLog.debug(TAG, "reqCd : " + reqCd);
    }

    @Override
    public void SCardAuthResSucc(int reqCd, Object res) {
        // Only request code 1 is read as a token result, since the response object is cast to
        // AccessTokenResult; other codes are ignored.
        if (reqCd == 1) {
            AccessTokenResult mAccessTokenResult = (AccessTokenResult) res;
            String accessToken = mAccessTokenResult.getAccessToken();
            AppLog.debug(TAG, "accessToken : " + accessToken);
        }
    }

    @Override
    protected void executeWithParam(JSONObject data) {
        try {
            // A missing "param" throws here, so the manager is never set up and nothing is sent
            // back.
            this.param = data.getJSONObject("param");

            this.resultData = new JSONObject();

            // When a key is absent, callback and type keep their previous values (empty on a new
            // instance); an empty type means no login starts.
            if (param.has("callback")) {
                this.callback = param.getString("callback");
            }

            if (param.has("type")) {
                this.type = param.getString("type");
            }

            String clientId = getActivity().getString(R.string.belrelor_client_id);
            String clientSecret = getActivity().getString(R.string.belrelor_client_secret);
            String svcId = "1T2E3S4T";
            String pushUrl = getActivity().getString(R.string.belrelor_redirect_url);

            sCardManager = SCardAuthManager.getInstance();
            // 1. 멤버 변수 셋업
            sCardManager.init(getActivity(), true, clientId, clientSecret, svcId, pushUrl);

            if (getActivity().getPackageName().endsWith(".dev")) {
                sCardManager.setDebugMode(true);
            }
            
            // 2. 로그인 프로세스 시작
            if (this.type.equals("login")) {
                logIn();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, "onActivityResult");
        // Only request code 900 with RESULT_OK and a non-null intent produces a callback;
        // cancelled or other results send nothing to the page.
        if (requestCode == 900) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle mBundle = data.getExtras();
                    String SCARD_RT_CODE = mBundle.getString("scardrtcode");
                    String SCARD_RT_MSG = mBundle.getString("scardrtmsg");
                    String SCARD_RT_DATA = mBundle.getString("scardrtdata");
                    try {
                        // An empty data string is reported as failure, with auth_code "" and
                        // result false; the returned code and message are passed through either
                        // way.
                        if (StringUtils.isEmpty(SCARD_RT_DATA)) {
                            resultData.put("auth_code", "");
                            resultData.put("result_msg", SCARD_RT_MSG);
                            resultData.put("result_code", SCARD_RT_CODE);
                            resultData.put("result", false);
                        }
                        else {
                            //성공
                            resultData.put("auth_code", SCARD_RT_DATA);
                            resultData.put("result_msg", SCARD_RT_MSG);
                            resultData.put("result_code", SCARD_RT_CODE);
                            resultData.put("result", true);
                        }
                        listener.resultCallback("callback", this.callback, resultData);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                } 
            }
        }
    }
}
