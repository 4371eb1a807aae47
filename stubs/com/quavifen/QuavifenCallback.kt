// Stands in for the QuaviFen waiting-room SDK's result callback (outside code), written from
// QuavifenWebView (onClose, onBypass) and QuavifenErrorHandler (onSuccess, onNetworkError, onError).
package com.quavifen

interface QuavifenCallback {
    /** The visitor may enter the service. */
    fun onSuccess(code: Int, message: String)

    /** The waiting room was skipped. */
    fun onBypass(code: Int, message: String)

    /** The visitor closed the waiting room and did not enter. */
    fun onClose(code: Int, message: String)

    /** The queue server was not reached: no network, or no answer in time. */
    fun onNetworkError(code: Int, message: String)

    /** The queue server failed or answered with an error. */
    fun onError(code: Int, message: String)
}
