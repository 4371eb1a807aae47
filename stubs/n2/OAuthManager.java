// Stand-in for the card company's OAuth SDK under its other package name (n2.OAuthManager; the same SDK
// as scardauth.SCardAuthManager), written from its caller com.belrelor.oauth.MainActivity. requestLogin
// opens the SDK's auth screen for result 900, as SCardAuthManager.requestAuth does; the calls that need
// the SDK's server report to the caller that it can't be reached (SCardAuthResFail), as with no network.
package n2;

import android.app.Activity;
import android.content.Intent;

public class OAuthManager {
    public static final int REQ_ACCESSTOKEN = 1;
    public static final int REQ_ACCESSTOKEN_WITHRT = 2;
    public static final int REQ_USERINFO = 3;
    public static final int REQ_LOGOUT = 5;
    public static final int REQ_REVOKE = 6;
    public static final int REQ_CHK_ACCESSTOKEN = 7;
    public static final int ERR_NETWORK = -1;
    private static OAuthManager instance;

    public String clientId;
    public String clientSecret;
    public String serviceKey;
    public String redirectUrl;
    public String accessToken;
    public String refreshToken;
    public boolean autoLogin;
    public boolean loggingEnabled;

    public static synchronized OAuthManager getInstance() {
        if (instance == null) instance = new OAuthManager();
        return instance;
    }

    public void init(Activity activity, boolean autoLogin, String clientId, String clientSecret, String serviceKey, String redirectUrl) {
        this.autoLogin = autoLogin;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.serviceKey = serviceKey;
        this.redirectUrl = redirectUrl;
    }

    public void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void requestLogin(Activity activity, String refreshToken) {
        Intent intent = new Intent(activity, scardauth.SCardAuthActivity.class);
        intent.putExtra("clientid", clientId);
        intent.putExtra("serviceid", serviceKey);
        intent.putExtra("redirecturl", redirectUrl);
        activity.startActivityForResult(intent, 900);
    }

    public void requestAccessTokenWithAuthCode(Activity activity, String authCode) {
        unreachable(activity, REQ_ACCESSTOKEN);
    }

    public void refreshAccessToken(Activity activity) {
        unreachable(activity, REQ_ACCESSTOKEN_WITHRT);
    }

    public void requestUserInfo(Activity activity) {
        unreachable(activity, REQ_USERINFO);
    }

    public void requestLogout(Activity activity) {
        unreachable(activity, REQ_LOGOUT);
    }

    public void checkAccessToken(Activity activity, String token) {
        unreachable(activity, REQ_CHK_ACCESSTOKEN);
    }

    public void requestRevoke(Activity activity, String token) {
        unreachable(activity, REQ_REVOKE);
    }

    private void unreachable(Activity activity, int requestType) {
        if (activity instanceof OAuthResultListener) {
            ((OAuthResultListener) activity).SCardAuthResFail(requestType, null, ERR_NETWORK, "The sign-in server can't be reached.");
        }
    }
}
