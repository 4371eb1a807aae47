/*
 * Gives any FirebaseAccess receiver the default FirebaseApp instance.
 */
package app.firebase

import com.google.firebase.FirebaseApp

object FirebaseHelper {

    /**
     * Java callers can call this as a static method, passing the receiver as its first argument.
     */
    @JvmStatic
    fun FirebaseAccess.getFirebaseApp(): FirebaseApp = FirebaseApp.getInstance()
}
