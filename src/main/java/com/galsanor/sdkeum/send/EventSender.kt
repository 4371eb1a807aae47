/*
 * Builds JSON payloads for sessions, views, errors and buffered resources and POSTs them to one
 * server URL. Payloads copy parts of the DefaultData from configure and add the session, event and
 * view last cached by the update methods, so configure must run first, and an update only affects
 * later sends. Posting is fire-and-forget on IO coroutines, and results are only logged.
 */
package com.galsanor.sdkeum.send

import java.net.ConnectException
import k4.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import l4.EventModel
import l4.SessionModel
import l4.ViewModel
import m4.DefaultData
import n4.ErrorModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import p4.ErrorPayload
import p4.ResourcePayload
import p4.SessionPayload
import p4.ViewPayload
import s4.Logger

object EventSender {

  private lateinit var serverUrl: String

  private val client = OkHttpClient()
  /**
   * Filled elsewhere and emptied by sendResources, which posts all of its entries as one JSON
   * array.
   */
  val resourceBuffer = mutableListOf<ResourcePayload>()

  /**
   * lateinit: any send before configure throws UninitializedPropertyAccessException when this
   * field or serverUrl is read.
   */
  private lateinit var default: DefaultData
  private var session: SessionModel? = null
  private var recentEvent: EventModel? = null
  private var recentView: ViewModel? = null

  fun configure(serverUrl: String, default: DefaultData) {
    this.serverUrl = serverUrl
    this.default = default
  }

  /**
   * Uses the session passed in, not the cached one, attaches no view, and does not update the
   * cached session.
   */
  fun sendSession(session: SessionModel) {
    val payload = SessionPayload(
      identity = default.identity,
      app = default.app,
      device = default.device,
      flow = default.flow,
      segment = default.segment,
      event = recentEvent,
      session = session
    )
    Logger.log("[SND] Receive Session from Sender. $payload", LogLevel.DEBUG)
    postSessionPayload(payload)
  }

  fun sendView(view: ViewModel) {
    val payload = ViewPayload(
      identity = default.identity,
      app = default.app,
      device = default.device,
      flow = default.flow,
      segment = default.segment,
      event = recentEvent,
      session = session,
      view = view
    )
    Logger.log("[SND] Receive View from Sender. $payload", LogLevel.DEBUG)
    postViewPayload(payload)
  }

  /**
   * The only payload that also carries the last view; any part with nothing cached yet is passed
   * as null.
   */
  fun sendError(error: ErrorModel) {
    val payload = ErrorPayload(
      identity = default.identity,
      app = default.app,
      device = default.device,
      flow = default.flow,
      segment = default.segment,
      event = recentEvent,
      session = session,
      view = recentView,
      error = error
    )
    Logger.log("[SND] Receive Error from Sender. $payload", LogLevel.DEBUG)
    postErrorPayload(payload)
  }

  fun sendResources() {

    val payload = resourceBuffer

    // The buffer is encoded to a string before clear runs, so clearing cannot empty the posted
    // body; an empty buffer posts "[]".
    val payloadStr = Json.encodeToString(payload)
    Logger.log("[SND] Parsed Resource into JSON. $payloadStr", LogLevel.DEBUG)

    postJson(payloadStr)
    resourceBuffer.clear()
  }

  private fun postSessionPayload(payload: SessionPayload) {

    // Wrapping one payload in a list makes every body a JSON array, the same shape that
    // sendResources posts.
    val payload = listOf(payload)

    val payloadStr = Json.encodeToString(payload)
    Logger.log("[SND] Parsed Session into JSON. $payloadStr", LogLevel.DEBUG)
    postJson(payloadStr)
  }

  private fun postViewPayload(payload: ViewPayload) {
    val payload = listOf(payload)

    val payloadStr = Json.encodeToString(payload)
    Logger.log("[SND] Parsed View into JSON. $payloadStr", LogLevel.DEBUG)
    postJson(payloadStr)
  }

  private fun postErrorPayload(payload: ErrorPayload) {
    val payload = listOf(payload)

    val payloadStr = Json.encodeToString(payload)
    Logger.log("[SND] Parsed Error into JSON. $payloadStr", LogLevel.DEBUG)
    postJson(payloadStr)
  }

  private fun postJson(json: String) {
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val body = json.toRequestBody(mediaType)
    // Built on the caller's thread, so a serverUrl that was never configured throws here before
    // any coroutine starts.
    val request = Request.Builder()
      .url(serverUrl)
      .post(body)
      .build()

    // A fresh scope with no parent job: nothing cancels these requests, the caller never waits,
    // and a failed post is logged, not retried.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val response = client.newCall(request).execute()
        response.use {
          // Non-2xx responses log at DEBUG; only thrown exceptions log at ERROR.
          if (response.isSuccessful) {
            Logger.log("[SND] Data sent successfully. Response status ${response.code}.", LogLevel.DEBUG)
          } else {
            Logger.log("[SND] Data sent failed. Response status ${response.code}.", LogLevel.DEBUG)
          }
        }
      } catch (e:ConnectException) {
        Logger.log("[SND] Server connection failed. ${e.localizedMessage}", LogLevel.ERROR)
      } catch (e: Exception) {
        Logger.log("[SND] Error during transfer. ${e.localizedMessage}", LogLevel.ERROR)
      }
    }
  }

  /**
   * Cached values stay on every later payload until they are replaced; nothing resets them.
   */
  fun updateRecentEvent(event: EventModel) {
    recentEvent = event
  }

  fun updateRecentView(view: ViewModel) {
    recentView = view
  }

  fun updateSession(sessionModel: SessionModel) {
    session = sessionModel
  }
}
