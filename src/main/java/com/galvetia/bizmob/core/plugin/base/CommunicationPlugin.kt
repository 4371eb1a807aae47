/*
 * Sends one bridge request, described by a JSON "param" object, to the server through Retrofit and
 * returns a JSON result with "header" and "body" to the plugin listener under the request's
 * callback name. handle reads the trcode, timeout, progress flag, extra headers and optional file
 * list, then adds bearer tokens. Unless the trcode is exempt, it encrypts the message when
 * encrypted communication is on, and it enqueues either a multipart call or a plain call.
 * httpRetrofitHandler receives the outcome, decrypts a "resMessage" payload, starts a key refresh
 * or key share on an error header, and reports. Every failure becomes error JSON with result false
 * and a code such as HE0<status>, NE0001 to NE0003 or CE0001. handle sets trCode, callback,
 * progress and header on the instance, and the asynchronous callbacks read them later, so a second
 * handle call before a response arrives changes what the pending callbacks see.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import app.file.FileUtils
import com.google.gson.JsonObject
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.http.HttpRetrofitService as BizmobService
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import log.AppLog
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import org.apache.http.client.HttpResponseException
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.conn.HttpHostConnectException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import config.AppUrls
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class CommunicationPlugin : BMCPlugin() {
    private val TAG = CommunicationPlugin::class.java.simpleName
    /**
     * Request header name for the crypto token; its value is "BEAR " plus the stored cryAuthToken.
     */
    private val CRYOTO_AUTHORIZATION = "BzCrypto-Authorization"
    /**
     * Request header name for the access token; its value is "Bearer " plus the stored
     * accessToken, added only when that token is non-empty.
     */
    private val AUTHORIZATION = "Authorization"

    /**
     * Read timeout in milliseconds: the request's "read_timeout" seconds times 1000, so 30 becomes
     * 30000.
     */
    private var timeout: Int = 0
    /**
     * handle sets this to true only when file_list has at least one entry, and it then takes the
     * multipart branch.
     */
    private var withFile: Boolean = false // 파일 전송 포함 여부
    /**
     * Controls whether the secondary dialog is shown and hidden; handle forces it to false for
     * trcode ZZ0006 whatever the request asks.
     */
    private var progress: Boolean = false
    /**
     * Forms the request path and decides whether encryption, auth headers and response decryption
     * apply.
     */
    private var trCode = ""
    /**
     * handle's catch sets this to false, and the finally block then reports errorMessage to the
     * listener.
     */
    private var resultFlag = true

    private var fileList: JsonArrayWrapper? = null
    /**
     * Time the request was prepared; the finally block uses it to hold an early failure report
     * until at least 200 ms have passed.
     */
    private var start: Long = 0

    private var errorMessage: JsonObject2 = JsonObject2()
    /**
     * Headers passed to createServerWithHeaders: the request's own "header" object, plus any auth
     * headers handle adds to it.
     */
    private var header: JsonObject2 = JsonObject2()

    /**
     * Set to true only on the encrypted, non-exempt path, and sent to the server as "isCrypto" in
     * the plain-call body.
     */
    private var isCrypto = false

    /**
     * Holds accessToken and cryAuthToken; BMCInit.context must be set before this plugin is
     * constructed, or the !! throws.
     */
    private val pref: SharedPreferences =
        BMCInit.context!!.getSharedPreferences("token", Context.MODE_PRIVATE)


    /**
     * Serves both the multipart call and the plain call.
     */
    private var httpRetrofitHandler: Callback<JsonObject> = object : Callback<JsonObject> {

        // Hides the progress dialog first, then builds the error on the handler thread. The first
        // matching type wins: HttpException gives "HE0" plus its status (404 gives HE0404), a
        // connect failure gives NE0001, SocketTimeoutException gives NE0002 before the wider
        // IOException branch can give NE0003, and anything else gives CE0001.
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            try {
                hideProgress()
            }catch (e: JsonException){
                e.printStackTrace()
            }
            handler.post {
                try {
                    AppLog.debug(TAG,"response onFailure "+t.message)
                    val errResultJson = JsonObject2()
                    val errHeader = JsonObject2()
                    errResultJson.put("header", errHeader)
                    errResultJson.put("body", JsonObject2())
                    errHeader.put("result", false)
                    when(t){
                        is HttpException -> {
                            errHeader.put("error_code", "HE0" + t.code())
                            errHeader.put("error_text", t.message)
                        }
                        is ConnectException -> {
                            errHeader.put("error_code", "NE0001")
                            errHeader.put("error_text", t.message)
                        }
                        is HttpHostConnectException -> {
                            errHeader.put("error_code", "NE0001")
                            errHeader.put("error_text", t.message)
                        }
                        is SocketTimeoutException -> {
                            errHeader.put("error_code", "NE0002")
                            errHeader.put("error_text", "SocketTimeoutException")
                        }
                        is IOException -> {
                            errHeader.put("error_code", "NE0003")
                            errHeader.put("error_text", t.message)
                        }
                        is NullPointerException -> {
                            errHeader.put("error_code", "CE0001")
                            errHeader.put("error_text", "NullPointerException")
                        }
                        else -> {
                            errHeader.put("error_code","CE0001")
                            errHeader.put("error_text", t.message)
                        }
                    }
                    // Each result goes to the listener with the method name "callback" and the JS
                    // callback name from the request.
                    listener!!.onResult("callback", callback, errResultJson)
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            }
        }

        // Runs in stages: an HTTP status check, cookie capture, a direct return for plain or
        // exempt traffic, decryption, an error-header check, and delivery.
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            try{
                try {
                    hideProgress()
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
                var resultJson: JsonObject2
                try {
                    AppLog.debug(TAG,"response.code() = "+ response.code())
                    // Any non-2xx status gives an error built from its code, so 500 gives HE0500,
                    // with an empty body; no decryption is attempted.
                    if (!response.isSuccessful) {
                        AppLog.debug(TAG,"response 실패")
                        handler.post {
                            val errResultJson = JsonObject2()
                            try {
                                val errHeader = JsonObject2()
                                errResultJson.put("header", errHeader)
                                errResultJson.put("body", JsonObject2())
                                errHeader.put("result", false)
                                errHeader.put("error_code", "HE0" + response.code())
                                errHeader.put("error_text", "HTTP Response Error")
                                listener!!.onResult("callback", callback, errResultJson)
                            } catch (e: JsonException) {
                                e.printStackTrace()
                            }
                        }
                        return
                    }
                    // 로그인시 쿠키 정보 교체
                    if (HttpRetrofitService.CALLED_LOGIN) {
                        // After a LOGIN request, the first successful response copies the cookie
                        // store and clears the flag, so later responses leave the cookies alone.
                        HttpRetrofitService.COOKIE_STORE =
                            HttpRetrofitService.getCookieManager()!!.cookieStore
                        HttpRetrofitService.CALLED_LOGIN = false
                    }

                    resultJson= JsonObject2(response.body().toString())

                    AppLog.debug(TAG,"HttpResponse ($trCode), response obj = $resultJson")
                    // When encryption is off, or for the three exempt trcodes, the parsed body
                    // goes out unchanged and decryption and header checks are skipped.
                    if(!AppUrls.USE_ENCRYPTED_COMM || trCode == "ZZ0010" || trCode == "ZZ0008" || trCode == "ZZ0006"){
                        listener!!.onResult("callback", callback, resultJson)
                        return
                    }
                }catch (e: JsonException){
                    e.printStackTrace()
                    try {
                        listener!!.onResult("callback", callback, errorResult("CE0001", e.message))
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                    return
                }
                try {
                    // Encrypted replies carry their payload in resMessage, which is decrypted with
                    // the key from decryptRsaToken and replaces the whole result. Replies without
                    // it pass through as they are.
                    if(resultJson.has("resMessage")){
                        val decodeMessageStr = BMCInit.decrypt(BMCInit.decryptRsaToken(), resultJson.getString("resMessage"))
                        resultJson = JsonObject2(decodeMessageStr)
                        AppLog.debug(TAG,"decodeMessageStr: $decodeMessageStr")
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    try {
                        listener!!.onResult("callback", callback, errorResult("CE0001", e.message))
                    } catch (e1: JsonException) {
                        e1.printStackTrace()
                    }
                    return
                }

                try {
                    // Key & Token 만료시 재 요청 처리.
                    if(resultJson.has("header")) {
                        val respHeader = resultJson.getJsonObject("header")
                        // When the header's result is false, error code EAH001 triggers
                        // refreshCryptoKey. Any other code clears the tokens and starts
                        // CRYPTO_KEY_SHARE with trcode BM4001, and that call's result is ignored.
                        // In both cases the original error still reaches the listener below.
                        if(!respHeader.getBoolean("result")){
                            if(respHeader.getString("error_code") == "EAH001"){
                                BMCInit.refreshCryptoKey()
                            }else{
                                BMCInit.clearTokens()
                                val body2 = JsonObject2()
                                val param = JsonObject2()
                                param.put("trcode", "BM4001")
                                body2.put("param",param)
                                manager.execNativeCall("CRYPTO_KEY_SHARE", body2, object : PluginCallback{
                                    override fun onResult(pluginName: String?, method: String?, jObj: JsonObject2?) {
                                    }
                                })
                            }
                        }
                    }
                }catch (e : Exception){
                    // Failures in the key handling are only printed, so the response is still
                    // delivered.
                    e.printStackTrace()
                }
                try {
                    // Reached by every decrypted or unencrypted-with-header response, including
                    // ones whose header reports an error.
                    listener!!.onResult("callback", callback, resultJson)
                }catch (e: JsonException){e.printStackTrace()}
            }catch (e: IllegalStateException){
                // An IllegalStateException at any stage is only printed, and no callback is sent
                // for that response.
                e.printStackTrace()
            }
        }

    }

    /**
     * Builds the same shape as the other error results: a header with result false, error_code and
     * error_text, and an empty body.
     */
    private fun errorResult(code: String, text: String?): JsonObject2 {
        val errResultJson = JsonObject2()
        val errHeader = JsonObject2()
        errResultJson.put("header", errHeader)
        errResultJson.put("body", JsonObject2())
        errHeader.put("result", false)
        errHeader.put("error_code", code)
        errHeader.put("error_text", text)
        return errResultJson
    }

    /**
     * Acts only when progress is on; on the handler thread it dismisses the dialog if it is
     * showing, and secondaryDialog must be a ProgressDialog for the cast to succeed.
     */
    private fun hideProgress() {
        if (progress) {
            handler.post {
                (if (secondaryDialog != null && secondaryDialog!!.isShowing) secondaryDialog as ProgressDialog else null)?.dismiss()
            }
        }
    }

    /**
     * Acts only when progress is on; the dialog is shown on the handler thread, which may run
     * after this call returns.
     */
    private fun showProgress() {
        if (progress) {
            handler.post((Runnable { if (secondaryDialog != null) (secondaryDialog as ProgressDialog).show() }))
        }
    }

    /**
     * Validates the params, shows progress, builds the URL and headers, encrypts the message, then
     * dispatches the call. The asynchronous result comes back through httpRetrofitHandler; handle
     * itself reports only the exceptions raised here. If "param" is absent, nothing is sent and no
     * callback follows.
     */
    override fun handle(jsonObj: JsonObject2?) {
        try {
            if (jsonObj!!.has("param")) {
                val paramJson = jsonObj.getJsonObject("param")
                if (paramJson.has("trcode"))
                    trCode = paramJson.getString("trcode")
                if (paramJson.has("file_list")) {
                    fileList = paramJson.getJsonArray("file_list")
                    if ((fileList?.size() ?: 0) > 0) {
                        withFile = true
                    }
                }
                if (paramJson.has("callback")) {
                    callback = paramJson.getString("callback")
                }
                if (paramJson.has("read_timeout")) {
                    // The timeout is applied to the service before any call is created below.
                    timeout = paramJson.getInt("read_timeout") * 1000
                    HttpRetrofitService.setSocketTimeout(timeout)
                } else {
                    // A missing read_timeout or progress key ends up as a CE0001 error with this
                    // message, raised before any progress dialog is shown.
                    throw Exception("read_timeout not found")
                }
                if (paramJson.has("progress")) {
                    progress = trCode != "ZZ0006" && paramJson.getBoolean("progress")
                } else {
                    throw Exception("progress not found")
                }

                if (paramJson.has("header")){
                    header = paramJson.getJsonObject("header")
                }

                showProgress()

                start = System.currentTimeMillis()

                val reqJson = paramJson.getJsonObject("message")

                // 요청시 쿠키 확인
                if (trCode == "LOGIN") {
                    HttpRetrofitService.CALLED_LOGIN = true
                }

                val config = manager.getAppConfig()!!
                paramJson.put("requestURL", config.serverUrl + trCode + ".json")

                var messageStr = reqJson.toString()

                val requestURL = paramJson.getString("requestURL")
                AppLog.debug(TAG, "USE_ENCRYPTED_COMM : " + AppUrls.USE_ENCRYPTED_COMM)
                AppLog.debug(TAG, "requestURL : $requestURL")
                AppLog.debug(TAG, "before encrypt, message : $messageStr")

                val accessToken = pref.getString("accessToken", "")
                // On the encrypted, non-exempt path, the key is refreshed if the access token has
                // expired and no refresh is running, the message is encrypted, and the crypto
                // header and bearer header are added. Plain non-exempt requests other than LOGIN
                // get only the refresh check and the bearer header. Exempt codes, and LOGIN when
                // encryption is off, get neither.
                if(AppUrls.USE_ENCRYPTED_COMM && trCode != "ZZ0010" && trCode != "ZZ0008" && trCode != "ZZ0006"){
                    isCrypto = AppUrls.USE_ENCRYPTED_COMM
                    if(BMCInit.isAccessTokenExpired() && !BMCInit.isRefreshing){
                        BMCInit.refreshCryptoKey()
                    }
                    // A null result from encrypt throws here and is reported as CE0001
                    // "NullPointerException".
                    messageStr = BMCInit.encrypt(BMCInit.decryptRsaToken(), reqJson.toString())!!
                    header.put(CRYOTO_AUTHORIZATION, "BEAR "+pref.getString("cryAuthToken", ""))
                    if(accessToken != null && accessToken.isNotEmpty()) {
                        header.put(AUTHORIZATION, "Bearer "+pref.getString("accessToken", ""))
                    }
                    AppLog.debug(TAG, "after encrypt, message : $messageStr")
                }else if (!AppUrls.USE_ENCRYPTED_COMM && trCode != "ZZ0010" && trCode != "ZZ0008" && trCode != "ZZ0006" && trCode != "LOGIN") {
                    if(BMCInit.isAccessTokenExpired() && !BMCInit.isRefreshing){
                        BMCInit.refreshCryptoKey()
                    }
                    if(accessToken != null && accessToken.isNotEmpty()) {
                        header.put(AUTHORIZATION, "Bearer "+pref.getString("accessToken", ""))
                    }
                }
                val serverUrl = manager.getAppConfig()!!.serverUrl
                var call: Call<JsonObject>
                // Body of the plain call: the message, as ciphertext or JSON text, plus the
                // isCrypto flag.
                val cryptoParam = HashMap<String, Any>()
                cryptoParam["message"] = messageStr
                cryptoParam["isCrypto"] = isCrypto
                // withFile 인경우 multipart 사용하고, 아닌경우에는 post(json string으로 parameter 전송) 사용.
                if (withFile) {
                    // The message becomes a JSON part, and each file goes in as a "files" part
                    // named by file_name. Missing file_name, source_path or source_path_type keys
                    // default to empty strings before resolvePath, and entries whose resolved file
                    // does not exist are skipped without an error.
                    val message = messageStr.toRequestBody("application/json".toMediaTypeOrNull())
                    val files: MutableList<MultipartBody.Part> = ArrayList()
                    val builder = MultipartBody.Builder()
                    builder.setType(MultipartBody.FORM)
                    val numFiles = fileList!!.size()
                    var i = 0
                    while (i < numFiles) {
                        var multipartName = ""
                        var sourcePath = ""
                        val file_obj = fileList!!.getJsonObject(i)
                        if (file_obj.has("file_name")) multipartName =
                            file_obj.getString("file_name")
                        if (file_obj.has("source_path")) sourcePath = file_obj.getString("source_path")
                        var sourcePathType = ""
                        if (file_obj.has("source_path_type")) sourcePathType =
                            file_obj.getString("source_path_type")
                        sourcePath = FileUtils.resolvePath(sourcePathType, sourcePath)
                        val file = File(sourcePath)
                        if (file.exists()) {
                            val fileBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                            files.add(MultipartBody.Part.createFormData("files", multipartName, fileBody))
                        }
                        i++
                    }
                    call = BizmobService.createServerWithHeaders(serverUrl, header)
                        .sendRequestWithFile(trCode, message, files)
                    call.enqueue(httpRetrofitHandler)
                } else {
                    call = BizmobService.createServerWithHeaders(serverUrl, header)
                        .getTrcodeResponseJson(trCode, cryptoParam)!!
                    call.enqueue(httpRetrofitHandler)
                }
            }
        } catch (e: Exception) {
            // Maps the exception the same way onFailure does: HttpResponseException gives "HE0"
            // plus its status, a connect timeout or host failure gives NE0001, a socket timeout
            // gives NE0002, other IO errors give NE0003, and anything else gives CE0001.
            e.printStackTrace()
            val errResultJson = JsonObject2()
            val errHeader = JsonObject2()
            try {
                errResultJson.put("header", errHeader)
                errResultJson.put("body", JsonObject2())
                errHeader.put("result", false)

                when(e){
                    is HttpResponseException -> {
                        errHeader.put("error_code", "HE0" + e.statusCode)
                        errHeader.put("error_text", e.message)
                    }
                    is ConnectTimeoutException -> {
                        errHeader.put("error_code", "NE0001")
                        errHeader.put("error_text", e.message)
                    }
                    is HttpHostConnectException -> {
                        errHeader.put("error_code", "NE0001")
                        errHeader.put("error_text", e.message)
                    }
                    is SocketTimeoutException -> {
                        errHeader.put("error_code", "NE0002")
                        errHeader.put("error_text", "SocketTimeoutException")
                    }
                    is IOException -> {
                        errHeader.put("error_code", "NE0003")
                        errHeader.put("error_text", e.message)
                    }
                    is NullPointerException -> {
                        errHeader.put("error_code", "CE0001")
                        errHeader.put("error_text", "NullPointerException")
                    }else -> {
                        errHeader.put("error_code","CE0001")
                        errHeader.put("error_text", e.message)
                    }
                }
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
            errorMessage = errResultJson
            resultFlag = false
        } finally {
            // Runs only after a caught failure. If the failure came 50 ms after start, the calling
            // thread sleeps the remaining 150 ms. If it came before start was set, duration is
            // measured from an older start or from 0, so it is large and there is no sleep. The
            // dialog is then hidden and the error reported.
            if (!resultFlag) {
                var duration = System.currentTimeMillis() - start
                if (duration < 200 && duration > 0) {
                    try {
                        Thread.sleep(200 - duration)
                    } catch (e1: InterruptedException) { /* Continue on */
                    }
                }
                try {
                    hideProgress()
                } catch (e1: JsonException) {
                    e1.printStackTrace()
                }
                listener!!.onResult("callback", callback, errorMessage)
            }
        }
    }
}
