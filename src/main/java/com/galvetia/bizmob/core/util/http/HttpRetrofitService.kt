/*
 * Exposes one Retrofit API for the bizMOB server through the shared builder in
 * BaseRetrofitService, plus accessors for that class's static cookie, login-flag and timeout
 * settings. createServer builds a client with the file timeouts (3 s connect, 30 s read).
 * createServerWithHeaders uses the general timeouts instead and attaches the given headers to
 * every request.
 */
package com.galvetia.bizmob.core.util.http

import com.google.gson.JsonObject
import java.net.CookieManager
import java.net.CookieStore
import json.JsonObject2
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

object HttpRetrofitService : BaseRetrofitService() {
    // The shared client settings of BaseRetrofitService, under the names its callers use.
    var CALLED_LOGIN: Boolean
        get() = BaseRetrofitService.CALLED_LOGIN
        set(value) { BaseRetrofitService.CALLED_LOGIN = value }
    var COOKIE_STORE: CookieStore?
        get() = cookieStore
        set(value) { cookieStore = value }
    val connectionTimeout: Long get() = CONNECTION_TIMEOUT

    /**
     * This is null until a service has been created; after that it is the manager of the most
     * recently built client.
     */
    fun getCookieManager(): CookieManager? = cookieManager

    /**
     * This only affects clients from createServerWithHeaders built after the call, since
     * createServer reads FILE_SOCKET_TIMEOUT instead.
     */
    fun setSocketTimeout(timeout: Int) { SOCKET_TIMEOUT = timeout.toLong() }

    fun getHttpContentTimeout(): Long = CONNECTION_TIMEOUT

    fun getHttpSocketTimeout(): Long = SOCKET_TIMEOUT

    @JvmStatic
    fun createServerWithHeaders(baseUrl: String, header: JsonObject2?): BizmobServerInterface {
        return createServiceWithHeaders(BizmobServerInterface::class.java, baseUrl, header) as BizmobServerInterface
    }

    @JvmStatic
    fun createServer(baseUrl: String): BizmobServerInterface {
        return createService(BizmobServerInterface::class.java, baseUrl, FILE_CONNECTION_TIMEOUT, FILE_SOCKET_TIMEOUT) as BizmobServerInterface
    }

    interface BizmobServerInterface {
        @GET("bizMOB/app.config")
        fun getAppConfig() : Call<JsonObject>

        /**
         * trcode fills the path, so a trcode of X posts to baseUrl plus X.json; Retrofit
         * URL-encodes the field names and values because encoded is false.
         */
        @FormUrlEncoded
        @POST("{trcode}.json")
        fun getTrcodeResponseJson(@Path("trcode") trcode: String, @FieldMap(encoded = false) fields: HashMap<String, Any>): Call<JsonObject>

        @POST("upload/")
        fun uploadMultiFile(@Body body: RequestBody): Call<JsonObject>

        /**
         * Sends a part named message plus the file parts, each of which carries its own name and
         * headers.
         */
        @Multipart
        @POST("{trcode}.json")
        fun sendRequestWithFile(@Path("trcode") trcode: String, @Part("message") message: RequestBody,
                                @Part uploadFiles: List<MultipartBody.Part?>): Call<JsonObject>

        /**
         * The path "." resolves to baseUrl itself, so the request goes to baseUrl.
         */
        @GET(".")
        fun requestFile(): @JvmSuppressWildcards Call<ResponseBody>

        /**
         * Each map key names a part that holds its RequestBody.
         */
        @Multipart
        @POST("upload/")
        fun postFile(@PartMap file: Map<String, RequestBody?>, @Part("json") jsonData: String): Call<JsonObject>
    }
}
