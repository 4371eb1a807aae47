/*
 * Checks and requests runtime permissions for an Activity or Fragment, and shows a dialog for
 * denied permissions. PermissionRequestBuilder collects the context, request code, permission
 * names, host and dialog options, and build copies them into the requester. A caller runs
 * ensurePermissions first. When it returns false the system prompt has been sent and the answer
 * comes back later in the host's permission callback under the same request code; showDeniedDialog
 * is a separate step for a refused request.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.web.BaseWebFragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import java.util.ArrayList
import resource.ResourceUtil

class PermissionRequester internal constructor(builder: PermissionRequestBuilder) {

    private val context = builder.context
    private val permissions = builder.permissions
    private val requestCode = builder.requestCode
    private val activity = builder.activity
    private val fragment = builder.fragment
    private val plugin = builder.plugin
    private var deniedTitle = builder.deniedTitle
    private var deniedMessage = builder.deniedMessage
    private val negativeButtonText = builder.negativeButtonText
    private val positiveButtonText = builder.positiveButtonText
    private val negativeClickListener = builder.negativeButtonListener
    private val positiveClickListener = builder.positiveButtonListener
    /**
     * Created anew on each showDeniedDialog call.
     */
    private var builder: AlertDialog.Builder? = null

    /**
     * The vararg permissions become an array, and empty strings in it are skipped later. The host
     * is chosen by setting fragment or activity; with both set, fragment wins in every request and
     * dialog action.
     */
    class PermissionRequestBuilder(
        internal val context: Context,
        internal val requestCode: Int,
        vararg val permissions: String) {

        var plugin: BMCPlugin? = null
        var activity: Activity? = null
        var fragment: Fragment? = null
        var deniedTitle: String? = null
        var deniedMessage: String? = null
        var positiveButtonText: String? = null
        var negativeButtonText: String? = null
            /**
             * Only setNegativeButton can assign this text and its listener, keeping the pair
             * together; the positive pair can also be set publicly one field at a time.
             */
            private set
        var positiveButtonListener: DialogInterface.OnClickListener? = null
        var negativeButtonListener: DialogInterface.OnClickListener? = null
            private set

        fun setNegativeButton(
            negativeButtonText: String?, listener: DialogInterface.OnClickListener?): PermissionRequestBuilder {

            this.negativeButtonText = negativeButtonText
            this.negativeButtonListener = listener

            return this
        }

        fun setPositiveButton(
            positiveButtonText: String?, listener: DialogInterface.OnClickListener?): PermissionRequestBuilder {

            this.positiveButtonText = positiveButtonText
            this.positiveButtonListener = listener

            return this
        }

        fun build(): PermissionRequester = PermissionRequester(this)
    }

    fun getRequestCode(): Int {
        return requestCode
    }

    fun ensurePermissions(): Boolean {
        // When a plugin is given, the fragment must be a BaseWebFragment or the cast throws
        // ClassCastException; the plugin is registered as its running task before any request is
        // made.
        if (null != fragment) {
            if (null != plugin) {
                (fragment as BaseWebFragment).setRunningTask(plugin!!)
            }
        }

        var allPermissionsGranted = false
        val permsRequested = ArrayList<String>()
        // Collects only the permissions not yet granted, so a repeat call asks for just the
        // missing ones.
        for (permission in permissions) {
            if (!TextUtils.isEmpty(permission)) {
                val permGranted = ContextCompat.checkSelfPermission(context, 
                    permission) == PackageManager.PERMISSION_GRANTED
                if (!permGranted) {
                    permsRequested.add(permission)
                }
            }
        }

        // Returns false whenever something is missing, even when neither host is set and nothing
        // is requested; an empty or all-blank permission list returns true.
        if (permsRequested.isNotEmpty()) {
            if (null != fragment) {
                fragment.requestPermissions(permsRequested.toTypedArray(), requestCode)
            } else if (null != activity) {
                ActivityCompat.requestPermissions(activity, permsRequested.toTypedArray(), requestCode)
            }
        } else {
            allPermissionsGranted = true
        }
        return allPermissionsGranted
    }

    fun showDeniedDialog() {
        val packageName = context.packageName

        builder = AlertDialog.Builder(context)

        // Falls back to the resource txt_permission_warning when the title is null or empty; the
        // chosen value is stored back in the field, so later calls reuse it.
        if (null == deniedTitle || deniedTitle!!.isEmpty()) {
            deniedTitle = context.getString(
                ResourceUtil.getStringId(
                    context, "txt_permission_warning"))
        }
        builder!!.setTitle(deniedTitle)
        if (null == deniedMessage || deniedMessage!!.isEmpty()) {
            deniedMessage =
                "You need to set permissions to use this feature. \n(Settings→Permissions→[Corresponding function]→On)"
        }
        builder!!.setMessage(deniedMessage)

        // A custom negative action needs a listener; text given without one is ignored and the
        // default Settings button is used.
        if (null != negativeClickListener) {
            builder!!.setNegativeButton(negativeButtonText, negativeClickListener)
        } else {
            builder!!.setNegativeButton(
                context.getString(
                    ResourceUtil.getStringId(context, "txt_setting")
                )
            ) { dialog, which ->
                try {
                    // Opens this app's system details page, launched for a result with the
                    // permission request code so the host sees the return under that same code.
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:$packageName"))
                    if (null != fragment) {
                        fragment.startActivityForResult(intent, requestCode)
                    } else if (null != activity) {
                        activity.startActivityForResult(intent, requestCode)
                    }
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                }
            }
        }

        if (null != positiveClickListener) {
            builder!!.setPositiveButton(positiveButtonText, positiveClickListener)
        } else {
            // The default positive button closes the host, through the fragment's Activity when a
            // fragment is set.
            builder!!.setPositiveButton(
                context.getString(
                    ResourceUtil.getStringId(context, "txt_exit")
                )
            ) { dialog, which ->
                if(null != fragment)
                    finishActivity(fragment.activity)
                else if(null != activity)
                    finishActivity(activity)
            }
        }
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder!!.setCancelable(false)
        builder!!.create()
        builder!!.show()
    }

    /**
     * Expects a non-null Activity; null throws NullPointerException.
     */
    private fun finishActivity(activity: Activity?){
        activity!!.finish()
    }
}
