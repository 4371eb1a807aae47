/*
 * Builds one settings object per process (getInstance) and fills every field in load(), preferring
 * a value already stored in the "settings" preferences and otherwise taking the key's value from
 * the section that AppUrls.config() returns. Setters differ in reach: setServerIP changes only
 * memory, setContentsMode and putSetting write one key at once, and saveConfig stages a full copy
 * that commit() then writes. The FStorage and PStorage helpers open their preference files on each
 * call and share no state with the settings fields. The companion holds the key names, the
 * singleton, URL building and the reading of an asset file into JSON.
 */
package config

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galvetia.bizmob.core.util.CryptoUtil
import content.ContentPaths
import json.JsonObject2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * The app's settings: app key, server, update and contents addresses, contents mode and versions,
 * log levels and the log viewer state. A value saved earlier in the "settings" preferences wins;
 * otherwise it comes from the section AppUrls.CONFIG_NAME of the asset file [CONFIG_FILE] (JSON)
 * shipped with the app. The same object holds the stores the pages use: FStorage (the "fstorage"
 * preferences) and PStorage (the default preferences).
 */
class AppConfig private constructor(context: Context) {

    /**
     * load() reads this file, and putSetting, putBoolean, setContentsMode and saveConfig/commit
     * write it.
     */
    private val settings: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Editor filled by saveConfig and written by commit. */
    private var pending: SharedPreferences.Editor? = null

    /**
     * Each field below is set by load() and then lives in memory; a change to the stored value
     * shows here only after load() runs again.
     */
    var appKey: String? = null
    var version: String? = null
    var versionCode: String? = null
    private var orientation: String? = null
    var allowWifi = true
    var logLevel: String? = null
    var webLogLevelLog: String? = null
    var webLogLevelDebug: String? = null
    var webLogLevelWarn: String? = null
    var webLogLevelError: String? = null
    var serverIp: String? = null
    var serverPort: String? = null
    var serverContext: String? = null
    /**
     * Picks https over http in serverUrl; updateSSL and contentsSSL do the same for their own
     * addresses.
     */
    var serverSSL = false
    var updateIp: String? = null
    var updatePort: String? = null
    var updateContext: String? = null
    var updateSSL = false
    /** The contents mode: "1" local files, "2" APK assets, "3" contents server, "4" external, "5" absolute URL. */
    var resourceMode: String? = null
    var webResourceIp: String? = null
    var webResourcePort: String? = null
    var webResourceContext: String? = null
    var contentsSSL = false
    var dataSource: String? = null
    var absoluteUrl: String? = null
    var contentsExternalRoot: String? = null
    var contentsMajorVersion: String? = null
    var contentsMinorVersion: String? = null
    var appMajorVersion: String? = null
    var appMinorVersion: String? = null
    var metaMajorVersion: String? = null
    var metaMinorVersion: String? = null
    var appTester = false
    var bizMOBViewerOn = false
    /** The log viewer room, -1 for none. */
    var bizMOBViewerRoom = -1
    /** The push server's base URL (BizPushManager). */
    var pushUrl: String? = null

    /**
     * Runs in the constructor, so every field is set before getInstance hands the object out.
     */
    init {
        load()
    }

