// Stand-in for the card company's OAuth SDK (scardauth.SCardAuthResponseListener), written from its
// implementer BelreLorPlugin.
package scardauth;

public interface SCardAuthResponseListener {
    void SCardAuthResFail(int requestType, Object resultVo, int code, String msg);

    void SCardAuthResSucc(int requestType, Object resultVo);
}
