/*
 * Builds Retrofit service proxies on OkHttp clients that share cookie handling through the
 * companion's static state. createService and createServiceWithHeaders each wrap the current
 * cookieStore in a new CookieManager and publish it in cookieManager. Each then builds an OkHttp
 * client with that cookie jar and the given or default timeouts, and passes it to buildRetrofit,
 * which adds a lenient Gson converter and creates the proxy for the requested interface. The
 * header variant also adds HeaderInterceptor, so every request from that proxy carries the
 * supplied header pairs. The timeout fields are read only when a client is built, so changing them
 * affects only services created afterwards.
 */
package com.galvetia.bizmob.core.util.http

import com.google.gson.GsonBuilder
import java.net.CookieManager
import java.net.CookieStore
import java.util.concurrent.TimeUnit
import json.JsonObject2
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseRetrofitService {
    companion object {
        /**
         * When this is null, java.net.CookieManager falls back to its own in-memory store, so each
         * built client keeps separate cookies; a store set here is shared by every client built
         * afterwards.
         */
        var cookieStore: CookieStore? = null
        var cookieManager: CookieManager? = null

        @JvmField
        var CALLED_LOGIN: Boolean = false

        /**
         * All four values are milliseconds: 5000 is 5 s to connect and 1000 * 60 is 60 s to read,
         * while the FILE_ pair gives 3 s and 30 s.
         */
        var CONNECTION_TIMEOUT: Long = 5000
        var SOCKET_TIMEOUT: Long = 1000 * 60
        var FILE_CONNECTION_TIMEOUT: Long = 3000
        var FILE_SOCKET_TIMEOUT: Long = 1000 * 30

        protected fun buildRetrofit(url: String, okHttpClient: OkHttpClient): Retrofit {

            val gsonBuilder = GsonBuilder().setLenient()
            val gson = gsonBuilder.create()

            val builder = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)

            return builder.build()
        }

        @JvmStatic
        protected fun createService(c: Class<*>, baseUrl: String, connectTimeout: Long, readTimeout: Long): Any {
            val manager = CookieManager(cookieStore, null)
            cookieManager = manager
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .cookieJar(JavaNetCookieJar(manager))
                    .build()

            return buildRetrofit(baseUrl, okHttpClient).create(c)
        }

        @JvmStatic
        protected fun createServiceWithHeaders(c: Class<*>, baseUrl: String, header: JsonObject2?): Any {
            val manager = CookieManager(cookieStore, null)
            cookieManager = manager
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .cookieJar(JavaNetCookieJar(manager))
                    .addInterceptor(HeaderInterceptor(header))
                    .build()

            return buildRetrofit(baseUrl, okHttpClient).create(c)
        }

        class HeaderInterceptor(private val header: JsonObject2?) : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()

                val requestBuilder = original.newBuilder()

                // With a null header the request passes through unchanged; addHeader appends, so a
                // name already on the request gets a second value rather than being replaced.
                header?.keys()?.forEach {
                    requestBuilder.addHeader(it.toString(), header.getString(it.toString()))
                }

                val request = requestBuilder.build()

                return chain.proceed(request)
            }
        }
    }
}
