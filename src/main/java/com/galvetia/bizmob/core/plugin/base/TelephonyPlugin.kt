package com.galvetia.bizmob.core.plugin.base

import json.JsonException
import json.JsonObject2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri

import com.galvetia.bizmob.core.plugin.BMCPlugin

import permission.PermissionHelper

/**
 * 전화하기/문자보내기 기능을 수행하는 전화 플러그인
 * @brief TelephonyPlugin 클래스
 * @seealso com.galvetia.bizmob.core.plugin.BMCPlugin
 */
class TelephonyPlugin : BMCPlugin() {

    /**
     * 열린 Activity를 나타내는 멤버 변수
     */
    private lateinit var mActivity: Activity // 열린 Activity
    /**
     * 로컬 전화번호를 나타내는 멤버 변수
     */
    private var phoneNumber = "" // 로컬 전화번호
    /**
     * SMS 메시지를 나타내는 멤버 변수
     */
    private var smsMessage = "" // SMS 메시지
    /**
     * 권한 요청 코드를 나타내는 멤버 상수
     */
    private val permissionRequestCode = 155 // 권한 요청 코드
    /**
     * 전화번호 권한 요청을 위한 PermissionHelper
     * @brief PermissionHelper
     */
    private var permissionHelper: PermissionHelper? = null

    /**
     * SMS 응용프로그램 유효성 확인
     * @param nothing
     * @return Boolean 유효성 여부
     */
    private fun hasSmsApp(): Boolean {
        val packageManager = mActivity.packageManager

        val smsToUri = Uri.parse("sms:")
        val pmIntent = Intent(Intent.ACTION_SENDTO, smsToUri)

        // Any activity that can handle ACTION_SENDTO with an "sms:" URI counts. The result is
        // false only when the query returns no activities.
        val activities = packageManager.queryIntentActivities(pmIntent, 0)
        val numberOfActivities = activities.size
        val matchingActivities = ArrayList<ActivityInfo>()

        var packageName = ""
        for (i in 0 until numberOfActivities) {
            packageName = activities[i].activityInfo.applicationInfo.packageName
            matchingActivities.add(activities[i].activityInfo)
        }
        return packageName != ""
    }

    /**
     * 플러그인 실행
     * @param params 플러그인 인수
     * @return 없음
     *
     * 지정된 플러그인 기능을 실행한다.
     * @see com.galvetia.bizmob.core.plugin.BMCPlugin#BMCPlugin()
     */
    override fun handle(_params: JsonObject2?) {
        try {
            // A null activity throws here and is reported through the catch below as ERR001.
            mActivity = getActivity()!!

            val id = _params!!.getString("id")
            if (_params.has("param")) {
                val param = _params.getJsonObject("param")
                // Each key is optional, and a missing one keeps the value from the previous call
                // because these fields persist on the plugin.
                if (param.has("message")) {
                    smsMessage = param.getString("message")
                }
                if (param.has("number")) {
                    phoneNumber = param.getString("number")
                }
                if (param.has("callback")) {
                    setCallback(param.getString("callback"))
                }
            }

            // An id other than TEL or SMS sends no callback at all.
            if (id == "TEL") {
                val intent = Intent(Intent.ACTION_DIAL)

                // Only hyphens are stripped, so "010-1234-5678" becomes "tel:01012345678", while
                // spaces are kept. ACTION_DIAL only opens the dialer and never places the call.
                intent.data = Uri.parse("tel:" + Regex("-").replace(phoneNumber, ""))
                startActivityForResult(intent, 9000)
            } else if (id == "SMS") {
                if (hasSmsApp()) {
                    val smsToUri = Uri.parse("smsto:" + Regex("-").replace(phoneNumber, ""))

                    val smsBody = smsMessage
                    val intent = Intent(Intent.ACTION_SENDTO, smsToUri)
                    // Leading and trailing spaces and control characters are removed from the
                    // message body.
                    intent.putExtra("sms_body", smsBody.trim { it <= ' ' })
                    startActivityForResult(intent, 9001)
                } else {
                    val error = JsonObject2()

                    try {
                        error.put("code", "PLG001")
                        error.put("message", "Not available SMS.")
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                    sendResultOrError(false, JsonObject2(), error)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            val error = JsonObject2()
            error.put("code", "ERR001")
            error.put("message", "Parameter error")

            sendResultOrError(false, JsonObject2(), error)
        }
    }

    /**
     * 권한 설정 결과 처리
     * @param requestCode 권한 설정 요청 코드값
     * @param permissions 권한 ID
     * @param grantResults 권한 설정 결과
     * @return 없음
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionHelper!!.getRequestCode()) {
            // Only the first grant result is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_DIAL)

                intent.data = Uri.parse("tel:" + Regex("-").replace(phoneNumber, ""))
                startActivityForResult(intent, 9000)
            } else {
                permissionHelper!!.onPermissionDenied()
            }
        }
    }
}
