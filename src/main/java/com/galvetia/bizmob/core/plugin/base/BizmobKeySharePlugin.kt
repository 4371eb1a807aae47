/*
 * Runs a two-step key and token exchange with the server whenever the plugin is invoked. handle
 * loads the Android keystore, creates an RSA key pair under the alias RSAKeyPair if it is absent,
 * and passes the requested trcode to sendRequest. sendRequest builds a header/body message through
 * buildRequest and posts it asynchronously via Retrofit. Its callbacks store the returned keys and
 * tokens in the "token" SharedPreferences, which buildRequest reads back for BM4002. Results reach
 * the caller through handler.post to listener.onResult, and most failures also show a dialog that
 * finishes the activity, so handle must run first to set mActivity.
 */
package com.galvetia.bizmob.core.plugin.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.google.gson.JsonObject
import com.galvetia.bizmob.core.util.http.HttpRetrofitService as HttpCookieHolder
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import log.AppLog
import json.JsonException
import json.JsonObject2
import org.apache.http.conn.HttpHostConnectException
import resource.ResourceUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * 서버와 공개키 및 대칭키를 공유하는 플러그인입니다.
 * [keyStore]에 RSA 키 쌍을 생성하고 공개키를 서버로 전송(BM4001)하여 대칭키를 받으며,
 * BM4002 TRCODE로 발급 받은 토큰을 저장합니다.
 */
@SuppressLint("NewApi")
class BizmobKeySharePlugin : BMCPlugin() {
    private val TAG = BizmobKeySharePlugin::class.java.simpleName
    /**
     * Shared by every buildRequest call: the same object is refilled and attached to each request
     * rather than created per request, so its keys hold the values of the latest call.
     */
    private var header = JsonObject2()
    /**
     * Must be loaded before containsAlias or getCertificate is used; handle calls load(null)
     * before anything else reads it.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore")
    /**
     * Evaluated when the plugin is constructed, so BMCInit.context must already be set or the !!
     * throws. Holds the key and token strings written by onResponse and read back by buildRequest
     * for BM4002.
     */
    private val pref = BMCInit.context!!.getSharedPreferences("token", Context.MODE_PRIVATE)

    /**
     * Assigned only in handle; the dialog paths in sendRequest's callbacks read it and would throw
     * UninitializedPropertyAccessException if handle never ran.
     */
    private lateinit var mActivity: Activity

