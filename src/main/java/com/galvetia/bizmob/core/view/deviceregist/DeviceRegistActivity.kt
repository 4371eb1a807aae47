/*
 * Registers this device with the server. The screen takes an auth number and, when usePhone is
 * set, a phone number. On confirm it stores the phone, asks the native GET_DEVICEINFO call for a
 * device id, trims the auth number and sends a ZZ0005 request through REQUEST_TR.
 * AuthResultListener then saves the device info and returns RESULT_OK, or shows the server's
 * error. In non-release builds, a three-finger touch opens NetworkSettingActivity, and its result
 * can restart or exit the app; Back returns RESULT_CANCELED.
 */
package com.galvetia.bizmob.core.view.deviceregist

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.DeviceUtil
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity
import config.AppConfig
import json.JsonException
import json.JsonObject2
import resource.ResourceUtil

/**
 * 장치 등록을 위한 Activity입니다.
 * 장치 등록을 수행하고, 필요 시 네트워크 설정 화면으로 이동할 수 있습니다.
 */
class DeviceRegistActivity : Activity(), View.OnTouchListener {

    /**
     * Keeps a second three-finger touch from opening another settings screen until
     * onActivityResult clears it.
     */
    private var touched = false
    /**
     * Set from the "usePhone" intent extra; it decides whether the phone field is shown and which
     * phone value is sent.
     */
    private var usePhone = false
    /**
     * The SIM's phone number, read in setupLayout ("" when the phone option is off); sent only
     * when the option is off, otherwise the edit field's text is sent.
     */
    private var number: String? = null

    /**
     * The inflated registration form; set in setupLayout before setupListeners uses it.
     */
    private lateinit var rootView: View
    private var btnConfirm: Button? = null
    private var etAuthNumber: EditText? = null
    private var etPhoneNumber: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 기본 타이틀 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Intent에서 usePhone 플래그 수신
        usePhone = intent.getBooleanExtra("usePhone", false)

        // 레이아웃 설정
        setContentView(ResourceUtil.getLayoutId(this, "activity_main"))

