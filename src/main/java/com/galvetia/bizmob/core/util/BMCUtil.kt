/*
 * Groups stateless helpers used across the framework. They build error and result payloads into
 * JsonObject2, judge whether the device is a tablet from its screen layout and physical size, read
 * Wi-Fi state, parse locale strings, run JavaScript in a WebView and log a framework version. Each
 * method reads only its arguments and system services, and the log tag is the object's single
 * piece of state.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Locale
import kotlin.math.sqrt
import log.AppLog
import json.JsonObject2

/**
 * bizMOB Common Util
 */
internal object BMCUtil {

	var TAG = "BMCUtil"
		private set

    @JvmStatic
    fun buildErrorData(params: JsonObject2?, errMsg: String?): JsonObject2 {
        val data = JsonObject2()
        data.put("param", params)
        data.put("error_message", errMsg)
        return data
    }

	/**
	 * 테블릿 유무 확인
	 *
	 * @param context
	 * @return 테블릿(true) , 폰(false)
	 */
	@JvmStatic
	fun isTablet(context: Context): Boolean {
        // Starts from the configuration's size class; only LARGE or XLARGE layouts go on to the
        // physical-size check, and smaller ones return false at once.
        var isTablet = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

        val phoneModel = Build.MODEL
        AppLog.debug(TAG, "phoneModel = $phoneModel")

        //judge the phone model:to judge whether is SAMSUNG
        if (isTablet) {
            val dm = DisplayMetrics()
            // The cast needs an Activity context whenever the layout check passed; any other
            // context type throws ClassCastException.
            val activity = (context as Activity)
            activity.windowManager.defaultDisplay.getMetrics(dm)
            val x = (dm.widthPixels / dm.xdpi)
            val y = (dm.heightPixels / dm.ydpi).toDouble()
            // Diagonal in inches from pixels over density: 1600x2560 at 320 dpi on both axes gives
            // 5 by 8 inches, about 9.4 inches.
            val screenInches = sqrt(x * x + y * y)

             // The hinge-angle sensor feature is queried only on API 30 and above; older versions
             // count as not foldable.
             val hasFolded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                 activity.packageManager.hasSystemFeature("android.hardware.sensor.hinge_angle")
            } else {
                false
            }

            if (screenInches >= 6.5) {
                isTablet = true;
                when {
                    phoneModel == "SM-T255S" -> isTablet = true
                    phoneModel.contains("SM-F900") -> isTablet = true
                    phoneModel.contains("SM-F907") -> isTablet = true
                    phoneModel.contains("SM-F916") -> isTablet = true
                    phoneModel.contains("SM-F926") -> isTablet = true
                    phoneModel.contains("SM-F936") -> isTablet = true
                    phoneModel.contains("SM-F946") -> isTablet = true
                }
                // For screens of 6.5 inches or more, the result is the negation of hasFolded: true
                // unless the device reports a hinge sensor.
                isTablet = !hasFolded
            } else {
                isTablet = false
            }
        }
        return isTablet
    }

    /**
     * 네트워크 연결 확인 (wifi)
     *
     * @param context
     * @return attach follow: true , detach follow: false
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Needs Wi-Fi switched on and a current connection whose network id is not -1, the value
        // reported when no network is associated.
        return wifiManager.isWifiEnabled && (wifiManager.connectionInfo.networkId != -1)
    }

    /**
     * 문자열에 기호가 존재하는 경우 기호 뒷문자열을 지역(국가) 값으로
	 * 지정합니다.
     * ( 예: ko_KR ko-KR 그리고 en , zh )
     *
     * @param locale
     */
    @JvmStatic
    fun parseLocale(locale: String?): Locale? {
        var valid = true
        val lang: String
        var country = ""

        // A null locale throws NullPointerException here. Underscore is checked before hyphen, so
        // "zh_Hant-TW" splits on the underscore, and only the first two parts are used.
        if(locale!!.contains("_")) {
            val arr = locale.split("_").toTypedArray()
            lang = arr[0]
            country = arr[1].uppercase(Locale.getDefault())
        } else if(locale.contains("-")) {
            val arr = locale.split("-").toTypedArray()
            lang = arr[0]
            country = arr[1].uppercase(Locale.getDefault())
        } else {  // 지역(국가) 값 없이 다국어 값만 왔을 경우 처리 (ex. en, zh 등)
            lang = locale
        }

        // Examples: "ko-KR" gives Locale("ko","KR"); "en" or "ko_" gives a language-only Locale;
        // "_KR" has an empty language and yields null.
        if(lang == "" || country == "") {
            if(lang != "")
                return Locale(lang)
            valid = false
        }
        return if(valid)
                    Locale(lang, country)
                else
                    null
    }

    /**
     * JavaScript 실행을 위한 함수
     */
    @JvmStatic
    fun evaluateScript(webView: WebView?, code: String?) {
        if (webView == null) {
            AppLog.debug(TAG, "webView is null !")
			return
		}else{
			if (code != null) {
                // Without a caller callback the script's result is only logged through logJsValue.
                // A null code skips evaluation with no log.
                webView.evaluateJavascript(code) { s -> logJsValue(s) }
			}
		}
    }

    /**
     * JavaScript 실행을 위한 함수
     */
    @JvmStatic
    fun evaluateScript(
        webView: WebView?, code: String?, valueCallback: ValueCallback<String>) {
        if (webView == null) {
            AppLog.debug(TAG, "webView is null !")
			return
		}else{
			if (code != null) {
                // evaluateJavascript delivers the result asynchronously on the UI thread, so the
                // callback runs after this method returns.
                webView.evaluateJavascript(code, valueCallback)
			}
		}
    }

	/**
     * 자바스크립실행 결과 값
     */
    @JvmStatic
    private fun logJsValue(data: String) {
        AppLog.debug(TAG, "onReceiveValue data == $data")
    }

    /**
     * 실행 결과 확인
     */
    @JvmStatic
    fun putResult(result: Boolean, data: JsonObject2, exception: String?): JsonObject2 {
        // Mutates and returns the same object passed in, so callers may chain the call or ignore
        // its return.
        data.putBoolean("result", result)
        data.put("exception_msg", exception)
        return data
    }

    /**
     * 네트워크 유무 체크
     */
    fun needsNetwork(context: Context, id: String): Boolean {
        val needsNetwork: Boolean
        // Only these five ids depend on device state; for them the result is whether Wi-Fi is
        // connected, and for every other id it is false.
        when (id) {
            "UPDATE", "DOWNLOAD_FILE", "UPLOAD_FILE", "REQUEST_TR", "REQUEST_LOGIN" -> needsNetwork = isWifiConnected(context)
            else -> needsNetwork = false
        }
        return needsNetwork
    }

    /**
     * Logs the given value and, when it is positive, returns the 11 digits after its first digit;
     * zero or negative values come back unchanged.
     */
    fun logFrameworkVersion(frameworkVersion: Long): Long {
		AppLog.debug(TAG, "bizMOB framework version = $frameworkVersion")
        var version = frameworkVersion

		// 프레임워크버전을 파싱하여 빌드날짜를 log로 출력
		if (version > 0) {
            val strMaxVersion = version.toString()
            // Needs at least 12 digits, or substring throws. In the log the first digit of
            // strVersion is skipped and the next ten are read in pairs as year, month, day, hour
            // and minute.
            val strVersion = strMaxVersion.substring(1, 12)
            version = strVersion.toLong()
            AppLog.debug(TAG, "bizMOB framework created date( "
                            + "20" + strVersion.substring(1, 3) + "Year "
                            + strVersion.substring(3, 5) + "Monty "
                            + strVersion.substring(5, 7) + "Day "
                            + strVersion.substring(7, 9) + "Hour "
                            + strVersion.substring(9, 11) + "Minute Created)")
		}

		return version
    }

}
