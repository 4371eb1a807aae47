/*
 * Presents a response that reads its body from a supplied channel, while status, headers, protocol
 * version, timings and coroutine context are taken from the original response.
 */
package app.client.call

import io.ktor.client.call.HttpClientCall
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import kotlin.coroutines.CoroutineContext

class ContentReplacedResponse(
    override val call: HttpClientCall,
    override val content: ByteReadChannel,
    private val origin: HttpResponse,
) : HttpResponse() {

    /**
     * Captured once at construction, unlike the other members, which are getters that read the
     * origin on each access.
     */
    override val coroutineContext: CoroutineContext = origin.coroutineContext
    override val headers: Headers
        get() = origin.headers
    override val requestTime: GMTDate
        get() = origin.requestTime
    override val responseTime: GMTDate
        get() = origin.responseTime
    override val status: HttpStatusCode
        get() = origin.status
    override val version: HttpProtocolVersion
        get() = origin.version
}
