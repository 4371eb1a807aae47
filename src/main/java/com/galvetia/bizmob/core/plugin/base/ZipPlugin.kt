/*
 * Creates and extracts zip archives on request and answers through the plugin callback from a
 * finally block. handle reads param and resolves the source and target paths from their path and
 * type fields, using external as the default type. It makes sure the target's parent directory
 * exists, then calls makeZip or extractZip according to the id. The outcome becomes a result
 * object holding result and file_path, plus an error with code PLG001 on failure.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.file.FileUtils
import app.file.ZipUtil
import log.AppLog
import json.JsonException
import json.JsonObject2
import java.io.File
import java.io.IOException

class ZipPlugin : BMCPlugin() {
    private val TAG = "ZipPlugin"
    private var param: JsonObject2? = null

    @Throws(IOException::class)
    fun extractZip(srcPath: String?, destPath: String?): Boolean {
        val zipFile = File(srcPath)
        val dstFile = File(destPath)
        if (!dstFile.exists())
            dstFile.mkdirs()
        if (!zipFile.exists()) {
            AppLog.info(TAG, "file not found : $zipFile")
            throw IOException("File not found : $zipFile")
        }
        try {
            ZipUtil.unzip(zipFile, dstFile)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception is rethrown after logging, so handle's catch block builds the error
            // reply.
            throw e
        }
    }

    /**
     * Returns false when the source is missing or compress throws IOException; other exceptions
     * propagate to handle.
     */
    fun makeZip(srcPath: String?, dstFilePath: String?): Boolean {
        val srcFile = File(srcPath)
        val dstFile = File(dstFilePath)

        // An existing archive at the destination is deleted before the source is checked, so it is
        // removed even when the call then fails.
        if (dstFile.exists())
            dstFile.delete();
        if (!srcFile.exists()) {
            return false
        }
        return try {
            ZipUtil.compress(srcFile, dstFile)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    override
    fun handle(data: JsonObject2?) {
        val result = JsonObject2()
        // Starts empty so the catch block has a file_path value even when the failure happens
        // before the target is resolved.
        var targetPath: String? = ""

        try {
            val param = data!!.getJsonObject("param")
            // The callback is stored first, so the finally block can address the reply.
            setCallback(param.getString("callback"))

            // A missing source_path falls back to an empty string, and a missing source_path_type
            // falls back to external.
            var sourcePath = if (param.has("source_path")) param.getString("source_path") else ""
            val sourcePathType = if (param.has("source_path_type")) param.getString("source_path_type") else "external"
            sourcePath = FileUtils.resolvePath(sourcePathType!!, sourcePath!!)
            var isSucess = false

            if (data.getString("id") == "MAKE_ZIPFILE") {
                targetPath = if (param.has("target_path")) param.getString("target_path") else ""
                val targetPathType = if (param.has("target_path_type")) param.getString("target_path_type") else "external"
                targetPath = FileUtils.resolvePath(targetPathType!!, targetPath!!)
                // A failure to create the parent directory is ignored, and the zip call that
                // follows reports any real problem.
                try {
                    ensureParentDirectory(targetPath)
                } catch (e: Exception) {
                }
                isSucess = makeZip(sourcePath, targetPath)
                if (isSucess) {
                    result.putBoolean("result", true)
                    result.put("file_path", targetPath)
                } else {
                    val error = JsonObject2().apply {
                        put("code", "PLG001")
                        put("message", "Unknown error")
                    }
                    result.put("error", error)
                    result.putBoolean("result", false)
                    result.put("file_path", "")
                }

            } else if (data.getString("id") == "EXTRACT_ZIPFILE") {
                // Extraction reads the target_directory keys instead of target_path; extractZip
                // also creates the directory itself.
                targetPath = if (param.has("target_directory")) param.getString("target_directory") else ""
                val targetPathType = if (param.has("target_directory_type")) param.getString("target_directory_type") else "external"
                targetPath = FileUtils.resolvePath(targetPathType!!, targetPath!!)
                try {
                    ensureParentDirectory(targetPath)
                } catch (e: Exception) {
                }
                isSucess = extractZip(sourcePath, targetPath)
                if (isSucess) {
                    result.putBoolean("result", true)
                    result.put("file_path", targetPath)
                } else {
                    val error = JsonObject2().apply {
                        put("code", "PLG001")
                        put("message", "Unknown error")
                    }
                    result.put("error", error)
                    result.putBoolean("result", false)
                    result.put("file_path", "")
                }
            }


        } catch (e: Exception) {
            try {
                val error = JsonObject2().apply {
                    put("code", "PLG001")
                    put("message", "Unknown error")
                }
                result.put("error", error)
                result.putBoolean("result", false)
                result.put("file_path", targetPath)
            } catch (e1: JsonException) {
                e1.printStackTrace();
            }
        } finally {
            // Sent for every id, including an unknown one, in which case result is an empty
            // object.
            listener!!.onResult("callback", getCallback(), result)
        }
    }

    // Creates the directory part of the given path and returns it
    private fun ensureParentDirectory(targetPath: String): String {
        var targetDir = ""
        // Only the part before the last slash is kept: /a/b/out.zip gives /a/b. A path with no
        // slash, or with its only slash at index 0, leaves targetDir empty.
        val index = targetPath.lastIndexOf('/');
        if (index > 0) {
            targetDir = targetPath.substring(0, index)
        }
        val dstFile = File(targetDir)
        if (!dstFile.exists())
            dstFile.mkdirs()
        return targetDir;
    }
}
