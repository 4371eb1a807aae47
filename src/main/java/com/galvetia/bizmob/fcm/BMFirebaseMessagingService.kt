/*
 * Forwards FCM token changes and incoming messages to Braze, and supplies the fixed values a
 * notification channel is built from.
 */
package com.galvetia.bizmob.fcm

import android.graphics.Color
import com.braze.Braze
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the app's FCM messages and tokens and hands them to Braze; holds the push channel's values. */
class BMFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each new token is registered with Braze so that its pushes reach this install.
        Braze.getInstance(applicationContext).registeredPushToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)
    }

    companion object {
        @JvmStatic fun getChannelId() = "bk_push"
        @JvmStatic fun getChannelName() = "Notifications"
        @JvmStatic fun getChannelDescription() = "Notices from the app"
        @JvmStatic fun getLightColor() = Color.RED
        /**
         * Vibration pattern in milliseconds: wait 0, vibrate 300, pause 200, vibrate 300.
         */
        @JvmStatic fun getVibrationPattern() = longArrayOf(0, 300, 200, 300)
    }
}
