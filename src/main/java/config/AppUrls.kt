package config

import com.galvetia.bizmob.core.application.BMCInit
import json.JsonObject2

/**
 * App-wide switches, most set by the Application before the framework starts, and the app's
 * config file: [APP_CONFIG_JSON] is the asset file AppConfig.CONFIG_FILE, whose section named
 * [CONFIG_NAME] ("DEVELOPMENT", "UAT" or "PRODUCTION") holds this build's settings.
 */
object AppUrls {
    var CONFIG_NAME = "PRODUCTION"
    var IS_AWS = false
    var CHECK_ROOTED = false
    var CHECK_APP_HASH = false
    /** "DEFAULT", "FULL" or "EXTEND". */
    var STATUS_BAR_MODE = "DEFAULT"
    var STATUS_BAR_LIGHT_MODE = false
    var IS_B2C = false
    /** Whether trcode requests are sent encrypted. */
    var USE_ENCRYPTED_COMM = false
    /** Minutes before its expiry at which an access token counts as expired. */
    var TOKEN_EXPIRED_TIME = 5L

    /** The whole config file, read on first use; null when it cannot be read. */
    val APP_CONFIG_JSON: JsonObject2? by lazy { AppConfig.getFileToJson(BMCInit.context!!, AppConfig.CONFIG_FILE) }

    /** This build's section of the config file, or null when it has none. */
    fun config(): JsonObject2? {
        val json = APP_CONFIG_JSON ?: return null
        return if (json.has(CONFIG_NAME)) json.getJsonObject(CONFIG_NAME) else null
    }

    /**
     * The start page. BMCWebViewClient answers http://localhost/ with the contents' index.html (or,
     * in contents mode 3, with the contents server's index).
     */
    fun getIndexUrl(): String = "http://localhost/index.html"

    /** The main page, which is the start page. */
    fun getMainUrl(): String = getIndexUrl()

    /** The update downloads under the server (S3_UPDATE: <server>/<CONTENT_UPGRADE_URI>/<app|content>?file_name=...). */
    const val CONTENT_UPGRADE_URI = "upgrade"

    /** The file name of a downloaded app package. */
    const val INSTALL_APP_NAME = "update.apk"
}
