// Stands in for the QuaviFen waiting-room SDK's flow of one project and segment (outside code), written
// from QuavifenWebView (callback, getType, updateWaitDisplay, startPrePostCountdown, renewKey,
// cancelJobsExceptRefresh) and from FunnelManager, which starts it. It asks the queue server through
// ApiClient, opens QuavifenWebView when the visitor must wait or is refused, and lets the visitor through
// when the server says so or cannot be used.
package com.quavifen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Parcelable
import app.model.Countdown
import app.model.Entry
import app.model.ResponseData
import com.nf4.enums.Status
import com.nf4.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import model.ControlType
import model.LogLevel
import model.ProcessStatus
import model.RequestType
import model.StatusCode
import quavifen.QuavifenErrorHandler
import quavifen.util.QuaviFenLogger
import quavifen.util.QuaviFenUtils

class QuavifenController internal constructor(
    val projectKey: String,
    val segmentKey: String,
    private val intervalMs: Long,
    port: Int?,
    private val autoExitOnWait: Boolean,
    private val visitor: QuavifenCallback,
) : FlowController() {
    @Volatile private var entry = Entry(nfKey = null, nfPort = port, nfSticky = null)
    @Volatile private var shown: Status? = null
    /** Server time minus device time, so that countdowns follow the server's clock. */
    @Volatile private var clockOffset = 0L
    /** The longest queue seen ahead of the visitor: the start of the progress bar. */
    @Volatile private var firstWait = 0

    private val keyReturned = FailureCallback { code, message ->
        QuaviFenLogger.log(
            "Key return for $projectKey/$segmentKey: $code $message",
            if (code == ProcessStatus.SUCCESS.code) LogLevel.DEBUG else LogLevel.WARN,
        )
    }

    /** What the waiting room and the error handler report to: the key is kept or given back, then the visitor is told. */
    val callback: QuavifenCallback = object : QuavifenCallback {
        override fun onSuccess(code: Int, message: String) {
            if (autoExitOnWait) returnKey() else keepKey()
            visitor.onSuccess(code, message)
        }

        override fun onBypass(code: Int, message: String) {
            returnKey()
            visitor.onBypass(code, message)
        }

        override fun onClose(code: Int, message: String) {
            returnKey()
            visitor.onClose(code, message)
        }

        override fun onNetworkError(code: Int, message: String) {
            returnKey()
            visitor.onNetworkError(code, message)
        }

        override fun onError(code: Int, message: String) {
            returnKey()
            visitor.onError(code, message)
        }
    }

    fun getType() = if (autoExitOnWait) ControlType.ENTRY else ControlType.SESSION

    /** Asks for a key; the answer decides whether the waiting room opens over [activity]. */
    internal fun start(activity: Activity) = launchJob(RequestType.REQUEST_KEY.name) {
        shown = null
        firstWait = 0
        val response = ask(activity, null, "Exception during key request.") {
            ApiClient.requestKey(sid = projectKey, aid = segmentKey, port = entry.nfPort, sticky = entry.nfSticky)
        } ?: return@launchJob
        onResponse(activity, null, response)
    }

    /** While the room shows the queue, asks again every interval until the visitor may enter or the page changes. */
    fun renewKey(room: QuavifenWebView) = launchJob(RequestType.RENEW_KEY.name) {
        while (isActive && shown == Status.WAIT) {
            delay(intervalMs)
            val response = ask(room, room, "Exception during renew request.") {
                ApiClient.renewKey(entry.nfKey, entry.nfPort, entry.nfSticky)
            } ?: return@launchJob
            onResponse(room, room, response)
        }
    }

    fun updateWaitDisplay(room: QuavifenWebView, response: ResponseData) {
        val ahead = response.nwait ?: 0
        if (ahead > firstWait) firstWait = ahead
        val progress = if (firstWait == 0) 100 else (firstWait - ahead) * 100 / firstWait
        val tps = response.tps ?: 0f
        val waitTime = if (tps > 0f) clock((ahead / tps * 1000).toLong()) else "--:--:--"
        room.runOnUiThread {
            room.updateWaitStatus(waitTime, progress, ahead, response.nnext ?: 0, response.liveMessage)
        }
    }

    /** Counts down to the end of the pre- or post-wait window, then asks the server again. */
    fun startPrePostCountdown(room: QuavifenWebView, response: ResponseData, status: Status) = launchJob(COUNTDOWN) {
        val end = (if (status == Status.PRE_WAIT) response.preEndTs else response.postEndTs) ?: 0L
        val eventTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(end))
        while (true) {
            val left = (end - serverNow()).coerceAtLeast(0)
            val countdown = countdown(left)
            room.runOnUiThread {
                with(countdown) { room.updateCountdownEvent(days, hours, minutes, seconds, eventTime, response.liveMessage) }
            }
            if (left == 0L) break
            delay(minOf(1000L, left))
        }
        val next = ask(room, room, "Exception after countdown.") {
            if (entry.nfKey != null) ApiClient.renewKey(entry.nfKey, entry.nfPort, entry.nfSticky)
            else ApiClient.requestKey(sid = projectKey, aid = segmentKey, port = entry.nfPort, sticky = entry.nfSticky)
        } ?: return@launchJob
        onResponse(room, room, next)
    }

    /** The app has closed its last screen: jobs stop and a held key is given back. */
    internal fun leave() {
        cancelAllJobs()
        returnKey()
    }

    private suspend fun CoroutineScope.ask(
        activity: Activity,
        room: QuavifenWebView?,
        message: String,
        request: suspend () -> ResponseData,
    ): ResponseData? = try {
        request()
    } catch (e: Exception) {
        if (!isActive) throw e
        shown = null
        QuavifenErrorHandler.handleRequestError(e, message, projectKey, segmentKey, activity, callback, this@QuavifenController, room)
        null
    }

    private fun onResponse(activity: Activity, room: QuavifenWebView?, response: ResponseData) {
        clockOffset = response.timestamp - QuaviFenUtils.now()
        entry = Entry(response.key ?: entry.nfKey, response.port ?: entry.nfPort, response.sticky ?: entry.nfSticky)
        val code = StatusCode.fromCode(response.code)
        val status = statusOf(code, response)
        when {
            status != null -> show(activity, room, status, response)
            code == StatusCode.SUCCESS || code == StatusCode.EXPRESS_NUMBER ->
                leaveRoom(room) { callback.onSuccess(code.code, code.message) }
            code == StatusCode.BYPASS -> leaveRoom(room) { callback.onBypass(code.code, code.message) }
            else -> leaveRoom(room) { callback.onError(code.code, response.message ?: code.message) }
        }
    }

    private fun statusOf(code: StatusCode, response: ResponseData): Status? = when {
        code == StatusCode.BLOCK -> Status.BLOCK
        code == StatusCode.MACRO_BLOCK -> Status.MACRO
        !StatusCode.isSuccess(code) -> null
        within(response.preBeginTs, response.preEndTs) -> Status.PRE_WAIT
        within(response.postBeginTs, response.postEndTs) -> Status.POST_WAIT
        code == StatusCode.CONTINUE || code == StatusCode.CONTINUE_DEBUG -> Status.WAIT
        else -> null
    }

    private fun within(begin: Long?, end: Long?): Boolean {
        if (begin == null || end == null) return false
        return serverNow() in begin until end
    }

    private fun show(activity: Activity, room: QuavifenWebView?, status: Status, response: ResponseData) {
        val wasShown = shown
        shown = status
        when {
            room == null -> activity.runOnUiThread {
                try {
                    activity.startActivity(
                        Intent(activity, QuavifenWebView::class.java)
                            .putExtra("projectKey", projectKey)
                            .putExtra("segmentKey", segmentKey)
                            .putExtra("status", status as Parcelable)
                            .putExtra("response", response),
                    )
                } catch (e: ActivityNotFoundException) {
                    QuaviFenLogger.log("QuavifenWebView is not in the app's manifest.", LogLevel.WARN)
                    leaveRoom(null) { callback.onError(StatusCode.SERVER_ERROR.code, e.message ?: StatusCode.SERVER_ERROR.message) }
                }
            }
            status == Status.WAIT && wasShown == Status.WAIT -> updateWaitDisplay(room, response)
            else -> room.runOnUiThread { room.onStatusChanged(status, response) }
        }
    }

    private fun leaveRoom(room: QuavifenWebView?, report: () -> Unit) {
        shown = null
        FunnelManager.clearWorking(projectKey, segmentKey)
        report()
        room?.runOnUiThread { room.finish() }
    }

    /** Keeps the entered visitor's key alive until the app closes. */
    private fun keepKey() {
        if (entry.nfKey == null) return
        launchJob(RequestType.REFRESH_KEY.name) {
            while (isActive) {
                delay(intervalMs)
                try {
                    val code = StatusCode.fromCode(ApiClient.refreshKey(entry.nfKey, entry.nfPort, entry.nfSticky).code)
                    if (!StatusCode.isSuccess(code)) {
                        QuaviFenLogger.log("Key of $projectKey/$segmentKey no longer held: ${code.message}", LogLevel.WARN)
                        entry.nfKey = null
                        return@launchJob
                    }
                } catch (e: Exception) {
                    if (!isActive) throw e
                    val activity = FunnelManager.currentActivity()
                    if (activity != null) QuavifenErrorHandler.handleRequestException(e, projectKey, segmentKey, activity)
                    else QuaviFenLogger.log("Exception during 5003 request. ${e.message ?: e::class.simpleName}", LogLevel.WARN)
                }
            }
        }
    }

    /** Gives a held key back; runs apart from the named jobs, so closing the room does not stop it. */
    private fun returnKey() {
        val key = entry.nfKey ?: return
        entry.nfKey = null
        val port = entry.nfPort
        val sticky = entry.nfSticky
        scope.launch {
            try {
                val code = StatusCode.fromCode(ApiClient.returnKey(key, port, sticky).code)
                val result = if (StatusCode.isSuccess(code)) ProcessStatus.SUCCESS else ProcessStatus.FAILURE
                keyReturned.onComplete(result.code, result.message)
            } catch (e: Exception) {
                QuavifenErrorHandler.handleAutoReturnError(e, projectKey, segmentKey, keyReturned)
            }
        }
    }

    private fun serverNow() = QuaviFenUtils.now() + clockOffset

    private fun countdown(ms: Long): Countdown {
        val s = ms / 1000
        return Countdown(two(s / 86400), two(s / 3600 % 24), two(s / 60 % 60), two(s % 60))
    }

    private fun clock(ms: Long): String {
        val s = ms / 1000
        return "${two(s / 3600)}:${two(s / 60 % 60)}:${two(s % 60)}"
    }

    private fun two(n: Long) = n.toString().padStart(2, '0')

    private companion object {
        const val COUNTDOWN = "COUNTDOWN"
    }
}
