/*
 * Wraps an existing client call so its response body reads from a supplied channel, while request
 * and response metadata come from the original.
 */
package app.client.call

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.ByteReadChannel

class ContentReplacedCall(
    client: HttpClient,
    content: ByteReadChannel,
    originCall: HttpClientCall
) : HttpClientCall(client) {
    init {
        request = DelegatingResponseData(this, originCall.request)
        response = ContentReplacedResponse(this, content, originCall.response)
    }
}
