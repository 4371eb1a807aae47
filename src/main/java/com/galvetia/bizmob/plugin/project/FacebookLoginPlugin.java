/*
 * Runs a Facebook login or logout for the web layer. Each call reads callback and type, makes a
 * new CallbackManager, stores it in the public static field and registers a login callback on the
 * shared LoginManager, then starts the login or logs out. On successful login a Graph "me" request
 * fetches id, name and email, and that request's callback sends the reply. Cancel, error, a failed
 * profile fetch or an exception while starting each answer result false, with codes ERR0001,
 * ERR0002 and ERR0003. All answers are written into one response object made at the start of the
 * call.
 */
package com.galvetia.bizmob.plugin.project;

import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvetia.bizmob.core.plugin.BMCPlugin;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 페이스북 로그인
 */

public class FacebookLoginPlugin extends BMCPlugin {
    private static final String TAG = FacebookLoginPlugin.class.toString();
    /**
     * Replaced with a new manager on every call, so it always holds the one registered for the
     * latest request.
     */
    public static CallbackManager mCallbackManager = null;

    private JSONObject param = null;
    /**
     * Kept on the instance, so a request without "callback" or "type" reuses the value from an
     * earlier call.
     */
    private String callback = "";
    private String type = "";

    private LoginManager loginManager = null;
    private JSONObject responseData = null;

    @Override
    protected void executeWithParam(JSONObject data) {
        try {
            // Made fresh per call and filled by whichever callback finishes the request.
            responseData = new JSONObject();
            param = data.getJSONObject("param");

            if (param.has("callback")) {
                callback = param.getString("callback");
            }

            if (param.has("type")) {
                type = param.getString("type");
            }

            loginManager = LoginManager.getInstance();
            // A new manager is created and the callback registered before login starts, so the
            // login outcome reaches this request's callback.
            mCallbackManager = CallbackManager.Factory.create();

            loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onCancel() {
                    try {
                        responseData.put("result", false);
                        responseData.put("error_code", "ERR0001");
                        responseData.put("error_msg", "cancel");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    listener.resultCallback("callback", callback, responseData);
                }

                @Override
                public void onError(FacebookException exception) {
                    try {
                        responseData.put("result", false);
                        responseData.put("error_code", "ERR0002");
                        responseData.put("error_msg", exception.toString());
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    exception.printStackTrace();
                    listener.resultCallback("callback", callback, responseData);
                }
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The login itself succeeded; the reply waits for the asynchronous profile
                    // request.
                    GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // No profile came back: the reply is ERR0002 with the response's error
                            // text, or "null" when there is no response.
                            if (object == null) {
                                try {
                                    responseData.put("result", false);
                                    responseData.put("error_code", "ERR0002");
                                    responseData.put("error_msg", String.valueOf(response != null ? response.getError() : null));
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                                listener.resultCallback("callback", callback, responseData);
                                return;
                            }
                            try {
                                String name = "";
                                String id = "";
                                String email = "";

                                // Any field the profile lacks, such as email when it was not
                                // granted, is sent as an empty string.
                                if (object.has("name")) {
                                    name = object.getString("name");
                                }
                                if (object.has("id")) {
                                    id = object.getString("id");
                                }
                                if (object.has("email")) {
                                    email = object.getString("email");
                                }

                                responseData.put("result", true);
                                responseData.put("name", name);
                                responseData.put("id", id);
                                responseData.put("email", email);
                                // Empty error fields on success keep the reply shape the same as
                                // on failure.
                                responseData.put("error_code", "");
                                responseData.put("error_msg", "");
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            listener.resultCallback("callback", callback, responseData);
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putString("fields", "id,name,email");
                    graphRequest.setParameters(bundle);
                    graphRequest.executeAsync();
                }
            });

            // Login asks for public_profile and email; for logout this method itself sends no
            // reply, and any other type does nothing.
            if (type.equals("login")) {
                loginManager.logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
            } else if (type.equals("logout")) {
                loginManager.logOut();
            }
        } catch(Exception e) {
            // Reported as ERR0003 on the callback read so far, which may be empty or left from an
            // earlier call.
            e.printStackTrace();
            try {
                responseData.put("result", false);
                responseData.put("error_code", "ERR0003");
                responseData.put("error_msg", e.toString());
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            listener.resultCallback("callback", callback, responseData);
        }
    }
}
