/*
 * Builds request JSON in a header/body layout and turns SharedPreferences contents into a flat
 * JSON object of encrypted strings. Each put method takes a root that may be null, creates the
 * root and its header or body sub-object on first use, and returns the root. Callers therefore
 * chain the methods by reassigning the result. Any JsonException is printed and then rethrown.
 */
package com.galvetia.bizmob.core.util

import android.content.SharedPreferences
import com.galvetia.bizmob.core.manager.BMCManager
import config.AppConfig
import json.JsonException
import json.JsonObject2
import log.AppLog

object PreferenceJson {
    private val TAG = "JsonUtil"

    private val INFO_TEXT = "info_text"
    private val ERROR_TEXT = "error_text"
    private val ERROR_CODE = "error_code"
    private val RESULT = "result"
    private val TRCODE = "trcode"
    private val SESSION_ID = "login_session_id"
    private val IS_CRYPTION = "is_cryption"
    private val MESSAGE_VERSION = "message_version"

    @JvmStatic
    @Throws(JsonException::class)
    fun putInt(jsonObject: JsonObject2?, key: String, value: Int): JsonObject2 {
        // An existing body is reused, so successive puts on the same root gather in one object.
        val root = jsonObject ?: JsonObject2()
        try {
            val body = if ( root.has("body") ) root.getJsonObject("body")!!
            else JsonObject2().also {
                root.put("body", it)
            }

            body.put(key, value)
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }

        return root
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun putString(jsonObject: JsonObject2?, key: String, value: String?): JsonObject2 {
        var valueStr = ""

        val root = jsonObject ?: JsonObject2()
        try {
            val body = if ( root.has("body") ) root.getJsonObject("body")!!
            else JsonObject2().also {
                root.put("body", it)
            }

            // A null value is stored as an empty string, never as null.
            if (null != value) {
                valueStr = value
            }
            body.put(key, valueStr)
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }

        return root
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun putBoolean(jsonObject: JsonObject2?, key: String, value: Boolean): JsonObject2 {
        val root = jsonObject ?: JsonObject2()
        try {
            val body = if ( root.has("body") ) root.getJsonObject("body")!!
            else JsonObject2().also {
                root.put("body", it)
            }

            body.put(key, value)
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }

        return root
    }

    @JvmStatic
    @Throws(JsonException::class)
    fun putHeader(jsonObject: JsonObject2?, trCode: String?, sessionID: String?): JsonObject2 {
        val root = jsonObject ?: JsonObject2()
        try {
            val header = if ( root.has("header") ) root.getJsonObject("header")!!
            else JsonObject2().also {
                root.put("header", it)
            }

            // Each call rewrites all eight header fields: a fixed message version, result true,
            // empty error and info texts, and is_cryption false.
            header.put(SESSION_ID, sessionID)
            header.put(TRCODE, trCode)
            header.put(MESSAGE_VERSION, "1.0.1")
            header.put(RESULT, true)
            header.put(ERROR_CODE, "")
            header.put(ERROR_TEXT, "")
            header.put(INFO_TEXT, "")
            header.put(IS_CRYPTION, false)
        } catch (e: JsonException) {
            e.printStackTrace()
            throw e
        }

        return root
    }

    /**
     * key, value Map을 JSONObject형태로 변환
     */
    @JvmStatic
    fun mapToJson(map:Map<*, *>): JsonObject2 {
        var data:JsonObject2 = JsonObject2()
        var encrypted_value:String = ""

        for(entry in map.entries){
            // Each value is turned into text first, so a null value becomes the string null, and
            // numbers and booleans lose their type.
            encrypted_value = entry.value.toString()

            // value값을 appKey로 암호화
            try{
                // The key is appKey written twice, which doubles its length; for example, an
                // 8-character appKey gives 16 characters. If encryption throws, including when
                // manager is null, the catch only prints, and the finally block stores the plain
                // text instead.
                encrypted_value = AppConfig.encrypt(BMCManager.manager!!.appKey + BMCManager.manager!!.appKey, encrypted_value)
            }catch(e:java.lang.Exception){
                e.printStackTrace()
            }
            finally {
                data.put(entry.key.toString(), encrypted_value)
            }

            // Entries are logged with their unencrypted values whenever the log level is below
            // FILTER.
            if (AppLog.logLevel < AppLog.FILTER) {
                AppLog.info(TAG, "${entry.key.toString()} : ${entry.value}")
            }
        }

        return data
    }

    @JvmStatic
    fun preferencesToJson(preferences: SharedPreferences): JsonObject2 {
        // Every stored entry goes through mapToJson, whatever its preference type.
        var map = preferences.all
        return mapToJson(map)
    }

    @JvmStatic
    fun toJson(preferences: SharedPreferences): JsonObject2 = preferencesToJson(preferences)

    @JvmStatic
    fun toJsonString(preferences: SharedPreferences): String = preferencesToJson(preferences).toString()
}
