// Stand-in for the card company's OAuth SDK (r4.UserInfoResult, a result of one of its server calls), written from
// its caller com.belrelor.oauth.MainActivity. (r4 also holds the EUM stand-ins; the names don't meet.)
package r4;

public class UserInfoResult {
    public String getBirthDay() { return null; }
    public String getCiNumber() { return null; }
    public String getEmail() { return null; }
    public String getHomeAddress() { return null; }
    public String getName() { return null; }
    public String getPhoneNumber() { return null; }
    public String getSex() { return null; }
}
