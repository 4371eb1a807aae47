/*
 * Builds request URLs for one server endpoint, sends them through a shared Ktor client with an
 * optional coroutine timeout and retries, and parses the server's delimited text reply into
 * ResponseData. Every public key call follows the same path: buildUrl, then executeWithRetry, then
 * parseResponse on the reply's headers and body. The server URL, timeout, retry count, user id and
 * client all live in the companion object and are shared by every caller. configure sets them and
 * must run before the key calls; calling it again affects all later requests.
 */
package com.nf4.network

import app.model.ResponseData
import com.google.gson.FieldNamingPolicy
import extension.floatOrNull
import extension.intOrNull
import extension.longOrNull
import extension.stringOrNull
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.serialization.gson.GsonConverter
import io.ktor.serialization.gson.gson
import java.net.URI
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import model.LogLevel
import model.RequestType
import quavifen.util.QuaviFenLogger
import quavifen.util.QuaviFenUtils
import okhttp3.HttpUrl
import java.util.concurrent.CancellationException

internal abstract class ApiClient {
    companion object {
        /**
         * buildUrl keeps only the scheme, host and port of this URL; any path or query it carries
         * is dropped.
         */
        private var serverUrl: String = ""
        private var userId: String? = null
        /**
         * Zero turns off the per-attempt withTimeout in executeWithRetry, leaving only the
         * client's HttpTimeout limits.
         */
        private var networkTimeout: Long = 3000L
        /**
         * Counts extra attempts, not total ones: with retries enabled, 2 gives 3 attempts.
         */
        private var retryCount: Int = 0
        /**
         * Stays a default client until configure replaces it and closes this one.
         */
        private var client: HttpClient = HttpClient()

        private fun buildUrl(
            opcode: Int,
            key: String? = null,
            port: Int? = null,
            sid: String? = null,
            aid: String? = null,
            sticky: String? = null,
        ): String {
            val uri = URI(serverUrl)
            val url =
                HttpUrl
                    .Builder()
                    .scheme(uri.scheme)
                    .host(uri.host)
                    .addPathSegment("ts.wseq")
                    .addQueryParameter("opcode", opcode.toString())
                    .apply {
                        // Fall back to the port of the configured server URL, if it has one
                        val p = port ?: uri.port.takeIf { it != -1 }
                        if (p != null) port(p)
                        // Null arguments add no parameter at all. Parameters appear in the order
                        // opcode, key, sid, aid, user_data, sticky.
                        key?.let { addQueryParameter("key", it) }
                        sid?.let { addQueryParameter("sid", it) }
                        aid?.let { addQueryParameter("aid", it) }
                        if (!userId.isNullOrBlank()) addQueryParameter("user_data", userId)
                        sticky?.let { addQueryParameter("sticky", it) }
                    }.build()

            return url.toString()
        }

        // The body has the form "<code>:<name>=<value>&<name>=<value>..."
        private fun parseResponse(
            headers: Headers,
            body: String,
        ): ResponseData {
            try {
                // The server's Date header is used as the timestamp when present; otherwise the
                // local clock is used.
                val now = headers["date"]?.let { QuaviFenUtils.parseHttpDate(it) } ?: QuaviFenUtils.now()
                // The body is split at every colon, so only the text between the first and second
                // colon is read as parameters. A body with no colon fails on headerParts[1].
                val headerParts = body.split(":")
                val params =
                    headerParts[1].split("&").associate {
                        // "key=abc" maps key to "abc", and a bare "flag" maps flag to null. With a
                        // repeated name, the last one wins.
                        it.split("=").let { parts -> parts[0] to parts.getOrNull(1) }
                    }

                return ResponseData(
                    timestamp = now,
                    code = headerParts[0].toInt(),
                    message = params.stringOrNull("msg"),
                    key = params.stringOrNull("key"),
                    nwait = params.intOrNull("nwait"),
                    nnext = params.intOrNull("nnext"),
                    tps = params.floatOrNull("tps"),
                    ttl = params.intOrNull("ttl"),
                    ip = params.stringOrNull("ip"),
                    port = params.intOrNull("port"),
                    vwrHtml = QuaviFenUtils.decodeUrl(params.stringOrNull("vwr_html")),
                    vwrType = params.stringOrNull("vwr_type"),
                    preBeginTs = params.longOrNull("pre_begin_ts"),
                    preEndTs = params.longOrNull("pre_end_ts"),
                    postBeginTs = params.longOrNull("post_begin_ts"),
                    postEndTs = params.longOrNull("post_end_ts"),
                    sticky = params.stringOrNull("sticky"),
                    liveMessage = QuaviFenUtils.decodeUrlUtf8(params.stringOrNull("live_message")),
                    chkEnterCnt = params.intOrNull("chk_enter_cnt"),
                )
            } catch (e: Exception) {
                // Any parse failure, such as a missing colon or a non-numeric code, surfaces as
                // this single exception type carrying the raw body.
                throw IllegalArgumentException("Invalid response format: $body")
            }
        }

        private suspend fun executeWithRetry(
            url: String,
            method: HttpMethod,
            useTimeout: Boolean,
            retry: Boolean,
            requestType: RequestType,
        ): HttpResponse {
            var lastError: Throwable? = null
            QuaviFenLogger.log("Sending ${requestType.opcode} request. $url", LogLevel.DEBUG)

            // Only the retry flag decides whether retryCount applies; returnKey passes false and
            // so always gets exactly one attempt.
            val attempts = if (retry) retryCount + 1 else 1
            for (attempt in 0 until attempts) {
                val startTime = System.currentTimeMillis()

                try {
                    // A fresh request builder is made on every attempt, so no state carries over
                    // from a failed one.
                    return if (!useTimeout || networkTimeout == 0L) {
                        HttpStatement(
                            HttpRequestBuilder().apply {
                                url(url)
                                this.method = method
                            },
                            client,
                        ).execute()
                    } else {
                        // The limit covers the whole execute call of one attempt, not all attempts
                        // together.
                        withTimeout(networkTimeout) {
                            HttpStatement(
                                HttpRequestBuilder().apply {
                                    url(url)
                                    this.method = method
                                },
                                client,
                            ).execute()
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // The first attempt logs the URL; later attempts log a counter instead. For
                    // example, with retryCount 2 the last retry logs [2/2].
                    val elapsed = System.currentTimeMillis() - startTime
                    QuaviFenLogger.log(
                        "Timeout occurred after ${
                            if (attempt > 0) "$elapsed ms, retrying... [$attempt/$retryCount]" else "$elapsed ms: $url"
                        }",
                        LogLevel.WARN,
                    )
                    lastError = e
                } catch (e: CancellationException) {
                    // Other cancellations are rethrown so that cancelling the caller's coroutine
                    // stops the loop instead of counting as a failed attempt.
                    throw e
                } catch (e: Exception) {
                    // Because the client sets expectSuccess, non-2xx replies throw here and are
                    // retried just like network errors.
                    QuaviFenLogger.log(
                        "Request failed with ${
                            if (attempt > 0) "\"${e::class.java.simpleName}\", retrying... [$attempt/$retryCount]" else "\"${e::class.java.simpleName}\": $url"
                        }",
                        LogLevel.WARN,
                    )
                    lastError = e
                }
            }
            // Each failed attempt sets lastError, so the fallback is reached only when attempts is
            // zero or less, for example retryCount -1 with retries enabled.
            throw lastError ?: RuntimeException("HTTP request failed after $attempts attempts: $url")
        }

        suspend fun refreshKey(
            key: String?,
            port: Int?,
            sticky: String?,
        ): ResponseData {
            val requestType = RequestType.REFRESH_KEY
            val response =
                executeWithRetry(
                    buildUrl(requestType.opcode, key = key, port = port, sticky = sticky),
                    HttpMethod.Get,
                    true,
                    true,
                    requestType,
                )
            // body() is read as a String, inferred from parseResponse's parameter type.
            return parseResponse(response.headers, response.body())
        }

        suspend fun renewKey(
            key: String?,
            port: Int?,
            sticky: String?,
        ): ResponseData {
            val requestType = RequestType.RENEW_KEY
            val response =
                executeWithRetry(
                    buildUrl(requestType.opcode, key = key, port = port, sticky = sticky),
                    HttpMethod.Get,
                    true,
                    true,
                    requestType,
                )
            // Same flow as refreshKey with its own opcode; retries are enabled.
            return parseResponse(response.headers, response.body())
        }

        suspend fun requestKey(
            sid: String?,
            aid: String?,
            port: Int?,
            sticky: String?,
        ): ResponseData {
            val requestType = RequestType.REQUEST_KEY
            val response =
                executeWithRetry(
                    buildUrl(requestType.opcode, port = port, sid = sid, aid = aid, sticky = sticky),
                    HttpMethod.Get,
                    true,
                    true,
                    requestType,
                )
            return parseResponse(response.headers, response.body())
        }

        suspend fun returnKey(
            key: String?,
            port: Int?,
            sticky: String?,
        ): ResponseData {
            val requestType = RequestType.RETURN_KEY
            val response =
                executeWithRetry(
                    buildUrl(requestType.opcode, key = key, port = port, sticky = sticky),
                    HttpMethod.Get,
                    true,
                    false,
                    requestType,
                )
            // Parsed like the others, but it had only one attempt to succeed.
            return parseResponse(response.headers, response.body())
        }

        fun configure(
            serverUrl: String,
            timeout: Long,
            retryCount: Int,
            userId: String?,
        ) {
            Companion.serverUrl = serverUrl
            networkTimeout = timeout
            Companion.retryCount = retryCount
            Companion.userId = userId
            // The old client is closed only after the field points at the new one, so later
            // requests never pick up a closed client.
            val previous = client
            client =
                HttpClient(OkHttp) {
                    // Makes non-2xx status codes throw, which executeWithRetry treats as failed
                    // attempts.
                    expectSuccess = true
                    install(HttpTimeout) {
                        // One value bounds the request, connect and socket phases, and the same
                        // value also drives the outer withTimeout when it is enabled.
                        requestTimeoutMillis = timeout
                        connectTimeoutMillis = timeout
                        socketTimeoutMillis = timeout
                    }
                    install(ContentNegotiation) {
                        gson {
                            // IDENTITY keeps JSON field names the same as the Kotlin property
                            // names.
                            setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        }
                        register(ContentType.Application.Json, GsonConverter())
                    }
                }
            previous.close()
        }
    }
}
