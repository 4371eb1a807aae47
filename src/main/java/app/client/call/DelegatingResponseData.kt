/*
 * Exposes the original request, but with call pointing to the replacing call.
 */
package app.client.call

import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequest

class DelegatingResponseData(
    override val call: HttpClientCall,
    origin: HttpRequest
) : HttpRequest by origin
