// Stands in for the QuaviFen waiting-room SDK's request kinds (outside code), written from ApiClient,
// which sends `opcode` as the query parameter of each request to the queue server. QuavifenErrorHandler
// names the 5003 request (refresh; failures only logged) and the 5004 request (key return).
package model

enum class RequestType(val opcode: Int) {
    /** Asks for a key: the answer says enter, wait, or blocked. */
    REQUEST_KEY(5001),
    /** Asks again, while waiting, how far the key has come. */
    RENEW_KEY(5002),
    /** Keeps a key alive while the visitor is inside the service. */
    REFRESH_KEY(5003),
    /** Gives the key back, so the next visitor may enter. */
    RETURN_KEY(5004),
}