    /**
     * Reads every setting: the stored value if there is one, else the shipped file's.
     */
    private fun load() {
        // With no config section, an empty object stands in, so each text key falls back to null
        // and each flag to its own fallback.
        val defaults = AppUrls.config() ?: JsonObject2()
        // A stored string wins; otherwise the section's string for the key, otherwise null.
        fun text(key: String): String? = settings.getString(key, if (defaults.has(key)) defaults.getString(key) else null)
        // A stored boolean wins; otherwise the section's boolean, otherwise fallback. For example,
        // allow_wifi in neither place gives true.
        fun flag(key: String, fallback: Boolean): Boolean = settings.getBoolean(key, defaults.optBoolean(key, fallback))

        appKey = text(KEY_APP_KEY)
        version = text(KEY_VERSION)
        versionCode = text(KEY_VERSION_CODE)
        orientation = text(KEY_ORIENTATION)
        allowWifi = flag(KEY_ALLOW_WIFI, true)
        logLevel = text(KEY_LOG_LEVEL)
        webLogLevelLog = text(KEY_WEB_LOG_LEVEL_LOG)
        webLogLevelDebug = text(KEY_WEB_LOG_LEVEL_DEBUG)
        webLogLevelWarn = text(KEY_WEB_LOG_LEVEL_WARN)
        webLogLevelError = text(KEY_WEB_LOG_LEVEL_ERROR)
        serverIp = text(KEY_SERVER_IP)
        serverPort = text(KEY_SERVER_PORT)
        serverContext = text(KEY_SERVER_CONTEXT)
        serverSSL = flag(KEY_SERVER_SSL, false)
        updateIp = text(KEY_UPDATE_IP)
        updatePort = text(KEY_UPDATE_PORT)
        updateContext = text(KEY_UPDATE_CONTEXT)
        updateSSL = flag(KEY_UPDATE_SSL, false)
        resourceMode = text(KEY_RESOURCE_MODE)
        webResourceIp = text(KEY_WEB_RESOURCE_IP)
        webResourcePort = text(KEY_WEB_RESOURCE_PORT)
        webResourceContext = text(KEY_WEB_RESOURCE_CONTEXT)
        contentsSSL = flag(KEY_CONTENTS_SSL, false)
        dataSource = text(KEY_DATA_SOURCE)
        absoluteUrl = text(KEY_ABSOLUTE_URL)
        contentsExternalRoot = text(KEY_CONTENTS_EXTERNAL_ROOT)
        contentsMajorVersion = text(KEY_CONTENTS_MAJOR_VERSION)
        contentsMinorVersion = text(KEY_CONTENTS_MINOR_VERSION)
        appMajorVersion = text(KEY_APP_MAJOR_VERSION)
        appMinorVersion = text(KEY_APP_MINOR_VERSION)
        metaMajorVersion = text(KEY_META_MAJOR_VERSION)
        metaMinorVersion = text(KEY_META_MINOR_VERSION)
        appTester = flag(KEY_APP_TESTER, false)
        bizMOBViewerOn = flag(KEY_VIEWER_ON, false)
        // -1 when neither the stored settings nor the section has a room number.
        bizMOBViewerRoom = settings.getInt(KEY_VIEWER_ROOM, defaults.optInt(KEY_VIEWER_ROOM, -1))
        pushUrl = text(KEY_PUSH_URL)
        // This value goes into AppUrls' own field rather than into this object, and its current
        // value is the last fallback, so a reload with nothing stored keeps what the previous load
        // set.
        AppUrls.USE_ENCRYPTED_COMM = flag(KEY_USE_ENCRYPTED_COMM, AppUrls.USE_ENCRYPTED_COMM)
    }

    fun getOrientation(): String? = orientation

    fun getContentsMode(): String? = resourceMode

    /**
     * Changes memory and stores the mode at once, so it survives a reload.
     */
    fun setContentsMode(mode: String?) {
        resourceMode = mode
        putSetting(KEY_RESOURCE_MODE, mode)
    }

    /** The server's "ip:port". */
    fun getServerAddress(): String? = "$serverIp:$serverPort"

    /** The server context without its slashes, "" for the root. */
    fun getContextRoot(): String? = (serverContext ?: "").trim('/')

    /** The server's base URL, ending with "/"; a trcode is requested at serverUrl + trcode + ".json". */
    @get:JvmName("serverUrlProperty")
    val serverUrl: String
        get() = baseUrl(serverSSL, serverIp, serverPort, serverContext)

    /**
     * serverUrl() and getServerUrl() both return the property; the property's getter gets a JVM
     * name of its own because its default name would clash with getServerUrl().
     */
    fun serverUrl(): String = serverUrl

    fun getServerUrl(): String = serverUrl

    fun getServerIP(): String? = serverIp

    /**
     * Changes memory only; the next load() brings back the stored or shipped value unless
     * saveConfig and commit store it.
     */
    fun setServerIP(ip: String?) {
        serverIp = ip
    }

    fun getUpdateIP(): String? = updateIp

    /** The contents server's base URL, ending with "/". */
    fun getContentsURL(): String = baseUrl(contentsSSL, webResourceIp, webResourcePort, webResourceContext)

    /** Where the contents server serves the contents folder; its index page is this URL itself. */
    fun getServerContentsUrl(): String = getContentsURL() + ContentPaths.CONTENT_ROOT + "/"

