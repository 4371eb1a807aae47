/*
 * Starts the SDK: initialize fetches a remote on/off flag on an IO coroutine and, only when the
 * flag is true, builds the shared DefaultData, hands it with the server URL to EventSender and
 * registers the activity and fragment trackers. An AtomicBoolean rejects overlapping calls, and
 * alreadyInitialized, set at the end of setup, turns later calls into a log of the stored state.
 * initialize returns before the fetch finishes.
 */
package com.galsanor.sdkeum

import android.app.Application
import com.galsanor.sdkeum.send.EventSender
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import k4.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import l4.InitConfig
import m4.DefaultData
import json.JsonObject2
import okhttp3.OkHttpClient
import okhttp3.Request
import q4.ActivityTracker
import q4.FragmentTracker
import q4.ScreenTracker
import q4.Tracker
import r4.AppProvider
import r4.DeviceProvider
import r4.FlowController
import r4.IdentityProvider
import r4.ProjectSegmentKey
import s4.Logger

object EumSdk {
  /**
   * Volatile because setup writes it on an IO thread while initialize reads it on the caller's
   * thread.
   */
  @Volatile
  private var alreadyInitialized = false // 중복 초기화 방지
  private val initInProgress = AtomicBoolean(false)
  private var isSuccess = false
  @Volatile
  private var eumEnable = false

  private lateinit var defaultData: DefaultData

  /**
   * SupervisorJob keeps one failed child from cancelling the scope for later launches.
   */
  private val job = SupervisorJob()
  private val scope = CoroutineScope(Dispatchers.IO + job)

  // 설정 확인 요청 fetch
  private suspend fun fetchSettings(settingUrl: String): Boolean = withContext(Dispatchers.IO) {
    // callTimeout bounds the whole call; a non-2xx status, a missing body or any thrown exception
    // yields false, which leaves EUM off.
    try {
      val client = OkHttpClient.Builder()
        .callTimeout(1000, TimeUnit.MILLISECONDS)
        .build()

      val response = client.newCall(
        Request.Builder().url(settingUrl).build()
      ).execute()

      response.use { resp ->
        if (!resp.isSuccessful) {
          Logger.log("[INI] Fetch failed. ${resp.code} ${resp.message}", LogLevel.ERROR)
          return@withContext false
        }

        val jsonText = resp.body?.string() ?: return@withContext false
        val jsonObject = JsonObject2(jsonText)
        val eumSettings = jsonObject.getBoolean("eumEnable")

        Logger.log(
          if (eumSettings) "[INI] EUM is on. Console displays EUM."
          else "[INI] EUM is off. Please check on/off in console window.",
          LogLevel.DEBUG
        )

        eumSettings
      }
    } catch (e: ConnectException) {
      // ConnectException is a subclass of Exception, so this branch must come before the general
      // one to be reached.
      Logger.log("[INI] Server issue. Settings not loaded. ${e.localizedMessage}", LogLevel.ERROR)
      false
    } catch (e: Exception) {
      Logger.log("[INI] Error fetching Settings. ${e.message}", LogLevel.ERROR)
      false
    }
  }


  fun initialize(
    application: Application,
    clientId: String,
    serverUrl: String,
    settingUrl: String,
    loggingEnabled: Boolean,
    trackResource: Boolean
  ) {

    // Only one caller proceeds while a fetch is pending; the others return without logging the
    // config.
    if (!initInProgress.compareAndSet(false, true)) {
      Logger.log("[INI] EUM initialization is in progress.", LogLevel.DEBUG)
      return
    }

    // Only setup sets this flag, so after a fetch that returned false, a new call fetches the
    // settings again.
    if (alreadyInitialized) {
      initInProgress.set(false)
      Logger.log("[INI] EUM is already initialized.", LogLevel.DEBUG)
      // Repeated calls log a config with the EUM state produced by the first call.
      logInitConfig(isEMUEnabled = eumEnable)
      return
    }

    setLoggingEnabled(loggingEnabled)

    scope.launch {
      try {
        // The current time makes each request URL distinct, so a cache keyed on the URL cannot
        // answer with an older flag.
        val addedSettingUrl = "$settingUrl?ts=${System.currentTimeMillis()}"

        eumEnable = fetchSettings(addedSettingUrl)

        if (eumEnable) {
          setup(application, clientId, serverUrl, trackResource)
        }
        logInitConfig(isEMUEnabled = eumEnable)
      } catch (e: Exception) {
        Logger.log("[INI] Initialization failed. ${e.message}", LogLevel.ERROR)
        logInitConfig(isEMUEnabled = false) // 실패 시 false
      } finally {
        // Cleared only after setup has set alreadyInitialized, so no call can slip in between the
        // two flags.
        initInProgress.set(false)
      }
    }

  }

  private fun logInitConfig(isEMUEnabled:Boolean) {
    val configStr = Json.encodeToString(InitConfig(
      isEMUEnabled =isEMUEnabled,
      sdkVersion ="1.0.1"))

    Logger.log("[INI] $configStr", LogLevel.DEBUG)
  }

  private fun setLoggingEnabled(enabled: Boolean) {
    Logger.setEnabled(enabled)
  }

  private fun setup(
    application: Application,
    clientId: String,
    serverUrl: String,
    trackResource: Boolean
  ) {

    // Built before EventSender.configure, which stores it in a lateinit field; a send before
    // configure would throw.
    defaultData = DefaultData(
      identity = IdentityProvider().build(),
      app = AppProvider(clientId).build(),
      device = DeviceProvider(application).build(),
      flow = FlowController(application).build(),
      segment = ProjectSegmentKey().build()
    )

    EventSender.configure(serverUrl, defaultData)

    application.registerActivityLifecycleCallbacks(ActivityTracker.Callback())
    application.registerActivityLifecycleCallbacks(FragmentTracker.Callback())

    ScreenTracker.setEnabled(trackResource)

    // Naming the object forces its initialization here, during setup, instead of at its first use.
    Tracker // 객체 초기화

    isSuccess = true
    alreadyInitialized=true

    Logger.log("[INI] Initialization Success. ${defaultData}", LogLevel.DEBUG)

  }

}