        // WindowInsets 적용
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)!!) { v: View, insets: WindowInsetsCompat ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the content by the system bar insets so the form is not drawn under the status
            // or navigation bars.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // 상단 / 본문 / 하단 영역 처리
        val headerView = findViewById<View>(ResourceUtil.getViewId(this, "header_view")) as LinearLayout
        val mainView = findViewById<View>(ResourceUtil.getViewId(this, "main_view")) as LinearLayout
        val bottomView = findViewById<View>(ResourceUtil.getViewId(this, "bottom_view")) as LinearLayout

        // GONE removes the header and footer from layout, so the form fills the main area.
        headerView.visibility = View.GONE
        bottomView.visibility = View.GONE

        // 장치 등록 UI 구성
        setupLayout(mainView)
    }

    /**
     * 터치 이벤트 처리
     * 화면을 3개 손가락으로 터치하면 네트워크 설정 화면 이동
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only events that reach the activity count, and the touch must have exactly three
        // pointers at once.
        if (event.pointerCount == 3 && !touched) {
            // RELEASE 모드가 아닌 경우에만 네트워크 설정 진입 허용
            if (BMCInit.BUILD_MODE != "release") {
                touched = true
                val intent = Intent(this, NetworkSettingActivity::class.java)
                // isDev is true only for the "dev" build mode; any other non-release mode opens
                // the screen with false.
                intent.putExtra("isDev", BMCInit.BUILD_MODE == "dev")
                startActivityForResult(intent, ActivityRequestCode.NETWORK_SETTING)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Returns false, so the listener never consumes an event itself.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean = false

    /**
     * NetworkSettingActivity 결과 수신
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ActivityRequestCode.NETWORK_SETTING) {
            // Cleared on every settings result, even a cancel, so three fingers can reopen it.
            touched = false
            if (resultCode == RESULT_OK && data != null) {
                // "refresh" and "restart" both ask for a restart, and "exit" asks for an exit; any
                // other type, a non-OK result or missing data does nothing.
                when (data.getStringExtra("type")) {
                    "refresh", "restart" -> try {
                        // 완전 재시작
                        val pluginData = JsonObject2()
                        val param = JsonObject2()
                        pluginData.put("param", param)
                        param.put("kill_type", "restart")
                        BMCManager.execNativeCall(
                            "EXIT_APP",
                            pluginData,
                            RestartAppListener()
                        )
                        // Reached only when building the request did not throw; the restart path
                        // closes this screen right away.
                        finish()
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }

                    "exit" -> try {
                        // 앱 종료
                        val pluginData = JsonObject2()
                        val param = JsonObject2()
                        pluginData.put("param", param)
                        param.put("kill_type", "exit")
                        // Unlike the restart path, the exit path does not finish this activity
                        // itself.
                        BMCManager.execNativeCall(
                            "EXIT_APP",
                            pluginData,
                            ExitAppListener()
                        )
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * UI 구성
     */
    protected fun setupLayout(baseLayout: LinearLayout) {
        // Nests the inflated registration form in a full-size container inside main_view.
        val container = LinearLayout(this)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        rootView = LayoutInflater.from(this)
            .inflate(ResourceUtil.getLayoutId(this, "activity_device_regist"), null)

        container.addView(rootView, params)
        baseLayout.addView(container, params)

        // UI 요소 매핑
        btnConfirm =
            rootView.findViewById<View>(ResourceUtil.getResourceId(this, "id", "bt_confirm")) as Button
        etAuthNumber =
            rootView.findViewById<View>(ResourceUtil.getResourceId(this, "id", "et_auth_number")) as EditText
        etPhoneNumber =
            rootView.findViewById<View>(ResourceUtil.getResourceId(this, "id", "et_phone_number")) as EditText

        val tvPhoneNumber =
            rootView.findViewById<View>(ResourceUtil.getResourceId(this, "id", "tv_phone_number")) as TextView

        if (!usePhone) {
            // INVISIBLE hides the label and field but keeps their space; number becomes "" and is
            // what requestDeviceInfo sends.
            tvPhoneNumber.visibility = View.INVISIBLE
            etPhoneNumber!!.visibility = View.INVISIBLE
            number = ""
        } else {
            // 전화번호 자동 획득
            val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // The number is read from the SIM through TelephonyManager and may be null or empty.
            number = manager.line1Number

            // With no readable number, the field stays editable; with one, it is shown and locked.
            if (number == null || "" == number) {
                etPhoneNumber!!.isEnabled = true
            } else if (number == "") {
                etPhoneNumber!!.isEnabled = true
            } else {
                etPhoneNumber!!.isEnabled = false
                etPhoneNumber!!.setText(number)
            }

            // EMULATOR 환경 처리
            if (Build.MODEL.contains("sdk")) {
                // On any device whose model name contains "sdk", the field is unlocked and cleared
                // whatever the SIM returned.
                etPhoneNumber!!.isEnabled = true
                etPhoneNumber!!.setText("")
            }
        }

        setupListeners()
    }

    /**
     * 버튼 이벤트 등록
     */
    fun setupListeners() {
        btnConfirm!!.setOnClickListener {
            try {
                // Any exception thrown while starting registration is only printed, and the screen
                // stays open.
                requestDeviceInfo()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Attaches the always-false onTouch listener to the form.
        rootView.setOnTouchListener(this)
    }

    /**
     * 단말 정보 조회 및 장치등록 요청
     */
    fun requestDeviceInfo() {
        // Uses the text in etPhoneNumber when the phone option is on; every branch stores the
        // same value.
        val mobile = if (usePhone) etPhoneNumber!!.text.toString() else number
        // 전화번호 저장
        if (mobile == null || mobile == "") {
            AppConfig.getInstance(BMCInit.context!!)!!
                .putString("manual_phone_number", mobile)
        } else if (Build.MODEL.contains("sdk")) {
            AppConfig.getInstance(BMCInit.context!!)!!
                .putString("manual_phone_number", mobile)
        } else {
            AppConfig.getInstance(BMCInit.context!!)!!
                .putString("manual_phone_number", mobile)
        }

        // 단말 고유 정보 요청
        BMCManager.execNativeCall("GET_DEVICEINFO", JsonObject2(), object : PluginCallback {
            // Runs once the device id arrives; the mobile value was fixed when the button was
            // pressed.
            override fun onResult(aPluginName: String?, aCallbackType: String?, aData: JsonObject2?) {
                try {
                    val deviceId = aData!!.getString("device_id")

                    // 인증번호 트림 처리
                    val authText = etAuthNumber!!.text.toString()
                    // Trims characters at or below ' ' from both ends. For " 12 3 \n" (length 7),
                    // start moves to 1 and end moves from 6 to 4, which gives "12 3" with the
                    // inner space kept; empty or blank text gives "".
                    var start = 0
                    var end = authText.length - 1
                    var startFlag = true

                    // 앞쪽 공백을 먼저 건너뛴 뒤 뒤쪽 공백을 제거
                    while (start <= end) {
                        val isSpace = authText[if (startFlag) start else end] <= ' '
                        if (startFlag) {
                            if (!isSpace) startFlag = false else start++
                        } else {
                            if (!isSpace) break
                            end--
                        }
                    }

                    // end is inclusive, so one is added for the exclusive bound of subSequence.
                    val authNumber = authText.subSequence(start, end + 1).toString()
                    val deviceMessage =
                        DeviceUtil.makeRegistRequest(mobile, authNumber, deviceId)
                    // The trimmed auth number is stored as well as being placed in the request
                    // message.
                    DeviceUtil.setAuthNo(authNumber)

                    // 장치등록 TR 호출
                    val pluginData = JsonObject2()
                    val param = JsonObject2()
                    val info = JsonObject2()

                    pluginData.put("param", param)
                    param.put("message", deviceMessage)
                    param.put("trcode", "ZZ0005")
                    // Waits up to 10000 for the reply, shows progress and sends an empty info
                    // object.
                    param.put("read_timeout", 10000)
                    param.put("progress", true)
                    param.put("info", info)

                    BMCManager.execNativeCall(
                        "REQUEST_TR",
                        pluginData,
                        AuthResultListener()
                    )
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * 장치등록 결과 처리
     */
    inner class AuthResultListener : PluginCallback {
        /**
         * Only JsonException is caught here; the result header decides between saving and showing
         * an error.
         */
        override fun onResult(aPluginName: String?, aCallbackType: String?, aData: JsonObject2?) {
            try {
                val header = aData!!.getObject("header")
                // A true "result" is success; otherwise the server's error_text is shown.
                if (header.getBoolean("result")) {
                    val body = aData.getObject("body")
                    // The saved phone is the edit field text, the same number sent in the
                    // message when the phone option is on.
                    val phone = etPhoneNumber!!.text.toString()

                    // Checks the phone and then stores it with the device_type taken from the
                    // response body.
                    DeviceUtil.checkPhone(phone)
                    DeviceUtil.saveDeviceInfo(body.getString("device_type"), phone)

                    finishRegistration()
                } else {
                    showError(header.getString("error_text"))
                }
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 에러 메시지 표시
     */
    fun showError(msg: String?) {
        // Skips the dialog once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (isFinishing) return

        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread {
            AlertDialog.Builder(this@DeviceRegistActivity)
                .setMessage(msg)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    /**
     * 등록 완료 후 화면 종료
     */
    private fun finishRegistration() {
        // The caller can read "result" as true here and false after Back.
        val intent = Intent()
        intent.putExtra("result", true)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 앱 재시작 리스너
     */
    class RestartAppListener : PluginCallback {
        /**
         * The restart and exit requests ignore their callbacks.
         */
        override fun onResult(aPluginName: String?, aCallbackType: String?, aData: JsonObject2?) {}
    }

    /**
     * 앱 종료 리스너
     */
    class ExitAppListener : PluginCallback {
        override fun onResult(aPluginName: String?, aCallbackType: String?, aData: JsonObject2?) {}
    }

    /**
     * Back never calls super; it sets RESULT_CANCELED with "result" false and then finishes.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("result", false)
        setResult(RESULT_CANCELED, intent)
        finish()
    }
}
