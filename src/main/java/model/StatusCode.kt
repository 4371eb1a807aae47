/*
 * Service and network outcomes, each with a numeric code and display message; fromCode maps raw
 * codes back to entries, and the helpers group entries into success, blocked and invalid-key
 * outcomes.
 */
package model

enum class StatusCode(val code: Int, val message: String)
{
    SUCCESS(200, "Success"),
    CONTINUE(201, "Continue"),
    CONTINUE_DEBUG(202, "Continue (Debug Mode)"),
    BYPASS(300, "Bypass"),

    BLOCK(301, "Service Block"),
    MACRO_BLOCK(302, "Service Macro Block"),
    EXPRESS_NUMBER(303, "Service Express Number"),

    CLOSED_POST_WAIT(495, "Closed Post Waiting Room"),
    CLOSED_PRE_WAIT(496, "Closed Pre Waiting Room"),
    CLOSED_MACRO_BLOCK(497, "Closed Macro Blocking Room"),
    CLOSED_BLOCK(498, "Closed Blocking Room"),
    CANCELED_WAIT(499, "Canceled Waiting Room"),

    /**
     * NOT_EXISTS_PRO shares code 500 with SERVER_ERROR, so fromCode(500) yields NOT_EXISTS_PRO,
     * the earlier declaration.
     */
    NOT_EXISTS_PRO(500, "Project Does Not Exist"),
    SERVER_ERROR(500, "Server Error"),
    NOT_EXISTS_SEG(501, "Segment Does Not Exist"),
    EXPIRED_KEY(502, "Expired Key"),
    NOT_EXISTS_KEY(505, "Key Does Not Exist"),

    INVALID_ID(506, "Invalid ID"),
    INVALID_KEY(507, "Invalid Key"),
    EXPIRED_TIME(994, "Expired Time"),

    DEVICE_DISCONNECTED(1001, "Network Not Connected"),
    NETWORK_TIMEOUT(1002, "Network Timeout");

    companion object
    {
        // first entry with the given code, SERVER_ERROR if none matches
        fun fromCode(code: Int): StatusCode {
            return entries.find { it.code == code } ?: SERVER_ERROR
        }

        // The CLOSED_ room entries (495 to 498) are not counted as blocked here.
        fun isBlocked(code: StatusCode): Boolean {
            return code == BLOCK || code == MACRO_BLOCK
        }

        // Only the 200 to 202 entries count as success; BYPASS (300) does not.
        fun isSuccess(code: StatusCode): Boolean {
            return code == SUCCESS || code == CONTINUE || code == CONTINUE_DEBUG
        }

        // EXPIRED_KEY (502) falls outside this check.
        fun isKeyInvalid(code: StatusCode): Boolean {
            return code == NOT_EXISTS_KEY || code == INVALID_KEY
        }
    }
}
