// Stand-in for the card company's OAuth SDK (o2.AuthTokenStore), written from its caller
// com.belrelor.oauth.MainActivity: the tokens the SDK keeps on the device (none until a sign-in).
package o2;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthTokenStore {
    private final SharedPreferences prefs;

    public AuthTokenStore(Context context) {
        prefs = context.getSharedPreferences("scard_oauth_token", Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public String getRefreshToken() {
        return prefs.getString("refresh_token", null);
    }

    public long getExpiredDate() {
        return prefs.getLong("expired_date", 0L);
    }
}
