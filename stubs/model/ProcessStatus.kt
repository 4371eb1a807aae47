// Stands in for the QuaviFen waiting-room SDK's outcome of a background process (outside code), written
// from QuavifenErrorHandler, which reports a failed key return as FAILURE.code / FAILURE.message.
package model

enum class ProcessStatus(val code: Int, val message: String) {
    SUCCESS(200, "Success"),
    FAILURE(500, "Failure"),
}
