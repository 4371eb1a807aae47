package storage

import log.AppLog

/**
 * Process-wide storage settings: the locale in use, release mode and the download folder.
 */
object StoragePaths {
    @JvmField
    var LOCALE: String? = null

    private var releaseMode = false

    /**
     * The download folder; it ends with "/", so a file name is appended directly.
     */
    private var downloadPath = ""

    @JvmStatic
    fun setReleaseMode(release: Boolean) {
        releaseMode = release
    }

    @JvmStatic
    fun isRelease(): Boolean = releaseMode

    @JvmStatic
    fun setDownloadPath(path: String) {
        downloadPath = path
    }

    /**
     * The download folder set by setDownloadPath; "download" and "temporary" paths resolve
     * under it.
     */
    @JvmStatic
    fun getBasePath(): String = downloadPath

    /**
     * The current AppLog level; below 3 the detailed logs are written.
     */
    @JvmStatic
    fun getLogLevel(): Int = AppLog.logLevel
}
