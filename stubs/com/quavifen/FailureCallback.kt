// Stands in for the QuaviFen waiting-room SDK's callback for a background process (outside code), written
// from QuavifenErrorHandler, which reports a failed key return through onComplete(code, message).
package com.quavifen

fun interface FailureCallback {
    fun onComplete(code: Int, message: String)
}
