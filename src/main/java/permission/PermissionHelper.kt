package permission

/**
 * Written from its one caller, TelephonyPlugin's permission result: the request code it asked
 * with, and what it does when the permission is denied.
 */
interface PermissionHelper {
    fun getRequestCode(): Int

    fun onPermissionDenied()
}
