// Stands in for the entry point of the QuaviFen waiting-room SDK (outside code), written from its callers:
// burgerking_jp/Init.kt (initialize, with named arguments), QuavifenWebView and QuavifenErrorHandler
// (config, clearWorking) and QuaviFenUtils (the flow of a project and segment).
// When the app's first screen opens, the visitor is checked with the queue server: the waiting room
// (QuavifenWebView) opens over the app when the visitor must wait or is refused; when the server lets the
// visitor in, is skipped, fails or cannot be reached, the app goes on. Closing the room closes the app.
package com.quavifen

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.model.Config
import com.nf4.network.ApiClient
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import model.LogLevel
import quavifen.util.QuaviFenLogger

object FunnelManager {
    /** The SDK settings made by [initialize]. */
    lateinit var config: Config
        private set

    /** The queue's project key: the query parameter `sid` of the server URL. */
    @Volatile var projectKey: String? = null
        private set

    /** The queue's segment key: the query parameter `aid` of the server URL. */
    @Volatile var segmentKey: String? = null
        private set

    private var checkIntervalMs = 3000L
    private var port: Int? = null
    private var autoExitOnWait = false
    @Volatile private var admitted = false
    private var watching: Application? = null
    @Volatile private var current: WeakReference<Activity>? = null
    private val screens = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    private val working = Collections.synchronizedSet(HashSet<String>())
    private val controllers = ConcurrentHashMap<String, QuavifenController>()

    /**
     * @param serviceId URL of the queue server; its query parameters `sid` and `aid` name the project
     *   and the segment of the queue. Only scheme, host and port are used to reach the server.
     * @param redirectUrl the page shown when entry is refused as automated (macro) access
     * @param checkIntervalMs how often the server is asked again while waiting and while a key is held;
     *   also the time one request may take
     * @param port server port; 0 uses the port of [serviceId]
     * @param autoExitOnWait true gives the key back as soon as the visitor is through the wait; false
     *   holds it while the app has screens open
     * @param testMode prints the SDK's debug log
     * @param appArea status bar style of the waiting room: auto, black or white
     * @param designType navigation bar style of the waiting room: solid
     */
    fun initialize(
        serviceId: String,
        redirectUrl: String,
        checkIntervalMs: Long,
        port: Int,
        autoExitOnWait: Boolean,
        testMode: Boolean,
        appArea: String,
        designType: String,
    ) {
        val uri = Uri.parse(serviceId)
        projectKey = uri.getQueryParameter("sid")
        segmentKey = uri.getQueryParameter("aid")
        this.checkIntervalMs = checkIntervalMs
        this.port = port.takeIf { it > 0 }
        this.autoExitOnWait = autoExitOnWait
        config = Config(
            serverUrl = serviceId,
            errorUrl = redirectUrl,
            networkTimeout = checkIntervalMs,
            retryCount = 0,
            printLog = testMode,
            errorBypass = false,
            useQuavifenTemplate = true,
            userId = "",
            statusBarStyle = appArea,
            navigationBarStyle = designType,
        )
        QuaviFenLogger.setEnabled(testMode)
        ApiClient.configure(config.serverUrl, config.networkTimeout, config.retryCount, config.userId)

        val application = currentApplication()
        if (application == null) {
            QuaviFenLogger.log("No application yet: the waiting room stays off.", LogLevel.WARN)
            return
        }
        if (watching !== application) {
            // A start: no visitor is through yet and no flow of a former start goes on.
            admitted = false
            working.clear()
            controllers.values.forEach { it.cancelAllJobs() }
            controllers.clear()
            application.registerActivityLifecycleCallbacks(screenWatcher)
            watching = application
        }
        QuaviFenLogger.log("Initialized for $projectKey/$segmentKey at ${uri.host}.", LogLevel.DEBUG)
    }

    /** The flow of this project and segment is no longer running. */
    fun clearWorking(projectKey: String, segmentKey: String) {
        working.remove(key(projectKey, segmentKey))
    }

    internal fun controllerFor(projectKey: String, segmentKey: String) = controllers[key(projectKey, segmentKey)]

    internal fun currentActivity(): Activity? = current?.get()

    private fun check(activity: Activity) {
        val p = projectKey
        val s = segmentKey
        if (p.isNullOrEmpty() || s.isNullOrEmpty()) {
            QuaviFenLogger.log("No project or segment key in the server URL: visitor let through.", LogLevel.WARN)
            admitted = true
            return
        }
        if (!working.add(key(p, s))) return
        val controller = controllers.getOrPut(key(p, s)) {
            QuavifenController(p, s, checkIntervalMs, port, autoExitOnWait, visitor)
        }
        controller.start(activity)
    }

    private val visitor = object : QuavifenCallback {
        override fun onSuccess(code: Int, message: String) = letThrough("Entered", code, message, LogLevel.INFO)

        override fun onBypass(code: Int, message: String) = letThrough("Bypassed", code, message, LogLevel.INFO)

        override fun onNetworkError(code: Int, message: String) =
            letThrough("Queue server not reached", code, message, LogLevel.WARN)

        override fun onError(code: Int, message: String) = letThrough("Queue server error", code, message, LogLevel.WARN)

        override fun onClose(code: Int, message: String) {
            QuaviFenLogger.log("Waiting room closed ($code $message): the app closes.", LogLevel.INFO)
            admitted = false
            Handler(Looper.getMainLooper()).post { screens.toList().forEach { it.finish() } }
        }
    }

    private fun letThrough(what: String, code: Int, message: String, level: LogLevel) {
        admitted = true
        QuaviFenLogger.log("$what ($code $message): the visitor goes on.", level)
    }

    private val screenWatcher = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            screens.add(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
            if (activity !is QuavifenWebView && !admitted) check(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            screens.remove(activity)
            if (screens.isEmpty() && !activity.isChangingConfigurations) {
                controllers.values.forEach { it.leave() }
                admitted = false
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun key(projectKey: String, segmentKey: String) = "$projectKey/$segmentKey"

    /** The SDK is started without a Context, so it takes the running Application from the framework. */
    private fun currentApplication(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Exception) {
        null
    }
}
