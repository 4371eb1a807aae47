/*
 * Dispatches web-view and slide-menu requests from a JSON message to the hosting activity or
 * fragment. handle reads the "id" and "param" fields and routes to one handler per id. SHOW_WEB
 * builds a fresh fragment and pushes it, REPLACE_WEB rewrites the current fragment's arguments and
 * reloads it, and POP_VIEW asks the activity to pop. The four menu ids run only on a
 * BMCSlideFragmentActivity and are posted to the handler. currentParam, currentUrl and serviceName
 * are fields that persist between calls, so the handler-posted work reads whatever values they
 * hold when it runs.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.os.Bundle
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import app.web.BaseWebFragment2
import json.JsonException
import json.JsonObject2
import resource.AssetDrawables

/**
 * ### 기본 ViewManagerPlugin 구현체
 *
 * 화면전환, 화면종료, 메뉴화면을 제어하는 클래스
 */
class ViewManagerPlugin : BMCPlugin() {
    /* (사용자 삭제 금지)플러그인 파라미터 key 상수 */
    private val callbackKey = "callback"
    private val dataKey = "data"
    private val targetPageKey = "target_page" //이동 대상 페이지 URL
    private val messageKey = "message" // 전달 파라미터
    private val paramKey = "param"

    /**
     * Overwritten by each SHOW_WEB, REPLACE_WEB and POP_VIEW call.
     */
    private var currentParam: JsonObject2? = null // 서비스 실행 시 파라미터
    /**
     * Read later by loadCurrentUrl, so it must be set before that post runs.
     */
    private var currentUrl = ""
    /**
     * Only assigned when the message carries "service_name", so a message without it reuses the
     * previous call's name in any error event.
     */
    private var serviceName = ""

