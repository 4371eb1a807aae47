// Stand-in for the card company's OAuth SDK (r4.AccessTokenResult, a result of one of its server calls), written from
// its caller com.belrelor.oauth.MainActivity. (r4 also holds the EUM stand-ins; the names don't meet.)
package r4;

public class AccessTokenResult {
    public String getAccessToken() { return null; }
}
