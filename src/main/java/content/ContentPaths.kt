package content

/**
 * Where the web contents live: ROOT_PATH is the app's data folder (set by the Application, ending
 * with "/"), CONTENT_ROOT the contents folder under it, and the asset root the URL of the APK's
 * assets.
 */
object ContentPaths {
    @JvmField
    var ROOT_PATH = "/data/data/com.galvetia.bizmob/"
    @JvmField
    var CONTENT_ROOT = "contents"

    private const val ASSET_ROOT = "file:///android_asset/"

    @JvmStatic
    fun getAssetRoot(): String = ASSET_ROOT
}
