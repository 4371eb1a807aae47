/*
 * Reacts to each finished page load in a web view tied to a splash fragment. When the shared error
 * code holds one fixed value, the shared error text is pushed into the splash asset web view. When
 * the config flag is set and the main URL has loaded, the OS, model, app and contents versions go
 * to the page's appInfo function as JSON. The Ref holders are read at load time, so the caller can
 * change the code and text after construction, and every value reaches script through jsString's
 * quoting.
 */
package com.galvetia.bizmob.view

import android.content.pm.PackageManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvetia.bizmob.core.manager.BMCManager
import json.JsonObject2
import androidx.core.content.pm.PackageInfoCompat
import config.AppUrls
import java.util.StringTokenizer

/**
 * Shows the error text and, on the main page, passes device and app information to the page script.
 */
internal class AppInfoPageClient 
(
        private val errorCode: kotlin.jvm.internal.Ref.ObjectRef<String>,
        private val splash: SplashFragment,
        private val errorText: kotlin.jvm.internal.Ref.ObjectRef<String>,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {

        super.onPageFinished(view, url)
        // This is an exact match against one fixed code, so any other value, including null, skips
        // the error update.
        if (errorCode.element == "BSVP0001") {
            val webview = splash.assetWebView
            // The text goes to the splash asset web view, which need not be the view that just
            // finished loading; for example, it's becomes 'it\'s'.
            webview?.evaluateJavascript("javascript:updateErrorText(${jsString(errorText.element)})", null)
        }
        if (splash.isShowConfig && url == AppUrls.getMainUrl()) {
            try {
                //프로그램 정보 입력
                val osVer = android.os.Build.VERSION.RELEASE
                // A null manager throws here, and the generic catch below swallows it, so no info
                // is sent.
                val contentsVer = String.format("%s.%s", BMCManager.getManager()!!.contentsMajorVersion, BMCManager.getManager()!!.contentsMinorVersion)
                val model = android.os.Build.MODEL
                val pInfo = splash.mActivity.packageManager.getPackageInfo(splash.mActivity.packageName, 0)
                val version = pInfo.versionName
                var st = StringTokenizer(version, ".")
                // For versionName 2.5 and version code 42, this yields major 2, minor 5 and
                // revision 42; a non-numeric part throws and skips the send.
                val major = if(st.hasMoreTokens()) st.nextToken().trim { it <= ' ' }.toInt() else 1
                val minor = if(st.hasMoreTokens()) st.nextToken().trim { it <= ' ' }.toInt() else 0
                val revision = if(st.hasMoreTokens()) st.nextToken().trim { it <= ' ' }.toInt() else PackageInfoCompat.getLongVersionCode(splash.mActivity.packageManager.getPackageInfo(splash.mActivity.packageName, 0)).toInt()
                val appVer = "$major.$minor.$revision"
                val appName = splash.mActivity.getString(resource.ResourceUtil.getResourceId(splash.mActivity, "string", "app_name"))
                val appKey = BMCManager.getManager()!!.appKey
                //Splash 데이터 전송
                val json = JsonObject2()
                json.put("osVer", osVer)
                json.put("model", model)
                json.put("appKey", appKey)
                json.put("appName", appName)
                json.put("appVer", appVer)
                json.put("contentsVer", contentsVer)

                // The JSON is passed as one quoted string, so the page's appInfo receives text
                // that it must parse.
                view!!.evaluateJavascript("javascript:appInfo(${jsString(json.toString())})", null)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                splash.isShowConfig = true
            }
        }


    }

    /** s as a single-quoted script literal: backslashes, quotes and line breaks escaped. */
    private fun jsString(s: String?): String =
        "'" + s.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'"
}