    /** Stores one setting at once. */
    fun putSetting(key: String, value: String?) {
        // apply() writes in the background, but later reads of settings see the value at once. The
        // field for the key changes only on the next load(), and keys are raw names, since the
        // KEY_ constants are private.
        settings.edit().putString(key, value).apply()
    }

    fun putString(key: String, value: String?) = putSetting(key, value)

    fun save(key: String, value: String?) = putSetting(key, value)

    /**
     * Writes one boolean at once, in the same way as putSetting.
     */
    fun putBoolean(key: String, value: Boolean) {
        settings.edit().putBoolean(key, value).apply()
    }

    /** Stages every setting of [model]; commit() writes them. */
    fun saveConfig(model: AppConfig) {
        // Reuses an editor already staged, so several saveConfig calls before commit() go into one
        // write, and the last value for a key wins.
        val editor = pending ?: settings.edit()
        pending = editor
        // Every value comes from model except USE_ENCRYPTED_COMM, which is taken from AppUrls as
        // it is now.
        editor.putString(KEY_APP_KEY, model.appKey)
            .putString(KEY_VERSION, model.version)
            .putString(KEY_VERSION_CODE, model.versionCode)
            .putString(KEY_ORIENTATION, model.orientation)
            .putBoolean(KEY_ALLOW_WIFI, model.allowWifi)
            .putString(KEY_LOG_LEVEL, model.logLevel)
            .putString(KEY_WEB_LOG_LEVEL_LOG, model.webLogLevelLog)
            .putString(KEY_WEB_LOG_LEVEL_DEBUG, model.webLogLevelDebug)
            .putString(KEY_WEB_LOG_LEVEL_WARN, model.webLogLevelWarn)
            .putString(KEY_WEB_LOG_LEVEL_ERROR, model.webLogLevelError)
            .putString(KEY_SERVER_IP, model.serverIp)
            .putString(KEY_SERVER_PORT, model.serverPort)
            .putString(KEY_SERVER_CONTEXT, model.serverContext)
            .putBoolean(KEY_SERVER_SSL, model.serverSSL)
            .putString(KEY_UPDATE_IP, model.updateIp)
            .putString(KEY_UPDATE_PORT, model.updatePort)
            .putString(KEY_UPDATE_CONTEXT, model.updateContext)
            .putBoolean(KEY_UPDATE_SSL, model.updateSSL)
            .putString(KEY_RESOURCE_MODE, model.resourceMode)
            .putString(KEY_WEB_RESOURCE_IP, model.webResourceIp)
            .putString(KEY_WEB_RESOURCE_PORT, model.webResourcePort)
            .putString(KEY_WEB_RESOURCE_CONTEXT, model.webResourceContext)
            .putBoolean(KEY_CONTENTS_SSL, model.contentsSSL)
            .putString(KEY_DATA_SOURCE, model.dataSource)
            .putString(KEY_ABSOLUTE_URL, model.absoluteUrl)
            .putString(KEY_CONTENTS_EXTERNAL_ROOT, model.contentsExternalRoot)
            .putString(KEY_CONTENTS_MAJOR_VERSION, model.contentsMajorVersion)
            .putString(KEY_CONTENTS_MINOR_VERSION, model.contentsMinorVersion)
            .putString(KEY_APP_MAJOR_VERSION, model.appMajorVersion)
            .putString(KEY_APP_MINOR_VERSION, model.appMinorVersion)
            .putString(KEY_META_MAJOR_VERSION, model.metaMajorVersion)
            .putString(KEY_META_MINOR_VERSION, model.metaMinorVersion)
            .putBoolean(KEY_APP_TESTER, model.appTester)
            .putBoolean(KEY_VIEWER_ON, model.bizMOBViewerOn)
            .putInt(KEY_VIEWER_ROOM, model.bizMOBViewerRoom)
            .putBoolean(KEY_USE_ENCRYPTED_COMM, AppUrls.USE_ENCRYPTED_COMM)
            .putString(KEY_PUSH_URL, model.pushUrl)
    }

    fun save(model: AppConfig) = saveConfig(model)

    /** Writes what saveConfig staged. */
    fun commit(): Boolean {
        // With nothing staged there is nothing to write, and the call reports success.
        val editor = pending ?: return true
        // Cleared before the write, so the next saveConfig starts a fresh editor even when this
        // commit returns false.
        pending = null
        // commit() writes on this thread and returns whether the write succeeded, unlike the
        // apply() used elsewhere.
        return editor.commit()
    }

