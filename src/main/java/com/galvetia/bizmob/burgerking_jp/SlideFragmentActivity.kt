package com.galvetia.bizmob.burgerking_jp

import android.content.Context
import android.os.Bundle
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import resource.ResourceUtil

/** The launcher activity: the drawer layout holding the page stack, then the launcher page. */
class SlideFragmentActivity : BMCSlideFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceUtil.getResourceId(this, "layout", "activity_main"))
        showLauncher()
    }

    companion object {
        private var pinpointManager: PinpointManager? = null

        /**
         * The app's one PinpointManager, made on first use from res/raw/awsconfiguration.json (the
         * Cognito identity pool gives the credentials).
         */
        @JvmStatic
        fun getPinpointManager(applicationContext: Context): PinpointManager {
            if (pinpointManager == null) {
                val awsConfig = AWSConfiguration(applicationContext)
                val credentialsProvider = CognitoCachingCredentialsProvider(applicationContext, awsConfig)
                val pinpointConfig = PinpointConfiguration(applicationContext, credentialsProvider, awsConfig)
                pinpointManager = PinpointManager(pinpointConfig)
            }
            return pinpointManager!!
        }
    }
}
