/*
 * Gathers device, OS, app version, screen, locale and push data into one JSON object and returns
 * it through the plugin callback. handle stores the activity, reads the optional "param" object
 * and its callback name, then calls collectDeviceInfo, which fills the object one field at a time.
 * On API 30 and higher the reply waits for a post on the decor view, which measures the window
 * after layout and writes "camera_cutout" before sending. On older APIs the flag is false and the
 * reply goes out at once. A granted permission result runs the collection again.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

import androidx.core.content.pm.PackageInfoCompat
import androidx.window.layout.WindowMetricsCalculator

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.CryptoUtil
import com.galvetia.bizmob.core.util.PermissionRequester

import java.util.Locale
import java.util.StringTokenizer

import json.JsonException
import json.JsonObject2

import log.AppLog

import storage.StoragePaths

import config.AppUrls

class DeviceInfoPlugin : BMCPlugin() {
    /**
     * Set only in handle; collectDeviceInfo and checkCutoutPosition read it, so handle must run
     * first or the lateinit access throws.
     */
    private lateinit var mActivity: Activity
    /**
     * Replaced only when an input carries "param"; an input without that key keeps the earlier
     * value and callback.
     */
    private var param: JsonObject2? = null
    private var bmcRequiredPermission: PermissionRequester? = null

    override fun handle(input: JsonObject2?) {
        try {
            // A null activity throws here, and the generic catch swallows it, so no reply is sent
            // at all.
            mActivity = getActivity()!!

            // A null input throws here and is also swallowed without a reply; an input without
            // "param" leaves the callback unchanged.
            if (input!!.hasKey("param")) {
                param = input.getObject("param")
                setCallback(param!!.getString("callback"))
            }

            collectDeviceInfo()
        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any exception after deviceInfo is created ends in a failure reply that still carries the
     * fields filled so far.
     */
    @Suppress("KotlinConstantConditions")
    private fun collectDeviceInfo() {
        val deviceInfo = JsonObject2()
        try {
            val telephonyManager = mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var androidId = Settings.Secure.getString(mActivity.contentResolver, Settings.Secure.ANDROID_ID)
            val networkOperatorName = telephonyManager.networkOperatorName
            var os_version = Build.VERSION.RELEASE

            // Keeps only major.minor: "8.1.0" becomes "8.1", while a bare "14" has one token and
            // becomes "14.0".
            val versionTokens = os_version.split(".").toTypedArray()
            os_version = when (versionTokens.size) {
                1 -> "$os_version.0"
                else -> "${versionTokens[0]}.${versionTokens[1]}"
            }

            // A null manager throws here, which leads to the failure reply.
            val major_version = getManager().manager!!.contentsMajorVersion
            val minor_version = getManager().manager!!.contentsMinorVersion
            val appKey = getManager().manager!!.appKey
            val config = mActivity.resources.configuration
            val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
            val display = (mActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            val srcdeviceWidth = size.x
            val srcdeviceHeight = size.y
            // Width and height are swapped in landscape so the reported size is always the
            // portrait one, e.g. a 2400x1080 landscape size is sent as width 1080, height 2400.
            val deviceWidth = if (isPortrait) srcdeviceWidth else srcdeviceHeight
            val deviceHeight = if (isPortrait) srcdeviceHeight else srcdeviceWidth

            val metrics = DisplayMetrics()
            mActivity.windowManager.defaultDisplay.getMetrics(metrics)
            val density = metrics.density.toString()
            val densityDPI = metrics.densityDpi.toString()
            val screenWidth = deviceWidth.toString()
            val screenHeight = deviceHeight.toString()
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // defaults are kept when the package info can't be read
            var app_build_version = 0
            var app_major_version = 1
            var app_minor_version = 0
            try {
                val pm = mActivity.packageManager
                val pi = pm.getPackageInfo(mActivity.packageName, 0)
                app_build_version = PackageInfoCompat.getLongVersionCode(pi).toInt()
                val app_version = pm.getPackageInfo(mActivity.packageName, 0).versionName
                val tokenizer = StringTokenizer(app_version, ".")
                // For versionName "2.5" this gives major 2 and minor 5, with the build falling
                // back to the version code; "2.5.17" gives build 17. A non-numeric token throws
                // NumberFormatException, which the inner catch does not handle, so the outer catch
                // sends a failure reply.
                app_major_version = if (tokenizer.hasMoreTokens()) tokenizer.nextToken().trim { it <= ' ' }.toInt() else 1
                app_minor_version = if (tokenizer.hasMoreTokens()) tokenizer.nextToken().trim { it <= ' ' }.toInt() else 0
                app_build_version = if (tokenizer.hasMoreTokens()) tokenizer.nextToken().trim { it <= ' ' }.toInt() else PackageInfoCompat.getLongVersionCode(mActivity.packageManager.getPackageInfo(mActivity.packageName, 0)).toInt()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // Hashing comes before prefixing, so with both flags set the result is "andbz_"
            // followed by the hash.
            if (BMCInit.encryptDeviceId) {
                androidId = CryptoUtil.sha512Hex(androidId)
            }
            if (BMCInit.useAndbzDeviceId) {
                androidId = "andbz_$androidId"
            }

            // Older APIs skip the asynchronous measurement, so the flag is fixed to false here.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                deviceInfo.putBoolean("camera_cutout", false)
            }

            deviceInfo.put("device_id", androidId)
            AppLog.debug("DeviceInfoPlugin", "device_id = $androidId")
            deviceInfo.put("os_type", "Android")
            deviceInfo.put("device_os_type", "Android".uppercase(Locale.getDefault()))
            deviceInfo.put("os_version", os_version)
            deviceInfo.put("device_os_version", Build.VERSION.RELEASE)
            deviceInfo.put("mobile_number", "")
            deviceInfo.put("content_major_version", major_version)
            deviceInfo.put("content_minor_version", minor_version)
            deviceInfo.put("app_major_version", app_major_version.toString())
            deviceInfo.put("app_minor_version", app_minor_version.toString())
            deviceInfo.put("app_build_version", app_build_version.toString())
            deviceInfo.put("network_operater_name", networkOperatorName)
            deviceInfo.put("screen_density", density)
            deviceInfo.put("screen_density_dpi", densityDPI)
            deviceInfo.put("screen_width", screenWidth)
            deviceInfo.put("screen_height", screenHeight)
            deviceInfo.put("manufacturer", manufacturer)
            deviceInfo.put("model", model)
            val deviceType = when {
                BMCUtil.isTablet(mActivity) -> "Tablet"
                else -> "Phone"
            }
            deviceInfo.put("device_type", deviceType)
            deviceInfo.put("app_key", appKey)
            deviceInfo.putBoolean("release_flag", StoragePaths.isRelease())
            val language = Locale.getDefault().language
            deviceInfo.put("language", language)
            // Joins the first two parts with a hyphen and upper-cases the region: "en_US" becomes
            // "en-US", "en" stays as it is, and "zh_CN_#Hans" becomes "zh-CN" because later tokens
            // are dropped.
            val localeStr = Locale.getDefault().toString().let {
                if (it.contains("_")) {
                    val localeTokens = it.split("_").toTypedArray()
                    "${localeTokens[0]}-${localeTokens[1].uppercase(Locale.getDefault())}"
                }
                else it
            }
            deviceInfo.put("locale", localeStr)

            // Looks up the framework's status bar dimension by name; an id of 0 means it was not
            // found, and the height is then sent as 0.
            val id = mActivity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (id > 0) mActivity.resources.getDimensionPixelSize(id) else 0
            deviceInfo.putInt("status_height", statusBarHeight)

            val pushPref = mActivity.getSharedPreferences("pushPref", Context.MODE_PRIVATE)
            // The registration id comes from the "pushPref" preferences and is an empty string
            // when none was stored.
            val push_key = pushPref.getString("registration_id", "")
            deviceInfo.put("push_key", push_key)
            // Falls back to "00000" when the operator code is null.
            val carrierCode = telephonyManager.networkOperator ?: "00000"
            deviceInfo.put("carrier_code", carrierCode)
            deviceInfo.put("push_provider_type", "FCM")
            val webLogLevel = BMCManager.run {
                manager!!.webLogLevelLog + manager!!.webLogLevelDebug + manager!!.webLogLevelWarn + manager!!.webLogLevelError
            }
            deviceInfo.put("web_log_level", webLogLevel)

            deviceInfo.put("app_config", AppUrls.APP_CONFIG_JSON.toString())

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The post defers the measurement until the decor view has been laid out, so the
                // result is sent from that later callback once "camera_cutout" is written.
                checkCutoutAsync { cameraCutout: Boolean ->
                    setCameraCutoutFlag(deviceInfo, cameraCutout)
                    // This runs on the UI thread after collectDeviceInfo has returned, so the
                    // outer catch no longer applies and only JsonException is handled here.
                    try {
                        sendResultOrError(true, deviceInfo, null)
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                }
            } else {
                sendResultOrError(true, deviceInfo, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // Reports failure with the partially filled object rather than an empty one.
                sendResultOrError(false, deviceInfo, null)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Only request code 132 is handled; an empty result array, as from a cancelled request, leads
     * to the denied dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQ_CODE_PERMISSION_REQUIRED -> {
                if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    collectDeviceInfo()
                } else {
                    bmcRequiredPermission!!.showDeniedDialog()
                }
            }
        }
    }

    fun checkCutoutAsync(cutoutCallback: (Boolean) -> Unit) {
        val root: View = mActivity.window.decorView
        // post queues the check behind pending layout work, so root.height holds the laid-out
        // decor height when it is read.
        root.post { checkCutoutPosition(root, this, cutoutCallback) }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise this plugin's permission request.
         */
        private const val REQ_CODE_PERMISSION_REQUIRED = 132

        private var requiredPermissions = arrayOf(
            Manifest.permission.READ_PHONE_STATE
        )

        private fun setCameraCutoutFlag(out: JsonObject2, cameraCutout: Boolean) {
            // Overwrites any earlier value for the key, so the JSON holds one flag.
            out.putBoolean("camera_cutout", cameraCutout)
        }

        // Reports a cutout when the decor view is shorter than the window by exactly the status bar inset
        private fun checkCutoutPosition(root: View, ctx: DeviceInfoPlugin, cutoutCallback: (Boolean) -> Unit) {
            val height = root.height
            val metrics = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(ctx.mActivity)
            val screenHeight = metrics.bounds.height()
            val insets = metrics.getWindowInsets().getInsets(WindowInsets.Type.statusBars())
            // Example: window 2400, decor 2310, top status inset 90 gives 2400 - 2310 == 90, so
            // true; a decor of 2400 gives false through the height inequality, even when the inset
            // is 0.
            val cutout = screenHeight - height == insets.top
            cutoutCallback.invoke(screenHeight != height && cutout)
        }
    }
}
