package app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps encoded data readable even if this class is moved or renamed.
 */
@Serializable
@SerialName("com.nf4.model.Config")
data class Config(
    val serverUrl: String,
    val errorUrl: String,
    var networkTimeout: Long,
    var retryCount: Int,
    val printLog: Boolean,
    val errorBypass: Boolean,
    val useQuavifenTemplate: Boolean,
    val userId: String,
    val statusBarStyle: String?,
    val navigationBarStyle: String?
) {
    /** The waiting room is the SDK's own page in a WebView. */
    val useWebView get() = useQuavifenTemplate

    /** The page shown when entry is refused as automated access. */
    val macroHtmlUrl get() = errorUrl

    /** A failed request counts as bypass. */
    fun isBypassEnabled() = errorBypass
}