    /** Settings again from the stored values and the shipped file. */
    fun resetPlugins(context: Context) {
        // context is not used; the fields are simply reread, so values staged by saveConfig but
        // not committed are not seen.
        load()
    }

    // FStorage: the page's bizMOB.FStorage values.

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("fstorage", Context.MODE_PRIVATE)

    /**
     * Each FStorage call opens the "fstorage" file afresh, and apply() writes in the background.
     */
    fun setPreference(context: Context, name: String?, value: String?) {
        getPreferences(context).edit().putString(name, value).apply()
    }

    fun getPreference(context: Context, name: String?): String? = getPreferences(context).getString(name, null)

    /**
     * Removes name from the "fstorage" file; the "settings" file is not touched.
     */
    fun removeSetting(context: Context, name: String?) {
        getPreferences(context).edit().remove(name).apply()
    }

    /**
     * Empties the whole "fstorage" file.
     */
    fun clearPreferences(context: Context) {
        getPreferences(context).edit().clear().apply()
    }

    // PStorage: the default preferences.

    fun getDefaultPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * PStorage writes go to the file named after the package with "_preferences".
     */
    fun savePreference(context: Context, name: String?, value: String?) {
        getDefaultPreferences(context).edit().putString(name, value).apply()
    }

    /**
     * Removes just name from the default preferences.
     */
    fun clearPreference(context: Context, name: String?) {
        getDefaultPreferences(context).edit().remove(name).apply()
    }