    override fun handle(jData: JsonObject2?) {
        try {
            // The activity is checked before any parsing, and the param object is read once for
            // every id before dispatch.
            activity!! // 플러그인이 실행되는 엑티비티
            val id = jData!!.getString("id") // 서비스 명(REPLACE_WEB, CLOSE_MENU_VIEW 등)
            val jParam = jData.getJSONObject(paramKey) // 서비스의 param(JsonObject2)
            if (jData.has("service_name")) {
                serviceName = jData.getString("service_name")
            }

            // An id that matches no branch does nothing and sends no event.
            if (id != null) {
                when (id) {
                    // 화면전환 시(이동하려는 타겟URL이 설정되어있을 경우)
                    "SHOW_WEB" -> showWeb(jData)
                    // 전달받은 정보로 화면 전환 시(이동하려는 타겟URL이 설정되어있을 경우)
                    "REPLACE_WEB" -> replaceWeb(jData)
                    // 현재 화면 종료 시
                    "POP_VIEW" -> popView(jData)
                    // ACTIVITY 객체에 따른 메뉴화면 생성
                    "CREATE_MENU_VIEW" -> createMenuView(jParam!!)
                    // 특정 타입의 메뉴 화면 표시
                    "SHOW_MENU_VIEW" -> showMenuView(jParam!!)
                    // 특정 메뉴 화면에 데이터 전달
                    "SEND_DATA_MENU_VIEW" -> sendDataMenuView(jParam!!)
                    // 메뉴 화면 닫기
                    "CLOSE_MENU_VIEW" -> closeMenuView(jParam!!)
                }
            }
        } catch (e: JsonException) {
            // A JsonException from any handler that runs synchronously lands here and is reported
            // as an "error" event carrying the service name and the raw param. Failures inside
            // posted menu work are handled in their own methods instead.
            e.printStackTrace()
            val jDataException = JsonObject2()
            try {
                jDataException.put("service_name", serviceName)
                jDataException.put("param", jData?.opt(paramKey))
                jDataException.put("error_message", "error")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
            BMCManager.sendEvent("error", serviceName, jDataException)
        }

    }

    /**
     * 현재 서비스의 웹뷰에 신규 URL로딩
     *
     * @throws JsonException
     */
    @Throws(JsonException::class)
    private fun replaceWeb(jData: JsonObject2?) {
        // The web view is reloaded in place and nothing is pushed; when target_page is absent the
        // call changes nothing except currentParam.
        currentParam = jData!!.getJSONObject(paramKey)

        //이동대상 URL이 있을 경우 실행
        if (currentParam!!.has(targetPageKey)) {
            currentUrl = currentParam!!.getString(targetPageKey)

            // These writes go into the existing fragment's Bundle, so keys that are not rewritten
            // here keep their earlier values.
            val fragment = fragment!! //fragment 호출

            //callback이 설정되어 있는 경우
            if (currentParam!!.has(callbackKey)) {
                fragment.arguments!!.putString(callbackKey, currentParam!!.getString(callbackKey))
            }

            //전달 파라미터가 있는 경우
            if (currentParam!!.has(messageKey)) {
                // The message is stored as a string here, whereas showWeb reads it as a JSON
                // object.
                fragment.arguments!!.putString(dataKey, currentParam!!.getString(messageKey))
            } else {
                fragment.arguments!!.putString(dataKey, "")
            }

            //화면 방향
            if (currentParam!!.has("orientation")) {
                fragment.arguments!!.putString("orientation", currentParam!!.getString("orientation"))
            }

            fragment.arguments!!.putString("dataKey", "")

            if (currentParam!!.has("method")) {
                fragment.arguments!!.putString("method", currentParam!!.getString("method"))
            }

            if (currentParam!!.has("target_page_param")) {
                fragment.arguments!!.putString("target_page_param", currentParam!!.getString("target_page_param"))
            }

            if (currentParam!!.has("page_name")) {
                fragment.arguments!!.putString("page_name", currentParam!!.getString("page_name"))
            }

            if (currentParam!!.has("hardware_accelator")) {
                fragment.arguments!!.putBoolean("hardware_accelator", currentParam!!.getBoolean("hardware_accelator"))
            }

            // Unlike the optional keys above, animation and effect are always rewritten,
            // defaulting to false and "none", so values from the previous page cannot linger.
            var animation = false
            if (currentParam!!.has("animation")) {
                animation = currentParam!!.getBoolean("animation")
            }
            fragment.arguments!!.putBoolean("animation", animation)

            var effect = "none"
            if (currentParam!!.has("effect")) {
                effect = currentParam!!.getString("effect")
            }
            fragment.arguments!!.putString("effect", effect)

            //fragment 를 전달 받은 정보로 reload
            (fragment as BaseWebFragment2).reload()

            //url 이동
            handler.post { loadCurrentUrl(this@ViewManagerPlugin) }
        }
    }

    /**
     * 현재 서비스의 웹뷰에 신규 URL로딩
     */
    private fun loadCurrentUrl(plugin: ViewManagerPlugin) {
        // A null web view or an unresolved URL silently skips the load.
        if (plugin.getWebView() != null) {
            val url = AssetDrawables.resolveUrl(plugin.currentUrl)
            if (url != null) {
                plugin.getWebView()!!.loadUrl(url)
            }
        }
    }

    /**
     * 새 페이지를 push 스택에 넣고 해당 페이지로 이동
     *
     * @throws JsonException
     */
    @Throws(JsonException::class)
    private fun showWeb(jData: JsonObject2?) {
        // Stays 0 unless message.bizMOBLayout.frameCount exists, for example
        // {"bizMOBLayout":{"frameCount":2}} gives 2. The frameCount key is only put when a message
        // is present.
        var frameCount = 0
        currentParam = jData!!.getJSONObject(paramKey)

        // A new Bundle is used, so only keys present in this param reach the new fragment.
        val args = Bundle()

        if (currentParam!!.has(messageKey)) {
            val jMessage = currentParam!!.getJSONObject(messageKey)

            var jLayout: JsonObject2? = null
            if (jMessage.has("bizMOBLayout")) {
                jLayout = jMessage.getJSONObject("bizMOBLayout")
            }

            if (jLayout != null && jLayout.has("frameCount")) {
                frameCount = jLayout.getInt("frameCount")
            }

            // The whole message object is serialized, layout included, into the data string.
            args.putString(dataKey, jMessage.toString())
            args.putInt("frameCount", frameCount)

        } else {
            args.putString(dataKey, "")
        }

        if (currentParam!!.has(targetPageKey)) {
            args.putString(targetPageKey, currentParam!!.getString(targetPageKey))
        }

        if (currentParam!!.has("orientation")) {
            args.putString("orientation", currentParam!!.getString("orientation"))
        }

        if (currentParam!!.has(callbackKey)) {
            args.putString(callbackKey, currentParam!!.getString(callbackKey))
        }

        if (currentParam!!.has("method")) {
            args.putString("method", currentParam!!.getString("method"))
        }

        if (currentParam!!.has("target_page_param")) {
            // Here target_page_param must be a JSON object, which is stored as its string form.
            args.putString("target_page_param", currentParam!!.getJSONObject("target_page_param").toString())
        }

        if (currentParam!!.has("page_name")) {
            args.putString("page_name", currentParam!!.getString("page_name"))
        }

        if (currentParam!!.has("hardware_accelator")) {
            args.putBoolean("hardware_accelator", currentParam!!.getBoolean("hardware_accelator"))
        }

        if (currentParam!!.has("animation")) {
            args.putBoolean("animation", currentParam!!.getBoolean("animation"))
        }

        if (currentParam!!.has("effect")) {
            args.putString("effect", currentParam!!.getString("effect"))
        }

        if (currentParam!!.has("fixlayer")) {
            // fixlayer may be an object, which is serialized, or a plain string, which is copied
            // as is.
            if (currentParam!!.get("fixlayer") is JsonObject2) {
                args.putString("fixlayer", (currentParam!!.getJSONObject("fixlayer").toString()))
            } else {
                args.putString("fixlayer", currentParam!!.getString("fixlayer"))
            }
        }

        try {
            // If instantiation fails, the error is printed and nothing is pushed. The full param
            // is handed to pushFragment along with the Bundle.
            val fragment = BMCInit.MAIN_FRAGMENT!!.newInstance() as BaseWebFragment2
            fragment.arguments = args
            (activity as BMCFragmentActivity).pushFragment(fragment, currentParam)
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

    }

    /**
     * 현재 화면 종료
     *
     * @throws JsonException
     */
    @Throws(JsonException::class)
    private fun popView(jData: JsonObject2?) {
        // The whole param is passed to popFragment, which decides how to close the view.
        currentParam = jData!!.getJSONObject(paramKey)
        (activity as BMCFragmentActivity).popFragment(currentParam!!)
    }

    /**
     * 특정 타입의 메뉴 화면 추가
     */
    private fun createMenuView(param: JsonObject2) {
        // On any other activity type the request is ignored without an event.
        if (activity is BMCSlideFragmentActivity) {
            handler.post { doCreateMenuView(this@ViewManagerPlugin, param) }
        }
    }

    /**
     * The activity is re-read from the plugin and cast when the posted task runs. Any exception is
     * only printed.
     */
    private fun doCreateMenuView(plugin: ViewManagerPlugin, param: JsonObject2) {
        try {
            val activity = plugin.activity as BMCSlideFragmentActivity
            activity.createMenuView(param)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 특정 타입의 메뉴 화면 표시
     */
    private fun showMenuView(param: JsonObject2) {
        // Menu display is posted to the handler rather than run inside handle.
        if (activity is BMCSlideFragmentActivity) {
            handler.post { doShowMenuView(param, this@ViewManagerPlugin) }
        }
    }

    private fun doShowMenuView(param: JsonObject2, plugin: ViewManagerPlugin) {
        try {
            // message is required; if it is missing, getJSONObject fails and the exception is only
            // printed.
            var nStartSpeed = 0
            var slideOverlap = false
            val jObjMessage = param.getJSONObject("message")

            if (jObjMessage.has("speed")) {
                nStartSpeed = jObjMessage.getInt("speed")
            } else {
                // Without "speed" the menu opens at 600, so {"speed":300} gives 300 and {} gives
                // 600.
                nStartSpeed = 600
            }

            if (param.has("slide_overlap")) {
                slideOverlap = param.getBoolean("slide_overlap")
            }

            // Missing or false slide_overlap selects "push" mode; only true selects "overlap".
            if (slideOverlap) {
                (plugin.activity as BMCSlideFragmentActivity).setSlideMode("overlap")
            } else {
                (plugin.activity as BMCSlideFragmentActivity).setSlideMode("push")
            }
            (plugin.activity as BMCSlideFragmentActivity).showMenuView(param.getString("target_view"), jObjMessage, nStartSpeed)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 특정 메뉴 화면에 데이터 전달
     */
    private fun sendDataMenuView(param: JsonObject2) {
        // The posted task carries the same param object that handle parsed.
        if (activity is BMCSlideFragmentActivity) {
            handler.post { doSendDataMenuView(param, this@ViewManagerPlugin) }
        }
    }

    private fun doSendDataMenuView(param: JsonObject2, plugin: ViewManagerPlugin) {
        try {
            val args = Bundle()
            // callback, message and target_view are all required, so a missing one ends in the
            // catch below.
            args.putString(callbackKey, param.getString(callbackKey))
            args.putString(messageKey, param.getJSONObject(messageKey).toString())
            (plugin.activity as BMCSlideFragmentActivity).sendDataToMenuView(param.getString("target_view"), param.getString(callbackKey), param.getJSONObject(messageKey))
        } catch (e: Exception) {
            // Unlike the other menu tasks, this failure is reported as an "error" event carrying
            // the full param.
            e.printStackTrace()
            val jDataException = JsonObject2()
            var msg = "error"
            // A NullPointerException is reported as "view is null"; every other exception is
            // reported as "error".
            if (e is NullPointerException) {
                msg = "view is null"
            }
            try {
                jDataException.put("service_name", plugin.serviceName)
                jDataException.put("param", param)
                jDataException.put("error_message", msg)
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }

            BMCManager.sendEvent("error", plugin.serviceName, jDataException)
        }
    }

    /**
     * 메뉴 화면 닫기
     */
    private fun closeMenuView(param: JsonObject2) {
        // A close request on a non-slide activity is dropped.
        if (activity is BMCSlideFragmentActivity) {
            handler.post { doCloseMenuView(param, this@ViewManagerPlugin) }
        }
    }

    /**
     * Both target_view and message are required; a failure is only printed and no event is sent.
     */
    private fun doCloseMenuView(param: JsonObject2, plugin: ViewManagerPlugin) {
        val args = Bundle()
        try {
            args.putString(messageKey, param.getJSONObject(messageKey).toString())
            (plugin.activity as BMCSlideFragmentActivity).closeMenuView(param.getString("target_view"), param.getJSONObject(messageKey))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
