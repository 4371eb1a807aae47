/*
 * Forwards a SET_APP request's "param" object to the hosting BMCFragment or BMCActivity on the
 * handler's thread. When the view is a fragment that is showing a popup view, the request is
 * dropped without any reply.
 */
package com.galvetia.bizmob.core.plugin;

import androidx.fragment.app.Fragment;

import com.galvetia.bizmob.core.view.activity.BMCActivity;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAppPlugin extends BMCPlugin {

    /**
     * This field is shared between executeWithParam and the posted runnable. The runnable reads it
     * only when it runs, so a later request can overwrite it first.
     */
    private JSONObject param;

    private void setApp() throws JSONException {
        // setApp on the view is deferred to the handler's thread instead of running in the
        // caller's thread.
        handler.post(new Runnable() {
            public void run() {
                if (getView() instanceof Fragment) {
                    if (getView() instanceof Fragment) {
                        if (getFragment() != null) {
                            ((BMCFragment) getFragment()).setApp(param);
                        }
                    }
                } else {
                    // A missing or finishing activity is skipped, so nothing is applied after the
                    // screen starts closing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((BMCActivity)getActivity()).setApp(param);
                    }
                }
            }
        });
    }

    @Override
    public void executeWithParam(JSONObject json) {
        String cmdId = "";
        try {
            cmdId = json.getString("id");
            if (json.has("param")) {
                param = json.getJSONObject("param");

                if (cmdId.equals("SET_APP")) {
                    // A null view ignores the request, and other command ids are ignored as well.
                    if (getView() != null) {
                        if (getView() instanceof Fragment) {
                            if (!((BMCFragment) getFragment()).showingPopupView) {
                                setApp();
                            }
                        } else {
                            setApp();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
