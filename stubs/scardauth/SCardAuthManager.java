// Stand-in for the card company's OAuth SDK (scardauth.SCardAuthManager), which is not on Maven Central;
// written from its caller BelreLorPlugin. requestAuth opens the SDK's auth screen (SCardAuthActivity)
// for result 900; what that screen hands back (extras scardrtcode, scardrtmsg, scardrtdata) reaches the
// caller's onActivityResult.
package scardauth;

import android.app.Activity;
import android.content.Intent;

public class SCardAuthManager {
    public static final int REQUEST_AUTH = 900;
    private static SCardAuthManager instance;

    public String clientId;
    public String clientSecret;
    public String serviceId;
    public String redirectUrl;
    public boolean debugMode;

    public static synchronized SCardAuthManager getInstance() {
        if (instance == null) instance = new SCardAuthManager();
        return instance;
    }

    public void init(Activity activity, boolean autoLogin, String clientId, String clientSecret, String serviceId, String redirectUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.serviceId = serviceId;
        this.redirectUrl = redirectUrl;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void requestAuth(Activity activity) {
        Intent intent = new Intent(activity, SCardAuthActivity.class);
        intent.putExtra("clientid", clientId);
        intent.putExtra("serviceid", serviceId);
        intent.putExtra("redirecturl", redirectUrl);
        activity.startActivityForResult(intent, REQUEST_AUTH);
    }
}
