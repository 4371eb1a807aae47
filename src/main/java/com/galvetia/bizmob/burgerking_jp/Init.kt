package com.galvetia.bizmob.burgerking_jp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDex
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.IBrazeDeeplinkHandler
import com.braze.configuration.BrazeConfig
import com.braze.enums.Channel
import com.braze.support.BrazeLogger
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.NewsfeedAction
import com.braze.ui.actions.UriAction
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.view.crash.CrashHandler
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.ViewerSocketClient
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService
import com.galvetia.bizmob.view.DummyActivity
import com.galvetia.bizmob.view.MainFragment
import com.galvetia.bizmob.view.SplashFragment
import com.quavifen.FunnelManager
import com.galsanor.sdkeum.EumSdk
import app.file.FileUtils
import log.AppLog
import json.JsonObject2
import storage.StoragePaths
import config.AppUrls
import resource.AssetDrawables
import content.ContentPaths
import resource.ResourceUtil
import java.io.File
import java.net.URLDecoder
import java.util.Locale

/**
 * Application entry point. onCreate() assigns the static framework settings first, then calls
 * super.onCreate(), then starts the SDKs that depend on that state.
 */
class Init : BMCInit() {
    private var URI_PREFIX = ""
    private var URI_LOCALFILE = ""

    override fun onCreate() {

        BIZMOB_FRAMEWORK_VERSION = 400000000000
        encryptDeviceId = true
        useAndbzDeviceId = true

        // The trailing "/" lets paths be built by plain concatenation, e.g. dataDir + "/" +
        // "download/".
        URI_PREFIX = applicationInfo.dataDir + "/"
        URI_LOCALFILE = packageName + ".provider"

        // ─────────────────────────────────────────
        // ✎ 빌드 모드 확인
        // ─────────────────────────────────────────
        val buildMode = run {
            // The build mode comes from the last package segment: "….dev" gives dev, "….qa" gives
            // qa, and any other suffix gives release.
            val parts = packageName.split(".")
            when (parts[parts.size - 1]) {
                "dev" -> "dev"
                "qa" -> "qa"
                else -> "release"
            }
        }

        // ─────────────────────────────────────────
        // ✎ 공통 설정
        // ─────────────────────────────────────────
        AppUrls.CONFIG_NAME = when (buildMode) {
            "dev" -> "DEVELOPMENT"
            "release" -> "PRODUCTION"
            else -> "UAT"
        }
        AppUrls.IS_AWS = false
        AppUrls.CHECK_ROOTED = true
        AppUrls.CHECK_APP_HASH = false
        AppUrls.STATUS_BAR_MODE = "EXTEND"
        AppUrls.STATUS_BAR_LIGHT_MODE = true
        AppUrls.IS_B2C = true
        BUILD_MODE = buildMode

        // ─────────────────────────────────────────
        // ✎ 앱 구조 설정 (공통)
        // ─────────────────────────────────────────
        BMCInit.CONFIG_VERSION = 3
        BMCInit.LAUNCHER_ACTIVITY = SlideFragmentActivity::class.java
        BMCInit.LAUNCHER_FRAGMENT = SplashFragment::class.java
        BMCInit.PUSH_ACTIVITY = DummyActivity::class.java
        BMCInit.MAIN_FRAGMENT = MainFragment::class.java

        //건드리지 마세요
        BMCLocalFileProvider.setProviderPath(URI_PREFIX)
        // These provider settings and the static settings above are assigned before
        // super.onCreate(), so they are already set when the base class initializes.
        BMCLocalFileProvider.setProviderName(URI_LOCALFILE)
        ContentPaths.ROOT_PATH = URI_PREFIX
        BMCInit.crashLogPath = filesDir.toString() + "/crash_logs/"
        CrashHandler.projectCode = "BASE35"
        CrashHandler.companyCode = "MOBILECNC"
        CrashHandler.init(this)
        super.onCreate()
        // Must run after super.onCreate(). It throws if the manager or its version is null, or if
        // the version is not a plain integer string.
        AssetDrawables.setVersion(Integer.parseInt(BMCManager.getManager()!!.version!!))

        AppLog.refreshLogLevel()
        AppLog.isWriteFile = false
        // The log viewer socket is attached only in dev and qa builds.
        if (BUILD_MODE != "release") {
            AppLog.logUtil = ViewerSocketClient(applicationContext)
            AppLog.logUtil?.setResultListener(ViewerResultListener())
        }
        // This same directory is deleted again below, so downloads never survive an app start.
        StoragePaths.setDownloadPath(URI_PREFIX + "download/")

        // The external files directory and the external cache are wiped on every launch.
        val externalFilesDir = getExternalFilesDir(null)?.absolutePath?.let { File(it) }
        if (externalFilesDir != null && externalFilesDir.exists()) {
            FileUtils.deleteRecursively(externalFilesDir)
        }
        val externalCache = externalCacheDir
        if (externalCache != null && externalCache.exists()) {
            FileUtils.deleteRecursively(externalCache)
        }

        if (File(URI_PREFIX + "download/").exists()) {
            FileUtils.deleteRecursively(File(URI_PREFIX + "download/"))
            AppLog.debug("Init", "delete : ${URI_PREFIX}download/")
        }

        setLocale(Locale.getDefault().toString())

        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only on API 26+. Creating a channel with an existing id does
        // not change its importance, sound or vibration settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(BMFirebaseMessagingService.getChannelId(), BMFirebaseMessagingService.getChannelName(), NotificationManager.IMPORTANCE_HIGH)
            channel.description = BMFirebaseMessagingService.getChannelDescription()
            channel.setShowBadge(true)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = BMFirebaseMessagingService.getLightColor()
            channel.vibrationPattern = BMFirebaseMessagingService.getVibrationPattern()
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(channel)
        }

