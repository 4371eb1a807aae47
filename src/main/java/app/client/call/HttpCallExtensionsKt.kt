/*
 * Returns a call like this one whose response body reads from content.
 */
package app.client.call

import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.ByteReadChannel

fun HttpClientCall.withContent(content: ByteReadChannel): HttpClientCall {
    return ContentReplacedCall(client, content, this)
}
