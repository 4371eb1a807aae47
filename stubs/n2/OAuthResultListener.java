// Stand-in for the card company's OAuth SDK under its other package name (n2.OAuthResultListener; the
// same SDK as scardauth.*), written from its implementer com.belrelor.oauth.MainActivity.
package n2;

public interface OAuthResultListener {
    void SCardAuthResFail(int requestType, Object resultVo, int code, String msg);

    void SCardAuthResSucc(int requestType, Object resultVo);
}
