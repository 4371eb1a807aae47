/*
 * Attaches a suppressed exception to its cause with Throwable.addSuppressed when the platform
 * level is 19 or higher, the first Android level that has that call, and otherwise defers to
 * ThrowableSuppressor.
 */
package compat

import app.util.throwable.ThrowableSuppressor

abstract class SuppressAwareHandler : ThrowableSuppressor() {
    override fun addSuppressedException(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressedException(cause, exception)
        }
    }

    /**
     * Reads Build.VERSION.SDK_INT by reflection once, on first access; a missing class off
     * Android, a non-Int value or a value of zero or less leaves sdkVersion null, which
     * isSdkAtLeast treats as high enough.
     */
    private object SdkVersionHolder {
        @JvmField
        val sdkVersion: Int? = (try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        })?.takeIf { it > 0 }
    }

    private fun isSdkAtLeast(version: Int): Boolean {
        val sdkVersion = SdkVersionHolder.sdkVersion
        return sdkVersion == null || sdkVersion >= version
    }
}
