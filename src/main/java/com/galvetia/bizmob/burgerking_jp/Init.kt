/*
 * Sets up the app process when it is created. It derives a build mode from the package name, fills
 * static settings in AppUrls, BMCInit and CrashHandler, clears external and download storage,
 * creates the push channel, and starts Braze, FunnelManager and EumSdk. Braze deep links go
 * through a custom handler, which turns the query parameters of app-scheme links into JSON and
 * passes them to the top web view and to the launcher activity. The remaining methods are helpers
 * that send location, custom attributes and push status to Braze or run JavaScript in the top web
 * view. They share the static locationManager, which onCreate must set before they run, and
 * locationListener, which marks a location request that is still pending.
 */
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
import android.os.Handler
import android.os.Looper
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.braze.BrazeUser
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

class Init : BMCInit() {
    private var URI_PREFIX = ""
    private var URI_LOCALFILE = ""

    override fun onCreate() {

        BIZMOB_FRAMEWORK_VERSION = 400000000000
        encryptDeviceId = true
        useAndbzDeviceId = true

        // Both values come from the installed package, so the file provider and the download path
        // below follow each build variant's own data directory.
        URI_PREFIX = applicationInfo.dataDir + "/"
        URI_LOCALFILE = packageName + ".provider"

        // ─────────────────────────────────────────
        // ✎ 빌드 모드 확인
        // ─────────────────────────────────────────
        val buildMode = run {
            // Only the last segment of the package name picks the mode. For example,
            // "com.example.app.qa" gives "qa", "com.example.app.dev" gives "dev", and any other
            // suffix gives "release". The result then maps to the AppUrls config names
            // DEVELOPMENT, UAT and PRODUCTION.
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
        BMCLocalFileProvider.setProviderName(URI_LOCALFILE)
        ContentPaths.ROOT_PATH = URI_PREFIX
        BMCInit.crashLogPath = filesDir.toString() + "/crash_logs/"
        CrashHandler.projectCode = "BASE35"
        CrashHandler.companyCode = "MOBILECNC"
        // CrashHandler.init runs after its project and company codes are assigned and before
        // super.onCreate, so the handler is already set up during the base class's startup.
        CrashHandler.init(this)
        super.onCreate()
        // The manager is stored in the companion object, so every Init instance shares it.
        // isLocationEnabled and sendLocationToBraze dereference it with !!, so they must not run
        // before this line. The context!! here throws if the base class has not set a context by
        // now.
        locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The manager's version string must be a plain integer. Integer.parseInt throws
        // NumberFormatException on anything else, and a null manager or version fails the !!
        // first; either way onCreate aborts.
        AssetDrawables.setVersion(Integer.parseInt(BMCManager.getManager()!!.version!!))

        AppLog.refreshLogLevel()
        AppLog.isWriteFile = false
        // Sending logs to the socket viewer is enabled only for dev and qa builds, and
        // ViewerResultListener only logs each reply.
        if (BUILD_MODE != "release") {
            AppLog.logUtil = ViewerSocketClient(applicationContext)
            AppLog.logUtil?.setResultListener(ViewerResultListener())
        }
        StoragePaths.setDownloadPath(URI_PREFIX + "download/")

        // On every start the external files directory, the external cache and the internal
        // download folder are deleted recursively, so nothing downloaded in an earlier run is left
        // over.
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
        // Notification channels exist only on API 26 and later. Once a channel is created, Android
        // keeps the user's settings for it, so later changes to importance, lights or vibration
        // here do not affect an existing channel id.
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

        // AdvertisingIdClient.getAdvertisingIdInfo blocks and cannot be called on the main thread,
        // so the device IDs are registered on a separate thread while onCreate continues.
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

        // The configuration reads the API key from a string resource looked up by name. FCM
        // registration and automatic push deep links are enabled, and no back-stack activity is
        // created for push deep links.
        Braze.configure(this, brazeConfig)

        registerActivityLifecycleCallbacks(BrazeActivityLifecycleCallbackListener())

        // The listener installed here returns DISPLAY_LATER for every in-app message, so none is
        // shown when it arrives.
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
                // NEW_TASK is needed because the handler may start activities from a non-activity
                // context. SINGLE_TOP reuses the activity if it is already on top instead of
                // stacking a copy.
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

            // App-scheme links are parsed and delivered to the app, http or https links go to
            // Braze's own UriAction handling, and any other link, or any exception, only brings
            // the launcher activity to the front.
            override fun gotoUri(context: Context, uriAction: UriAction) {
                try {
                    AppLog.debug("Init", "BrazeDeeplinkHandler gotoUri: ${uriAction.extras}")
                    val urlString = uriAction.uri.toString()
                    val _url = urlString.lowercase(Locale.ROOT)

                    // Matching is done on a lowercased copy, so the scheme is recognized in any
                    // case. Parameters are still read from the original string, so keys and values
                    // keep their case.
                    if (_url.contains("burgerkingjp" + "://")) {
                        val jsonObject = JsonObject2()

                        // 1. 앱 프로토콜 호출
                        if (_url.split("?").size > 1) {
                            // Only the text between the first and second '?' is parsed. For
                            // example, "…://open?page=menu&id=1" gives the JSON
                            // {"page":"menu","id":"1"}.
                            val param = uriAction.uri.toString().split("?")[1]

                            val paramArray = param.split("&")

                            for (keyValue in paramArray) {
                                // With limit 2, a value that contains '=' stays whole, so "t=a=b"
                                // gives key t and value "a=b". A segment with no '=' is skipped.
                                // Both key and value are URL-decoded as UTF-8.
                                val keyAndValue = keyValue.split("=", limit = 2)
                                if (keyAndValue.size == 2) {
                                    jsonObject.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), URLDecoder.decode(keyAndValue[1], "UTF-8"))
                                }
                            }
                        }

                        // 2.1. 앱 처리 (foreground)
                        if (BMCInit.fragmentList.size > 0) {
                            // The last entry in fragmentList is treated as the visible screen, and
                            // its web view receives the JSON through bkjh.deepLink.
                            val fragment = (BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
                            BMCUtil.evaluateScript(fragment.fWebView, "javascript:bkjh.deepLink($jsonObject);")
                        }

                        // 2.2. 앱 처리 (background) - 메인 화면에서 처리하도록 한다
                        val intent = Intent(context, LAUNCHER_ACTIVITY)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("external_callback", "bkjh.deepLink")
                        intent.putExtra("external_data", "$jsonObject")
                        startActivity(intent)
                    }
                    else if (_url.contains("http://") || _url.contains("https://")) {
                        // Web links are handed to Braze's UriAction, using the application as the
                        // context.
                        uriAction.execute(this@Init)
                    }
                    else {
                        val intent = Intent(context, LAUNCHER_ACTIVITY)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    val intent = Intent(context, LAUNCHER_ACTIVITY)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }
            }
        })

