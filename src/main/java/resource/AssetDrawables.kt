package resource

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import com.galvetia.bizmob.core.application.BMCInit
import config.AppConfig
import content.ContentPaths
import log.AppLog
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Pages and images of the web contents, found by AppConfig's contents mode: 1 local files under
 * ContentPaths.ROOT_PATH, 2 the APK's assets, 3 the contents server, 4 external storage,
 * 5 an absolute URL.
 */
object AssetDrawables {
    const val MODE_LOCAL = 1
    const val MODE_ASSETS = 2
    const val MODE_HTTP = 3
    const val MODE_EXTERNAL = 4
    const val MODE_ABSOLUTE = 5

    private val ROOT_EXTERNAL_PATH = Environment.getExternalStorageDirectory().absolutePath + "/"

    private var screenDensity = 240 // default 240

    private var version = 0
    private var orientation = 0

    @JvmStatic
    fun setVersion(version: Int) {
        this.version = version
    }

    @JvmStatic
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    /**
     * Stores [mode] as AppConfig's contents mode; the addresses of each mode are read from
     * AppConfig when used.
     */
    @JvmStatic
    fun setResourceMode(mode: Int) {
        AppConfig.getInstance(BMCInit.context!!).setContentsMode(mode.toString())
    }

    /**
     * The URL to load for a contents page. Full http/https URLs are returned as they are. In
     * contents mode 3 the page is on the contents server; otherwise it is
     * http://localhost/<path>, which BMCWebViewClient serves from the contents folder.
     */
    @JvmStatic
    fun getPageUrl(path: String): String? {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val setting = AppConfig.getInstance(BMCInit.context!!)
        return if (setting.getContentsMode() == MODE_HTTP.toString()) {
            setting.getServerContentsUrl() + path.removePrefix("/")
        } else {
            "http://localhost/" + path.removePrefix("/")
        }
    }

    @JvmStatic
    fun resolveUrl(path: String): String? = getPageUrl(path)

    /**
     * The contents mode is stored as a string. A non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getDrawable(path: String, context: Context): Drawable? {
        val setting = AppConfig.getInstance(context)
        val mode = Integer.parseInt(setting.getContentsMode()!!)
        val drawable: Drawable?

        // Full http/https URLs are loaded directly, whatever the mode.
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            drawable = when (mode) {
                MODE_ASSETS -> getDrawableAsset(ContentPaths.CONTENT_ROOT + "/" + path, context)
                MODE_HTTP -> loadImageFromWebOperations(setting.getServerContentsUrl() + path, context)
                MODE_EXTERNAL -> {
                    // A trailing "/" is added because CONTENT_ROOT is appended directly.
                    var url = setting.contentsExternalRoot ?: ""
                    if (!url.endsWith("/")) {
                        url += "/"
                    }
                    getDrawableFile(ROOT_EXTERNAL_PATH + url + ContentPaths.CONTENT_ROOT + "/" + path, context)
                }
                // The absolute URL needs no trailing slash, because File.separator is inserted here.
                MODE_ABSOLUTE -> loadImageFromWebOperations(setting.absoluteUrl + File.separator + path, context)
                // Unknown modes are treated as MODE_LOCAL.
                else -> getDrawableFile(ContentPaths.ROOT_PATH + ContentPaths.CONTENT_ROOT + "/" + path, context)
            }
        } else {
            drawable = loadImageFromWebOperations(path, context)
        }

        return drawable
    }

    /**
     * IOException is rethrown. Any other failure, including a non-HTTP URL failing the cast, is
     * printed and null is returned.
     */
    @Throws(IOException::class)
    private fun loadImageFromWebOperations(url: String, context: Context): Drawable? {
        AppLog.info("resource URL", "resource URL : $url")
        var d: BitmapDrawable? = null

        var `is`: InputStream? = null
        try {
            val conn: URLConnection = URL(url)
                .openConnection() as HttpURLConnection
            conn.connect()
            `is` = conn.getInputStream()
            d = BitmapDrawable(context.resources, `is`)
            d.setTargetDensity(screenDensity)

        } catch (ex: IOException) {
            throw ex
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closing happens even on failure. An IOException from close replaces the original
            // one.
            `is`?.close()
        }

        return d
    }

    @Throws(IOException::class)
    private fun getDrawableAsset(path: String, context: Context): Drawable {

        val drawable = context.assets.open(path).use { BitmapDrawable(context.resources, it) }
        drawable.setTargetDensity(screenDensity)

        return drawable
    }

    @Throws(FileNotFoundException::class)
    private fun getDrawableFile(path: String, context: Context): Drawable {

        val `in`: InputStream = FileInputStream(File(path))
        val drawable = `in`.use { BitmapDrawable(context.resources, it) }

        drawable.setTargetDensity(screenDensity)

        return drawable
    }
}