    /** Wipes the page stores and the cache folder. */
    fun clearCache(context: Context) {
        // Both page stores are emptied entirely, while the "settings" file keeps its values.
        clearPreferences(context)
        getDefaultPreferences(context).edit().clear().apply()
        // listFiles() gives null when the cache folder cannot be listed, and then nothing is
        // deleted; otherwise every entry goes, with folders removed along with their contents.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * Key names serve both as stored preference keys and as the names looked up in the shipped
     * section.
     */
    companion object {
        /** The settings file in the APK's assets. */
        const val CONFIG_FILE = "app_config.json"

        /**
         * Tag of the log line getFileToJson writes when an asset cannot be opened.
         */
        private const val TAG = "AppConfig"

        private const val KEY_APP_KEY = "app_key"
        private const val KEY_VERSION = "version"
        private const val KEY_VERSION_CODE = "version_code"
        private const val KEY_ORIENTATION = "orientation"
        private const val KEY_ALLOW_WIFI = "allow_wifi"
        private const val KEY_LOG_LEVEL = "log_level"
        private const val KEY_WEB_LOG_LEVEL_LOG = "web_log_level_log"
        private const val KEY_WEB_LOG_LEVEL_DEBUG = "web_log_level_debug"
        private const val KEY_WEB_LOG_LEVEL_WARN = "web_log_level_warn"
        private const val KEY_WEB_LOG_LEVEL_ERROR = "web_log_level_error"
        private const val KEY_SERVER_IP = "server_ip"
        private const val KEY_SERVER_PORT = "server_port"
        private const val KEY_SERVER_CONTEXT = "server_context"
        private const val KEY_SERVER_SSL = "server_ssl"
        private const val KEY_UPDATE_IP = "update_ip"
        private const val KEY_UPDATE_PORT = "update_port"
        private const val KEY_UPDATE_CONTEXT = "update_context"
        private const val KEY_UPDATE_SSL = "update_ssl"
        private const val KEY_RESOURCE_MODE = "resource_mode"
        private const val KEY_WEB_RESOURCE_IP = "web_resource_ip"
        private const val KEY_WEB_RESOURCE_PORT = "web_resource_port"
        private const val KEY_WEB_RESOURCE_CONTEXT = "web_resource_context"
        private const val KEY_CONTENTS_SSL = "contents_ssl"
        private const val KEY_DATA_SOURCE = "data_source"
        private const val KEY_ABSOLUTE_URL = "absolute_url"
        private const val KEY_CONTENTS_EXTERNAL_ROOT = "contents_external_root"
        private const val KEY_CONTENTS_MAJOR_VERSION = "contents_major_version"
        private const val KEY_CONTENTS_MINOR_VERSION = "contents_minor_version"
        private const val KEY_APP_MAJOR_VERSION = "app_major_version"
        private const val KEY_APP_MINOR_VERSION = "app_minor_version"
        private const val KEY_META_MAJOR_VERSION = "meta_major_version"
        private const val KEY_META_MINOR_VERSION = "meta_minor_version"
        private const val KEY_APP_TESTER = "app_tester"
        private const val KEY_VIEWER_ON = "viewer_on"
        private const val KEY_VIEWER_ROOM = "viewer_room"
        private const val KEY_PUSH_URL = "push_url"
        /**
         * Stored under this exact name, in capitals unlike the other keys, in both the preferences
         * and the section.
         */
        private const val KEY_USE_ENCRYPTED_COMM = "USE_ENCRYPTED_COMM"

        /**
         * The one instance, made on first getInstance and kept for the life of the process.
         */
        private var instance: AppConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppConfig {
            // Built from the application context, so the instance does not keep an activity alive;
            // the context passed in is used when that is null. @Synchronized keeps two threads
            // from making two instances.
            return instance ?: AppConfig(context.applicationContext ?: context).also { instance = it }
        }

        /**
         * Returns the same object as getInstance.
         */
        @JvmStatic
        fun getModel(context: Context): AppConfig = getInstance(context)

        /** The status bar mode of AppUrls. */
        @JvmStatic
        val STATUS_BAR_MODE: String
            get() = AppUrls.STATUS_BAR_MODE

        /** AES of [value] with [key] (CryptoUtil.encrypt). */
        @JvmStatic
        fun encrypt(key: String, value: String): String = CryptoUtil.encrypt(key, value)

        /**
         * "http(s)://ip:port/context/" with the context's own slashes trimmed.
         */
        private fun baseUrl(ssl: Boolean, ip: String?, port: String?, context: String?): String {
            // Slashes at both ends of the context go, so "/api/", "api" and "api/" give the same
            // path.
            val path = (context ?: "").trim('/')
            return (if (ssl) "https://" else "http://") + ip + ":" + port + "/" + (if (path.isEmpty()) "" else "$path/")
        }

        /**
         * The JSON object in the asset file [fileName], or null when it is missing or not JSON.
         */
        @JvmStatic
        fun getFileToJson(context: Context, fileName: String): JsonObject2? {
            // Stays null on any failure below.
            var jObject: JsonObject2? = null
            try {
                // open throws an IOException when the asset does not exist, and the outer catch
                // logs it.
                val `is` = context.assets.open(fileName)

                // An empty or non-JSON file makes the constructor throw; the catch below
                // handles it, and null is returned.
                try {
                    // The whole stream is read into one string first, then parsed.
                    jObject = JsonObject2(inputStreamToString(`is`))
                } finally {
                    // Closed even when parsing throws, before the outer catch runs.
                    `is`.close()
                }
            } catch (e: IOException) {
                Log.i(TAG, "FileNotFoundException : $fileName")
            } catch (e: Exception) {
                // Parse failures land here and leave jObject null.
                e.printStackTrace()
            }
            return jObject
        }

        /**
         * Reads the stream to its end in 4096-byte chunks and returns the text. The collected bytes are
         * decoded with the platform default charset. The stream is not closed here; callers close it.
         */
        @JvmStatic
        fun inputStreamToString(`in`: InputStream): String {

            // Only wraps the final string; the bytes collect in the ByteArrayOutputStream below.
            val stringBuffer = StringBuffer()
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)

            try {
                while (true) {
                    // Returns up to 4096 bytes, or -1 at the end of the stream.
                    val count = `in`.read(buffer)
                    if (count == -1)
                        break
                    // A chunk is decoded here only for the check below; the bytes kept are decoded
                    // later, all at once.
                    val tmpStr = String(buffer, 0, count)
                    // Only a read made of nothing but one newline, tab or carriage return is
                    // dropped. Such characters inside a larger chunk are kept; for example, reads
                    // of "{\"a\":1}" then "\n" keep just the first.
                    if (tmpStr == "\n" || tmpStr == "\t" || tmpStr == "\r")
                        continue
                    bytes.write(buffer, 0, count)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // Decoding the collected bytes in one go keeps a multibyte character intact when a
            // chunk boundary falls inside it.
            stringBuffer.append(String(bytes.toByteArray()))
            return stringBuffer.toString()
        }
    }
}