        // QuaviFen SDK 초기화
        val quavifenServerUrl = getString(ResourceUtil.getResourceId(this, "quavifen_server_url"))
        val quavifenErrorUrl = getString(ResourceUtil.getResourceId(this, "quavifen_error_url"))
        // Both URLs come from string resources looked up by name, and the manager is told to check
        // every 3000 ms.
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
        // The EUM client id and both URLs are also read from named string resources before the SDK
        // starts.
        EumSdk.initialize(this, clientId, serverUrl, settingUrl, false, true)

        // Verbose Braze logging is set at the end of onCreate and applies to every build mode,
        // release included.
        BrazeLogger.logLevel = Log.VERBOSE
    }

    private fun registerDeviceIds(context: Context) {
        // The FCM token arrives asynchronously, and handleFcmToken runs when the task completes.
        // In the meantime the thread goes on to look up the advertising ID.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> handleFcmToken(context, task as Task<*>) }
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            // If the advertising ID is null, the !! throws. The catch then only prints the stack
            // trace, and no advertising ID is set in Braze.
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
        // A successful token is set as Braze's registered push token. A failed task is only
        // logged, and the token stays unset.
        val registrationId = task.result as String?
        Braze.getInstance(context.applicationContext).registeredPushToken = registrationId
    }

    override fun attachBaseContext(base: Context) {
        super<BMCInit>.attachBaseContext(base)
        // MultiDex.install has to run after the base context is attached, because it needs the
        // application's context to load the secondary dex files.
        MultiDex.install(this)
    }

    // ─────────────────────────────────────────
    // Braze, location and push helpers of the BK plugins (moved from base/Init.java)
    // ─────────────────────────────────────────
    @JvmField
    var osLocationDialogUnixtime = 0L

    /**
     * A user counts as active only when Braze returns a current user whose userId is not empty.
     * Otherwise null is returned, so the attribute and location setters below do nothing for users
     * who are not identified.
     */
    private fun getBrazeActiveUser(applicationctx: Context): BrazeUser? {
        val brazeUser = Braze.getInstance(applicationctx).currentUser
        if (brazeUser == null) {
            return null
        } else if ("" == brazeUser.userId) {
            //未認証
            return null
        }
        return brazeUser
    }

    fun brazeSetCustomUserAttribute(applicationctx: Context, key: String, value: String) {
        if (getBrazeActiveUser(applicationctx) == null) {
            return
        }
        Braze.getInstance(applicationctx).currentUser!!.setCustomUserAttribute(key, value)
    }

    fun brazeSetLastKnownLocation(applicationctx: Context, location: Location) {
        val brazeUser = getBrazeActiveUser(applicationctx) ?: return
        // Braze takes accuracy as a Double, so the Float from Location is widened. Altitude is
        // passed as the Location reports it.
        brazeUser.setLastKnownLocation(location.latitude, location.longitude, location.altitude, location.accuracy.toDouble())
    }

    fun execJsOnWebview(jsSnippet: String) {
        // Posting to the main looper allows this to be called from any thread, because the WebView
        // must be used on the UI thread. If no fragment is open, the call does nothing.
        Handler(Looper.getMainLooper()).post {
            val lst = BMCInit.fragmentList
            if (lst.size < 1) {
                return@post
            }
            val targetFragment = lst[lst.size - 1]
            // A null fWebView on the top fragment throws inside the posted runnable, on the main
            // thread.
            targetFragment.fWebView!!.loadUrl("javascript:" + jsSnippet)
        }
    }

    fun isLocationEnabled(): Boolean {
        // Location counts as enabled only when both the GPS and network providers are on and at
        // least one of fine or coarse location permission is granted. If either provider is off,
        // the method returns false.
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            return false
        }
        if (locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
            return false
        }
        var permissionOk = false
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionOk = true
        } else if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionOk = true
        }
        return permissionOk
    }

    fun isOsPushOn(): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context!!)
        // areNotificationsEnabled reports the app's notification setting at the OS level, not
        // anything stored in Braze.
        return notificationManagerCompat.areNotificationsEnabled()
    }

    /**
     * The lint warning is suppressed because isLocationEnabled has already checked the location
     * permission before any updates are requested.
     */
    @SuppressLint("MissingPermission")
    fun sendLocationToBraze() {
        val sPref = BMCInit.context!!.getSharedPreferences("BrazeLocationPref", Context.MODE_PRIVATE)
        // A missing allow_flag reads as 0, so updates are requested only after something has
        // stored 1 in BrazeLocationPref.
        val locationCustomAttribInt = sPref.getInt("allow_flag", 0)

        val locationOkFlag = isLocationEnabled()
        // A non-null locationListener means a request is already pending. In that case, or when
        // the flag or the location check fails, the else branch only sets the OK or NG attribute.
        if (locationCustomAttribInt == 1 && locationOkFlag && locationListener == null) {
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    brazeSetLastKnownLocation(BMCInit.context!!, location)
                    // The first fix from either provider sends the location and removes the
                    // listener from both providers. Clearing the field lets a later call start a
                    // new request.
                    locationManager!!.removeUpdates(locationListener!!)
                    locationListener = null
                    // The time of the last send is stored in whole seconds. For example,
                    // 1,700,000,123,456 ms is stored as 1,700,000,123.
                    val unixTimeS = System.currentTimeMillis() / 1000L
                    BMCInit.context!!.getSharedPreferences("BrazeLocationPref", Context.MODE_PRIVATE).edit().putLong("last_sent_timeserial", unixTimeS).commit()
                    // 位置情報取得OS同意
                    brazeSetCustomUserAttribute(BMCInit.context!!, "位置情報取得OS同意", "OK")
                }
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            Handler(Looper.getMainLooper()).post {
                // Both providers use a minimum interval of 100 ms and a minimum distance of 0, so
                // whichever provider delivers a fix first completes the request.
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0f, locationListener!!)
                locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0f, locationListener!!)
            }
        } else {
            brazeSetCustomUserAttribute(BMCInit.context!!, "位置情報取得OS同意", if (locationOkFlag == true) "OK" else "NG")
        }
    }

    fun syncOsPushStatusIfLoggedin() {
        // The JavaScript calls the PUSH_NOTIFICATION plugin in the top web view, passing the
        // stored "user" value with a wait time of 15 and an empty callback.
        execJsOnWebview("bizMOB.Util.callPlugIn(\"PUSH_NOTIFICATION\", {type : \"sync_allow_flag\",recv_prm : bizMOB.Storage.get({_sKey : \"user\"}),progress : false,wait_time : 15,"
            + "callback : function(res) {}"
            + "});")
    }

    companion object {
        /**
         * Both fields are static, so one pending listener and one location manager are shared by
         * every caller of these helpers.
         */
        private var locationListener: LocationListener? = null
        private var locationManager: LocationManager? = null
    }
}
