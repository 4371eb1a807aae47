/*
 * Reads or updates the current Amazon Pinpoint endpoint for the web layer, chosen by param.type.
 * get_endpointId returns the endpoint id; get returns the local endpoint as JSON and then fetches
 * the remote one only to log it; set with subType login or push sends a user id or a ReceivePush
 * attribute through updateEndpoint. The PinpointManager is fetched from SlideFragmentActivity on
 * every call. JSON and AWS client failures go to sendFailure, which reports result false unless
 * result already holds a value.
 */
package com.galvetia.bizmob.plugin.project;

import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.services.pinpoint.model.EndpointRequest;
import com.amazonaws.services.pinpoint.model.EndpointUser;
import com.amazonaws.services.pinpoint.model.GetEndpointRequest;
import com.amazonaws.services.pinpoint.model.GetEndpointResult;
import com.amazonaws.services.pinpoint.model.GetUserEndpointsResult;
import com.amazonaws.services.pinpoint.model.UpdateEndpointRequest;
import com.galvetia.bizmob.burgerking_jp.SlideFragmentActivity;
import com.galvetia.bizmob.core.plugin.BMCPlugin;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsPinpointPlugin extends BMCPlugin {
    private static final String TAG = AwsPinpointPlugin.class.toString();

    private JSONObject result;

    private JSONObject param;
    private JSONObject data;
    private String callback;
    private String subType = "";

    GetUserEndpointsResult getUserEndpointsResult;
    private PinpointManager pinpointManager;
    @Override
    protected void executeWithParam(JSONObject json) {
        // Reset per call; sendFailure checks this object to tell whether a callback already went
        // out.
        result = new JSONObject();
        try {
            if (!json.has("param")) return;
            param = json.getJSONObject("param");
            pinpointManager = SlideFragmentActivity.getPinpointManager(getActivity().getApplicationContext());
            String type = "";
            if (param.has("data")) {
                // The parameter variable is reused for param.data; when data is absent it still
                // holds the whole request, so the set branch looks up userId or ReceivePush on the
                // outer object, throws JSONException when the key is not there, and ends in
                // sendFailure.
                json = param.getJSONObject("data");
            }
            if (param.has("type")) {
                type = param.getString("type");
            }
            if (param.has("callback")) {
                callback = param.getString("callback");
            }
            if (param.has("subType")) {
                subType = param.getString("subType");
            }

            // An empty or missing type, or any type not matched below, ends without a callback.
            if(!TextUtils.isEmpty(type)){
                // Only the set branch sends this; for a subType other than login or push it goes
                // out with no user attached.
                EndpointRequest endpointRequest = new EndpointRequest();
                if(type.equalsIgnoreCase("get_endpointId")){
                    result.put("result", true);
                    // Read from the local targeting client, so no network call is made for this
                    // type.
                    result.put("endpointId", pinpointManager.getTargetingClient().currentEndpoint().getEndpointId());
                    listener.resultCallback("callback", callback, result);
                }else if(type.equalsIgnoreCase("get")){
                    GetEndpointRequest request = new GetEndpointRequest()
                            .withApplicationId(pinpointManager.getTargetingClient().currentEndpoint().getApplicationId())
                            .withEndpointId(pinpointManager.getTargetingClient().currentEndpoint().getEndpointId());
                    // The callback fires before the network call below; because result already
                    // holds "result", a failing getEndpoint is only printed by sendFailure and the
                    // caller is not told twice.
                    result.put("result",pinpointManager.getTargetingClient().currentEndpoint().toJSONObject());
                    listener.resultCallback("callback", callback, result);
                    // A synchronous service call on the calling thread whose response is used only
                    // for the debug log.
                    GetEndpointResult getEndpointResult = pinpointManager.getPinpointContext().getPinpointServiceClient().getEndpoint(request);
                    Log.d(TAG, "getEndpointResult : " + getEndpointResult.getEndpointResponse());

                }else if(type.equalsIgnoreCase("set") && !TextUtils.isEmpty(subType)){
                    EndpointUser endpointUser = new EndpointUser();
                    if(subType.equalsIgnoreCase("login")){
                        String userId = json.getString("userId");
                        endpointUser.setUserId(userId);
                        endpointRequest.setUser(endpointUser);
                    }else if(subType.equalsIgnoreCase("push")){
                        // Maps the flag to a single-item list, e.g. true gives ["YES"] and false
                        // gives ["NO"].
                        boolean receiveFlag = json.getBoolean("ReceivePush");
                        endpointUser.addUserAttributesEntry("ReceivePush", Collections.singletonList(receiveFlag ? "YES" : "NO"));
                        endpointRequest.setUser(endpointUser);
                    }
                    UpdateEndpointRequest updateEndpointRequest = new UpdateEndpointRequest()
                            .withApplicationId(pinpointManager.getTargetingClient().currentEndpoint().getApplicationId())
                            .withEndpointId(pinpointManager.getTargetingClient().currentEndpoint().getEndpointId())
                            .withEndpointRequest(endpointRequest);
                    // Blocking service call; an AmazonServiceException or AmazonClientException
                    // from it skips the callback below and goes to sendFailure.
                    pinpointManager.getPinpointContext().getPinpointServiceClient().updateEndpoint(updateEndpointRequest);
                    // result is empty here, so the caller learns of success only because this
                    // callback is invoked. If updateEndpoint throws, the callback carries result false.
                    listener.resultCallback("callback", callback, result);
                }
            }
        } catch (JSONException e) {
            sendFailure(e);
        }catch (AmazonServiceException e){
            // AmazonServiceException is a subclass of AmazonClientException, so its catch must
            // come before this broader one; both end in sendFailure.
            sendFailure(e);
        }catch (AmazonClientException e){
            sendFailure(e);
        }
    }

    private void sendFailure(Exception e) {
        e.printStackTrace();
        // A result already set means the callback has gone out (or is the success payload).
        if (result.has("result")) return;
        try {
            result.put("result", false);
        } catch (JSONException ignored) {
        }
        // If putting false fails, the callback still goes out with whatever result holds.
        listener.resultCallback("callback", callback, result);
    }
}
