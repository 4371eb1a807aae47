/*
 * Lets a web-side caller pick one or more files from the device and returns their paths and URIs.
 * handle reads the JSON "param" object, stores an optional callback, builds an ACTION_GET_CONTENT
 * intent limited to the requested MIME types and launches it inside a chooser. onActivityResult
 * then collects each returned URI, resolves it to a path through FileUtils.getPath, and sends both
 * lists to the callback. handle must run before a result arrives, because it sets mActivity, which
 * onActivityResult uses. Parameter errors, a missing picker and cancellation each go out through
 * sendResultOrError with their own error code.
 */
package com.galvetia.bizmob.plugin.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.text.TextUtils

import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.FileUtils

import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2

class FileBrowserPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity
    /**
     * Ties the chooser's result back to this plugin; a result carrying any other request code is
     * reported as a cancel.
     */
    private val REQUEST_CODE = 6384
    /**
     * Holds the ';'-joined MIME list built in handle; a call without "types" uses whatever value
     * the field already holds.
     */
    private var type = "*/*"

    override fun handle(args: JsonObject2?) {
        try {
            mActivity = activity!!

            val param = args!!.getJsonObject("param")

            // Without a callback the picker still opens, but a successful pick is never delivered,
            // since onActivityResult only sends to a registered callback.
            if (param.has("callback")) {
                setCallback(param.getString("callback"))
            }

            val intent = Intent(Intent.ACTION_GET_CONTENT)

            if (param.has("types")) {
                type = ""
                val types = param.getJsonArray("types")
                val count = types.length()

                // Map each requested file kind to its MIME type; an unknown kind falls back to all files
                for (i in 0..count - 1) {
                    if (types.getString(i) == "ppt") {
                        type += "application/vnd.ms-powerpoint;"
                    } else if (types.getString(i) == "pptx") {
                        type += "application/vnd.openxmlformats-officedocument.presentationml.presentation;"
                    } else if (types.getString(i) == "xls") {
                        type += "application/vnd.ms-excel;"
                    } else if (types.getString(i) == "doc") {
                        type += "application/msword;"
                    } else if (types.getString(i) == "docx") {
                        type += "application/vnd.openxmlformats-officedocument.wordprocessingml.document;"
                    } else if (types.getString(i) == "text") {
                        type += "text/*;"
                    } else if (types.getString(i) == "pdf") {
                        type += "application/pdf;"
                    } else if (types.getString(i) == "image") {
                        type += "image/*;"
                    } else if (types.getString(i) == "video") {
                        type += "video/*;"
                    } else {
                        type = "*/*;"
                    }
                }
            }


            // One type is the intent's type; several go under "*/*" as EXTRA_MIME_TYPES, since
            // a ';'-joined list is no MIME type and matches nothing.
            val mimeTypes = type.split(";").filter { it.isNotEmpty() }
            intent.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // When several files are picked they come back in the result's clipData rather than
            // its data.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

            val chooser = Intent.createChooser(intent, "file")
            try {
                startActivityForResult(chooser, REQUEST_CODE)
            } catch (ex: ActivityNotFoundException) {
                val error = JsonObject2()
                try {
                    error.put("code", "PLG001")
                    error.put("message", "There is no supported file browser.")
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
                sendResultOrError(false, JsonObject2(), error)
            }
        } catch (e: JsonException) {
            e.printStackTrace()

            val error = JsonObject2()
            try {
                error.put("code", "ERR001")
                error.put("message", "Parameter error.")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
            sendResultOrError(false, JsonObject2(), error)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        // A non-OK result code and a foreign request code both reach the ERR002 "User canceled."
        // branch.
        if (requestCode == REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            val path = JsonObject2()
            val filePaths = JsonArrayWrapper()
            val uriPaths = JsonArrayWrapper()

            // Entries are added in pairs, so index i of file_path and index i of uri_path always
            // describe the same picked item.
            if (intent!!.clipData != null) {
                for (i in 0 until intent.clipData!!.itemCount) {
                    val uri = intent.clipData!!.getItemAt(i).uri

                    val filepath = FileUtils.getPath(mActivity, uri!!)
                    filePaths.add(filepath)
                    uriPaths.add(uri.toString())
                }
            } else {
                val uri = intent.data

                val filepath = FileUtils.getPath(mActivity, uri!!)
                filePaths.add(filepath)
                uriPaths.add(uri.toString())
            }

            try {
                path.putBoolean("result", true)
                path.put("file_path", filePaths)
                path.put("uri_path", uriPaths)
            } catch (e: JsonException) {
                e.printStackTrace()
            }

            // Success goes only to a registered callback; unlike the error paths, it does not go
            // through sendResultOrError.
            if (!TextUtils.isEmpty(getCallback())) {
                listener!!.onResult("callback", getCallback(), path)
            }
        } else {
            val error = JsonObject2()
            try {
                error.put("code", "ERR002")
                error.put("message", "User canceled.")
            } catch (e: JsonException) {
                e.printStackTrace()
            }
            sendResultOrError(false, JsonObject2(), error)
        }

        // Runs after both branches, so the base class sees every result, matched or not.
        super.onActivityResult(requestCode, resultCode, intent)
    }

}
