/*
 * Holds one process-wide Apache HttpClient, configured once on first use of the object for
 * HTTP/1.1, UTF-8 content, bounded pooled connections and a shared cookie store. The init block
 * fills a single params object, registers the http and https schemes, and builds the client on a
 * thread-safe connection manager. Callers of getHttpClient on different threads therefore share
 * pooled connections and cookies. setReadTimeOut later edits that same params object, so its
 * change reaches every later request.
 */
package com.galvetia.bizmob.core.util.http

import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.CookieStore
import org.apache.http.client.HttpClient
import org.apache.http.client.protocol.ClientContext
import org.apache.http.conn.params.ConnManagerParams
import org.apache.http.conn.params.ConnPerRouteBean
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.impl.client.AbstractHttpClient
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpProtocolParams
import org.apache.http.protocol.BasicHttpContext
import org.apache.http.protocol.HttpContext

object LegacyHttpClient {
    private val HTTP_PORT = 80
    /**
     * At most 20 pooled connections in total and, as set below, at most 5 to any one host route.
     */
    private val MAX_TOTAL_CONNECTIONS = 20

    /**
     * Both timeouts are milliseconds: 30 s to connect and 60 s of socket inactivity while reading.
     */
    private val CONNECTION_TIMEOUT = 30000

    private var SOCKET_TIMEOUT = 60000

    private lateinit var cookieStore: CookieStore
    private lateinit var httpClient: HttpClient
    private lateinit var localContext: HttpContext

    init {
        val params = BasicHttpParams()
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
        HttpProtocolParams.setContentCharset(params, "UTF-8")
        // Without Expect: 100-continue, request bodies are sent at once rather than after waiting
        // for a go-ahead from the server.
        HttpProtocolParams.setUseExpectContinue(params, false)

        // connection manager
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS)

        val conPerRoute = ConnPerRouteBean(5)
        ConnManagerParams.setMaxConnectionsPerRoute(params, conPerRoute)

        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT)
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT)

        val schReg = SchemeRegistry()
        schReg.register(
                Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT))

        //    https 접속을 위해 SSL 설정
        val sslSocketFactory = SSLSocketFactory.getSocketFactory()
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
        schReg.register(Scheme("https", sslSocketFactory, 443))

        //TSCCM(Thread Safe Client Connection Manager)
        val cm = ThreadSafeClientConnManager(params, schReg)

        // The same store goes to localContext and, at the end of init, to the client, so cookies
        // received on one request persist for later ones.
        cookieStore = BasicCookieStore()

        localContext = BasicHttpContext()
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore)

        httpClient = DefaultHttpClient(cm, params)
        (httpClient as AbstractHttpClient).setKeepAliveStrategy(object : DefaultConnectionKeepAliveStrategy() {

            override fun getKeepAliveDuration(
                    response: HttpResponse, context: HttpContext): Long {
                // The parent returns -1 when the response sets no Keep-Alive timeout, which means
                // keep the connection forever; that case is capped at 5000 ms, so an idle pooled
                // connection is dropped after 5 s.
                val keepAlive = super.getKeepAliveDuration(response, context)

                return if (keepAlive == -1L) {
                    5000
                } else keepAlive

            }
        });

        (httpClient as AbstractHttpClient).setCookieStore(cookieStore);
    }

    @JvmStatic
    fun getHttpClient(): HttpClient {
        return httpClient
    }

    /** The read timeout of later requests, in ms; 0 or less keeps the current one. */
    @JvmStatic
    fun setReadTimeOut(timeout: Int) {
        if (timeout > 0) HttpConnectionParams.setSoTimeout(httpClient.params, timeout)
    }
}