        val eumPath = applicationContext.getExternalFilesDir(null)

        // AdvertisingIdClient.getAdvertisingIdInfo blocks and throws on the main thread, so device
        // ids are registered off the main thread.
        val thread = Thread { registerDeviceIds(this@Init) }
        thread.start()

        val brazeConfig = BrazeConfig.Builder()
            .setApiKey(getString(ResourceUtil.getResourceId(this, "BRAZE_API_KEY")))
            .setIsFirebaseCloudMessagingRegistrationEnabled(true)
            .setFirebaseCloudMessagingSenderIdKey("YOUR_FCM_SENDER_ID")
            .setHandlePushDeepLinksAutomatically(true)
            .setPushHtmlRenderingEnabled(true)  // html push rendering enabled
            .setPushDeepLinkBackStackActivityEnabled(false)
            .build()

        // Braze must be configured before the lifecycle listener and the deeplink handler below
        // are registered.
        Braze.configure(this, brazeConfig)

        registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())

        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(InAppMessageListener())

        BrazeDeeplinkHandler.setBrazeDeeplinkHandler(object : IBrazeDeeplinkHandler {
            override fun createUriActionFromUri(
                uri: Uri,
                extras: Bundle?,
                openInWebView: Boolean,
                channel: Channel
            ): UriAction {
                return UriAction(uri, extras, openInWebView, channel)
            }

            override fun getIntentFlags(intentFlagPurpose: IBrazeDeeplinkHandler.IntentFlagPurpose): Int {
                // NEW_TASK is required to start an activity from the application context.
                // SINGLE_TOP reuses the launcher if it is already on top.
                return Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            override fun createUriActionFromUrlString(
                url: String,
                extras: Bundle?,
                openInWebView: Boolean,
                channel: Channel
            ): UriAction? {
                val uri = Uri.parse(url)
                return UriAction(uri, extras, openInWebView, channel)
            }

            override fun gotoNewsFeed(context: Context, newsfeedAction: NewsfeedAction) {
                BrazeDeeplinkHandler.getInstance().gotoNewsFeed(context, newsfeedAction)
            }

            override fun gotoUri(context: Context, uriAction: UriAction) {
                try {
                    AppLog.debug("Init", "BrazeDeeplinkHandler gotoUri: ${uriAction.extras}")
                    val urlString = uriAction.uri.toString()
                    // The lowercased copy is used only for scheme matching. Parameters are read
                    // from the original URI so their case is kept.
                    val _url = urlString.lowercase(Locale.ROOT)

                    if (_url.contains("burgerkingjp" + "://")) {
                        val jsonObject = JsonObject2()

                        // 1. 앱 프로토콜 호출
                        if (_url.split("?").size > 1) {
                            val param = URLDecoder.decode(uriAction.uri.toString().split("?")[1], "UTF-8")

                            val paramArray = param.split("&")

                            for (keyValue in paramArray) {
                                val kV = keyValue.split("=")
                                if (kV.size == 2) {
                                    jsonObject.put(kV[0], kV[1])
                                }
                            }
                        }

                        // 2.1. 앱 처리 (foreground)
                        if (BMCInit.fragmentList.size > 0) {
                            val fragment = (BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
                            BMCUtil.evaluateScript(fragment.fWebView, "javascript:bkjh.deepLink($jsonObject);")
                        }

                        // 2.2. 앱 처리 (background) - 메인 화면에서 처리하도록 한다
                        val intent = Intent(context, LAUNCHER_ACTIVITY)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The launcher receives the callback name and the JSON so it can call the
                        // same handler after a cold start.
                        intent.putExtra("external_callback", "bkjh.deepLink")
                        intent.putExtra("external_data", "$jsonObject")
                        startActivity(intent)
                    }
                    else if (_url.contains("http://") || _url.contains("https://")) {
                        // Web links fall back to Braze's default URI handling.
                        uriAction.execute(this@Init)
                    }
                    else {
                        val intent = Intent(context, LAUNCHER_ACTIVITY)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    // Any failure still brings the user to the launcher.
                    val intent = Intent(context, LAUNCHER_ACTIVITY)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }
            }
        })

        // QuaviFen SDK 초기화
        val quavifenServerUrl = getString(ResourceUtil.getResourceId(this, "quavifen_server_url"))
        val quavifenErrorUrl = getString(ResourceUtil.getResourceId(this, "quavifen_error_url"))
        // checkIntervalMs 3000 means the queue is polled every 3 seconds.
        FunnelManager.initialize(
            serviceId = quavifenServerUrl,
            redirectUrl = quavifenErrorUrl,
            checkIntervalMs = 3000,
            port = 0,
            autoExitOnWait = false,
            testMode = false,
            appArea = "auto",
            designType = "solid",
        )

        // EUM SDK
        val clientId = getString(ResourceUtil.getResourceId(this, "eum_client_id"))
        val serverUrl = getString(ResourceUtil.getResourceId(this, "eum_server_url"))
        val settingUrl = getString(ResourceUtil.getResourceId(this, "eum_setting_url"))
        EumSdk.initialize(this, clientId, serverUrl, settingUrl, false, true)

        BrazeLogger.logLevel = Log.VERBOSE
    }

    private fun registerDeviceIds(context: Context) {
        // The token arrives asynchronously, so the listener may fire after this method returns.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> handleFcmToken(context, task as Task<*>) }
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            // A null advertising id throws here and is caught, so no id is sent to Braze.
            Braze.getInstance(context.applicationContext).setGoogleAdvertisingId(adInfo.id!!, adInfo.isLimitAdTrackingEnabled)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleFcmToken(context: Context, task: Task<*>) {
        if (!task.isSuccessful) {
            AppLog.error("Init", "Exception while registering FCM token with Braze. " + task.exception)
            return
        }
        val registrationId = task.result as String?
        Braze.getInstance(context.applicationContext).registeredPushToken = registrationId
    }

    override fun attachBaseContext(base: Context) {
        super<BMCInit>.attachBaseContext(base)
        // MultiDex must install after the base context is attached and before other classes load.
        MultiDex.install(this)
    }

}