    /**
     * Generates an RSA key pair inside AndroidKeyStore under the alias RSAKeyPair, for encryption
     * and decryption with PKCS1 padding and SHA-256/SHA-512 digests. Errors are printed and
     * swallowed, so a failed generation only shows up later as a missing certificate.
     */
    private fun createKeyPair() {
        try {
            val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore")
            val parameterSpec = KeyGenParameterSpec.Builder(
                    "RSAKeyPair",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            keyPairGenerator.initialize(parameterSpec)
            // The returned pair is not kept; generating it through AndroidKeyStore stores it under
            // the alias, which is how buildRequest finds the certificate.
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Produces the {header, body} message for a trcode. The header carries result=true, the trcode
     * and empty error and session fields. The body depends on trcode: BM4001 sends the public key,
     * BM4002 sends the four stored tokens, and any other trcode gets an empty body.
     */
    @Throws(KeyStoreException::class)
    private fun buildRequest(trcode: String): JsonObject2 {
        val request = JsonObject2()
        val body = JsonObject2()

        header.put("error_code", "")
        header.put("error_text", "")
        header.put("info_text", "")
        header.put("login_session_id", "")
        header.put("message_version", "")
        header.putBoolean("result", true)
        header.put("trcode", trcode)

        if (trcode == "BM4001") {
            // getCertificate returns null when the alias is missing, for example after
            // createKeyPair failed. The publicKey access then throws a NullPointerException, which
            // sendRequest's outer catch reports as CE0001.
            val certificate = keyStore.getCertificate("RSAKeyPair")
            // The X.509-encoded public key is written as URL-safe Base64 without line breaks, so
            // '+' and '/' become '-' and '_' and the value fits in one JSON string.
            val str = Base64.encodeToString(certificate.publicKey.encoded, Base64.NO_WRAP or Base64.URL_SAFE)
            body.put("cryPbKey", str)
        } else if (trcode == "BM4002") {
            var cryAuthToken = ""
            var cryRefreshToken = ""
            // Each pair is read only when its first key is present. Otherwise both fields are sent
            // as empty strings, so a BM4002 body always carries all four keys.
            if (pref.contains("cryAuthToken")) {
                cryAuthToken = pref.getString("cryAuthToken", "")!!
                cryRefreshToken = pref.getString("cryRefreshToken", "")!!
            }
            var accessToken = ""
            var refreshToken = ""
            if (pref.contains("accessToken")) {
                accessToken = pref.getString("accessToken", "")!!
                refreshToken = pref.getString("refreshToken", "")!!
            }
            body.put("cryAuthToken", cryAuthToken)
            body.put("cryRefreshToken", cryRefreshToken)
            body.put("accessToken", accessToken)
            body.put("refreshToken", refreshToken)
        }
        request.put("header", header)
        request.put("body", body)
        return request
    }

    /**
     * Sends the message asynchronously and routes the outcome. Failures while building or
     * enqueuing the call, such as keystore errors, a missing app config or a null call, land in
     * the outer catch. Replies and transport errors are handled in the Callback below.
     */
    private fun sendRequest(trcode: String) {
        try {
            // Passed to the Retrofit service as its extra headers and left empty here.
            val requestHeader = JsonObject2()
            val request: JsonObject2 = buildRequest(trcode)
            AppLog.debug(TAG, "send request trcode : $trcode")
            val serverUrl = manager.getAppConfig()!!.serverUrl()
            val json = HashMap<String, Any>()
            // The whole request is sent under the single "message" key of the body map.
            json["message"] = request

            val call =
                HttpRetrofitService.createServerWithHeaders(serverUrl, requestHeader).getTrcodeResponseJson(trcode, json)

            call!!.enqueue(object : Callback<JsonObject> {
                // Called for transport-level failures. The throwable is mapped to an error_code in
                // order, so the first matching type wins. For example, a SocketTimeoutException is
                // also an IOException but matches first, gets NE0002 rather than NE0003, and has
                // its error_text replaced with the class name.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    AppLog.debug(TAG, "response onFailure ${t.message}")
                    try {
                        val responseMessage = JsonObject2()
                        val responseHeader = JsonObject2()
                        val responseBody = JsonObject2()
                        responseMessage.put("header", responseHeader)
                        responseMessage.put("body", responseBody)
                        responseHeader.putBoolean("result", false)
                        responseHeader.put("error_text", t.message)

                        if (t is HttpException) {
                            val code = t.code()
                            // The status code is appended after HE0, so status 500 becomes HE0500.
                            responseHeader.put("error_code", "HE0$code")
                        } else if (t is ConnectException) {
                            responseHeader.put("error_code", "NE0001")
                        } else if (t is HttpHostConnectException) {
                            responseHeader.put("error_code", "NE0001")
                        } else if (t is SocketTimeoutException) {
                            responseHeader.put("error_code", "NE0002")
                            responseHeader.put("error_text", "SocketTimeoutException")
                        } else if (t is IOException) {
                            responseHeader.put("error_code", "NE0003")
                        } else if (t is NullPointerException) {
                            responseHeader.put("error_code", "CE0001")
                            responseHeader.put("error_text", "NullPointerException")
                        } else {
                            responseHeader.put("error_code", "CE0001")
                        }
                        // The result is posted to handler, while the dialog below is built
                        // directly inside this callback.
                        handler.post {
                            listener!!.onResult("callback", callback, responseMessage)
                        }

                        if ("BSVP0001" == responseHeader.getString("error_code")) {
                            val errorMsg = responseHeader.getString("error_text")
                            showErrorDialog(errorMsg)

                        } else {
                            // The text comes from the string resource named txt_fail plus the
                            // trcode, such as txt_failBM4002, looked up by name through
                            // ResourceUtil.
                            showErrorDialog(mActivity.getString(ResourceUtil.getStringId(mActivity,
                                    "txt_fail$trcode")))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Reached for any HTTP reply. A 2xx reply for BM4001 or BM4002 stores the returned
                // keys and tokens, and a 2xx reply for any other trcode produces no callback. A
                // non-2xx reply becomes an HE0<status> error result plus a dialog.
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        // On every 2xx reply, before parsing, the cookie manager's store is copied
                        // into HttpRetrofitService's shared COOKIE_STORE; the !! requires that a
                        // cookie manager already exists.
                        val cookieManager = HttpCookieHolder.getCookieManager()!!
                        val cookieStore = cookieManager.getCookieStore()
                        HttpCookieHolder.COOKIE_STORE = cookieStore

                        // The Gson JsonObject is reparsed into JsonObject2 through its string
                        // form.
                        val message = JsonObject2(response.body().toString())
                        AppLog.debug(TAG, "HttpResponse ($trcode)")
                        var responseHeader: JsonObject2? = null

                        if (message.has("header")) {
                            responseHeader = message.getJsonObject("header")
                        }

                        if (trcode == "BM4001" || trcode == "BM4002") {
                            if (responseHeader!!.getBoolean("result")) {
                                // Tokens are stored and success is reported only when the result
                                // is true and a body is present; a true result without a body
                                // sends no callback.
                                if (message.has("body")) {
                                    val responseBody = message.getJsonObject("body")
                                    var accessToken = ""
                                    var refreshToken = ""
                                    var accessTokenExpTime = ""
                                    var refreshTokenExpTime = ""

                                    // Only BM4001 reads crySymKey, which is saved under its own
                                    // preference key, and only BM4002 reads the access and refresh
                                    // tokens with their expiry times. Both trcodes read the cry*
                                    // tokens below.
                                    if (trcode == "BM4001") {
                                        if (responseBody.has("crySymKey")) {
                                            val crySymKey = responseBody.getString("crySymKey")
                                            pref.edit().putString("aa562b", crySymKey).apply()
                                        }
                                    } else {
                                        accessToken = responseBody.getString("accessToken")
                                        refreshToken = responseBody.getString("refreshToken")
                                        accessTokenExpTime = responseBody.getString("accessTokenExpTime")
                                        refreshTokenExpTime = responseBody.getString("refreshTokenExpTime")
                                    }

                                    val cryAuthToken = responseBody.getString("cryAuthToken")
                                    val cryRefreshToken = responseBody.getString("cryRefreshToken")
                                    val cryAuthTokenExpTime = responseBody.getString("cryAuthTokenExpTime")
                                    val cryRefreshTokenExpTime = responseBody.getString("cryRefreshTokenExpTime")
                                    // Each token and its expiry are written only when the token is
                                    // non-blank, so a blank value keeps the previously stored one.
                                    // For BM4001 the access and refresh tokens stay empty and are
                                    // left untouched. apply writes to disk later but updates the
                                    // in-memory values at once, so the next buildRequest already
                                    // sees them.
                                    if (!cryAuthToken.isNullOrBlank()) {
                                        pref.edit().putString("cryAuthToken", cryAuthToken).apply()
                                        pref.edit().putString("cryAuthTokenExpTime", cryAuthTokenExpTime).apply()
                                    }

                                    if (!cryRefreshToken.isNullOrBlank()) {
                                        pref.edit().putString("cryRefreshToken", cryRefreshToken).apply()
                                        pref.edit().putString("cryRefreshTokenExpTime", cryRefreshTokenExpTime).apply()
                                    }

                                    if (!accessToken.isNullOrBlank()) {
                                        pref.edit().putString("accessToken", accessToken).apply()
                                        pref.edit().putString("accessTokenExpTime", accessTokenExpTime).apply()
                                    }

                                    if (!refreshToken.isNullOrBlank()) {
                                        pref.edit().putString("refreshToken", refreshToken).apply()
                                        pref.edit().putString("refreshTokenExpTime", refreshTokenExpTime).apply()
                                    }

                                    val responseMessage = JsonObject2()
                                    val rHeader = JsonObject2()

                                    try {
                                        responseMessage.put("header", rHeader)
                                        val rBody = JsonObject2()
                                        responseMessage.put("body", rBody)
                                        rHeader.putBoolean("result", true)
                                        // The success path answers the request's callback, as the
                                        // error paths do.
                                        handler.post { listener!!.onResult("callback", callback, responseMessage) }
                                    } catch (e: JsonException) {
                                        e.printStackTrace()
                                    }

                                }

                            } else {
                                // This error code starts a fresh BM4001 exchange instead of
                                // posting a callback or showing a dialog. The original trcode gets
                                // no result from this branch, and the new request reports through
                                // the same listener and callback.
                                if ("BM4002TKER1002" ==
                                        responseHeader.getString("error_code")) {
                                    sendRequest("BM4001")


                                } else if ("BSVP0001" ==
                                        responseHeader.getString("error_code")) {
                                    val errorMsg = responseHeader.getString("error_text")
                                    showErrorDialog(errorMsg)
                                } else {
                                    showErrorDialog(mActivity.getString(ResourceUtil.getStringId(mActivity,
                                            "txt_fail$trcode")))
                                }
                            }
                        }
                    } else {
                        // HTTP 오류 응답

                        val responseMessage = JsonObject2()
                        val responseHeader = JsonObject2()

                        try {
                            responseMessage.put("header", responseHeader)
                            responseMessage.put("body", JsonObject2())

                            responseHeader.putBoolean("result", false)
                            val statusCode = response.code()
                            // For a non-2xx status such as 401, error_code becomes HE0401 and
                            // error_text is the fixed "HTTP Response Error".
                            responseHeader.put("error_code", "HE0$statusCode")
                            responseHeader.put("error_text", "HTTP Response Error")

                            handler.post { listener!!.onResult("callback", callback, responseMessage) }
                        } catch (e: JsonException) {
                            e.printStackTrace()
                        }
                        if ("BSVP0001" == responseHeader.getString("error_code")) {
                            val errorMsg = responseHeader.getString("error_text")
                            showErrorDialog(errorMsg)

                        } else {
                            showErrorDialog(mActivity.getString(ResourceUtil.getStringId(mActivity,
                                    "txt_fail$trcode")))
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Builds the same error message format as onFailure from an exception thrown
            // synchronously. For example, the NullPointerException from a missing certificate
            // gives CE0001. Unlike the callback paths, no dialog is shown here.
            e.printStackTrace()
            try {
                val responseMessage = JsonObject2()
                val responseHeader = JsonObject2()
                val responseBody = JsonObject2()

                responseMessage.put("header", responseHeader)
                responseMessage.put("body", responseBody)

                responseHeader.putBoolean("result", false)
                responseHeader.put("error_text", e.message)

                if (e is HttpException) {
                    val code = e.code()
                    responseHeader.put("error_code", "HE0$code")
                } else if (e is ConnectException) {
                    responseHeader.put("error_code", "NE0001")
                } else if (e is HttpHostConnectException) {
                    responseHeader.put("error_code", "NE0001")
                } else if (e is SocketTimeoutException) {
                    responseHeader.put("error_code", "NE0002")
                    responseHeader.put("error_text", "SocketTimeoutException")
                } else if (e is IOException) {
                    responseHeader.put("error_code", "NE0003")
                } else if (e is NullPointerException) {
                    responseHeader.put("error_code", "CE0001")
                    responseHeader.put("error_text", "NullPointerException")
                } else {
                    responseHeader.put("error_code", "CE0001")
                }

                handler.post { listener!!.onResult("callback", callback, responseMessage) }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Keeps the activity for dialogs, reads param.trcode, makes sure the RSA key pair exists and
     * then starts the request. Input without param does nothing. Any exception, such as a null
     * json, a null activity or a missing trcode, is printed and swallowed, so the listener
     * receives no result in that case.
     */
    override fun handle(json: JsonObject2?) {
        try {
            mActivity = activity!!
            if (json!!.has("param")) {
                val trcode = json.getJsonObject("param").getString("trcode")
                // AndroidKeyStore is loaded with no input stream; this must come before
                // containsAlias here and getCertificate in buildRequest.
                keyStore.load(null)
                // The key pair is created once and then reused, so every BM4001 sends the same
                // public key as long as the alias exists.
                if (!keyStore.containsAlias("RSAKeyPair")) {
                    createKeyPair()
                }
                sendRequest(trcode!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a dialog that back or an outside touch cannot dismiss; its only button finishes
     * mActivity, so each error dialog ends the current screen.
     */
    private fun showErrorDialog(message: String) {
        val builder = AlertDialog.Builder(mActivity)
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    mActivity.finish()
                    dialog.dismiss()
                }

        builder.create().show()
    }
}
