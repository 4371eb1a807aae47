// Stand-in for the card company's OAuth SDK (scardutil.StringUtils), written from its caller
// BelreLorPlugin.
package scardutil;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
