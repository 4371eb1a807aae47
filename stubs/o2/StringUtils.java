// Stand-in for the card company's OAuth SDK (o2.StringUtils, the same as scardutil.StringUtils), written
// from its caller com.belrelor.oauth.MainActivity.
package o2;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
