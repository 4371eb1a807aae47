// Stand-in for the card company's OAuth SDK (scardtoken.AccessTokenResult), written from its caller
// BelreLorPlugin.
package scardtoken;

public class AccessTokenResult {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
