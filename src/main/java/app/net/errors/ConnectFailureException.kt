package app.net.errors

import java.net.ConnectException

/**
 * [ConnectException]에 상위 예외 정보를 추가하는 [ConnectException]의 자식 클래스.
 * @param message - 예외 메세지
 * @param cause - 상위 예외 정보
 */
class ConnectFailureException(
    message: String,
    override val cause: Throwable?
) : ConnectException(message)
