package quavifen

import android.app.Activity
import com.quavifen.FailureCallback
import com.quavifen.FlowController
import com.quavifen.FunnelManager
import com.quavifen.QuavifenCallback
import com.quavifen.QuavifenWebView
import kotlinx.coroutines.TimeoutCancellationException
import model.LogLevel
import model.ProcessStatus
import model.StatusCode
import quavifen.analytics.Analytics
import quavifen.util.QuaviFenLogger
import quavifen.util.QuaviFenUtils

/**
 * Every handler clears the working state for the project and segment first, so it is released even
 * on early returns.
 */
internal object QuavifenErrorHandler {

    /**
     * 요청 시 예외가 발생했을 때 처리하는 메소드
     *
     * @param e 예외
     * @param message 요청 타입별 로그 메세지
     * @param projectKey 넷퍼널 프로젝트 키
     * @param segmentKey 넷퍼널 세그먼트 키
     * @param activity 컨텍스트를 얻기 위한 액티비티 객체
     * @param callback 콜백 메소드를 호출하기 위한 콜백 객체
     * @param flowController Job을 취소하기 위한 플로우 컨트롤러 객체
     * @param webView 액티비티를 종료하기 위한 WebView 객체
     */
    fun handleRequestError(e: Exception, message: String, projectKey: String, segmentKey: String,
                           activity: Activity, callback: QuavifenCallback,
                           flowController: FlowController? = null,
                           webView: QuavifenWebView? = null) {
        // 액티비티 종료
        webView?.finish()

        // Job 취소
        flowController?.cancelJobsExceptRefresh()

        // 진행 중 상태 해제
        FunnelManager.clearWorking(projectKey, segmentKey)

        // 통계
        Analytics.send(
            mContext = activity, projectKey = projectKey, segmentKey = segmentKey
        )

        // bypass
        if (FunnelManager.config.isBypassEnabled()) {
            // Bypass takes precedence over every error kind, so the caller sees success although
            // the request failed.
            callback.onSuccess(StatusCode.BYPASS.code, StatusCode.BYPASS.message)
            return
        }

        // 네트워크 연결 확인
        if (!QuaviFenUtils.isNetworkAvailable(activity)) {
            QuaviFenLogger.log("$message Device is not connected to any network.", LogLevel.WARN)
            // Checked before the exception type, so a timeout while offline is reported as
            // disconnected.
            callback.onNetworkError(StatusCode.DEVICE_DISCONNECTED.code, StatusCode.DEVICE_DISCONNECTED.message)
            return
        }

        // 타임아웃
        if (e is TimeoutCancellationException) {
            QuaviFenLogger.log(
                "$message No response from server within timeout period.", LogLevel.WARN
            )
            callback.onNetworkError(StatusCode.NETWORK_TIMEOUT.code, StatusCode.NETWORK_TIMEOUT.message)
            return
        }

        // Falls back to the class name when the exception carries no message.
        QuaviFenLogger.log("$message ${e.message ?: e::class.simpleName}", LogLevel.WARN)

        // Any other exception reaches the caller as a server error.
        callback.onError(StatusCode.SERVER_ERROR.code, StatusCode.SERVER_ERROR.message)

        // IllegalArgumentException gets only the log line above, no stack trace.
        if (e !is IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * 5003 요청 시 예외가 발생했을 때 처리하는 메소드
     *
     * @param e 예외
     * @param projectKey 넷퍼널 프로젝트 키
     * @param segmentKey 넷퍼널 세그먼트 키
     * @param activity 컨텍스트를 얻기 위한 액티비티 객체
     */
    fun handleRequestException(e: Exception, projectKey: String, segmentKey: String,
                               activity: Activity) {
        // 진행 중 상태 해제
        FunnelManager.clearWorking(projectKey, segmentKey)

        // 네트워크 연결 확인
        if (!QuaviFenUtils.isNetworkAvailable(activity)) {
            // This path notifies no callback; every outcome is only logged.
            QuaviFenLogger.log(
                "Exception during 5003 request. Device is not connected to any network.",
                LogLevel.WARN
            )
            return
        }

        // 타임아웃
        if (e is TimeoutCancellationException) {
            QuaviFenLogger.log(
                "Exception during 5003 request. No response from network within the timeout period.",
                LogLevel.WARN
            )
            return
        }

        QuaviFenLogger.log(
            "Exception during 5003 request. ${e.message ?: e::class.simpleName}",
            LogLevel.WARN
        )

        if (e !is IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * 5004 요청 시 예외가 발생했을 때 처리하는 메소드
     *
     * @param e 예외
     * @param projectKey 넷퍼널 프로젝트 키
     * @param segmentKey 넷퍼널 세그먼트 키
     * @param callback 콜백 메소드를 호출하기 위한 콜백 객체
     */
    fun handleAutoReturnError(e: Exception, projectKey: String, segmentKey: String,
                              callback: FailureCallback) {
        // 진행 중 상태 해제
        FunnelManager.clearWorking(projectKey, segmentKey)

        QuaviFenLogger.log(
            "Exception during 5004 request. Server executes automatic return processing. ${
                e.message ?: e::class.simpleName
            }", LogLevel.WARN
        )

        // Reported as failure whatever the exception was, timeouts included.
        callback.onComplete(ProcessStatus.FAILURE.code, ProcessStatus.FAILURE.message)

        // Timeouts and IllegalArgumentException are logged without a stack trace.
        if (e !is TimeoutCancellationException && e !is IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}
