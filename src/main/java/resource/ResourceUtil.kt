/*
 * Turns a resource type and name into its integer id in the app's own package. Several aliases
 * exist for each of string, id, layout and drawable; each fixes the type and delegates to the
 * three-argument getResourceId.
 */
package resource

import android.content.Context

/**
 * Resource ids looked up by name in the app's own package (Resources.getIdentifier). A name that
 * is not found gives 0.
 */
object ResourceUtil {

    /**
     * The arguments are reordered for getIdentifier, which takes name, type, package; e.g.
     * ("layout", "main") looks up layout/main under this app's package name.
     */
    @JvmStatic
    fun getResourceId(context: Context, type: String, name: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)

    /**
     * Same lookup with the same argument order; the one- and two-word aliases below add nothing
     * beyond choosing the type string.
     */
    @JvmStatic
    fun getResId(context: Context, type: String, name: String): Int = getResourceId(context, type, name)

    /** A string resource id. */
    @JvmStatic
    fun getResourceId(context: Context, name: String): Int = getResourceId(context, "string", name)

    /**
     * getStringId, getStringResource and getStringR all give the same "string" id as the
     * two-argument getResourceId.
     */
    @JvmStatic
    fun getStringId(context: Context, name: String): Int = getResourceId(context, "string", name)

    @JvmStatic
    fun getStringResource(context: Context, name: String): Int = getResourceId(context, "string", name)

    @JvmStatic
    fun getStringR(context: Context, name: String): Int = getResourceId(context, "string", name)

    /**
     * getId, getViewId and getIdR all look up the "id" type, as used for views.
     */
    @JvmStatic
    fun getId(context: Context, name: String): Int = getResourceId(context, "id", name)

    @JvmStatic
    fun getViewId(context: Context, name: String): Int = getResourceId(context, "id", name)

    @JvmStatic
    fun getIdR(context: Context, name: String): Int = getResourceId(context, "id", name)

    /**
     * All three layout helpers and both drawable helpers share the single getIdentifier call, so a
     * rename of the type string changes every alias.
     */
    @JvmStatic
    fun getLayoutId(context: Context, name: String): Int = getResourceId(context, "layout", name)

    @JvmStatic
    fun getLayout(context: Context, name: String): Int = getResourceId(context, "layout", name)

    @JvmStatic
    fun getLayoutR(context: Context, name: String): Int = getResourceId(context, "layout", name)

    @JvmStatic
    fun getDrawableId(context: Context, name: String): Int = getResourceId(context, "drawable", name)

    @JvmStatic
    fun getDrawableR(context: Context, name: String): Int = getResourceId(context, "drawable", name)
}
