/*
 * Carries out file requests chosen by the "id" field of the incoming JSON: removing a list of
 * files, reading directory info, copying, moving and checking whether a file exists. Each branch
 * first turns a path and its path type into a concrete path with FileUtils.resolvePath, then
 * passes it to a FileUtils helper and records the outcome in one result object. That object's
 * "result" flag decides whether sendResultOrError reports success or failure. A JsonException is
 * reported as ERR001 "Parameter error", and any other exception as PLG001 "Unknown error", both
 * with an empty result object.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.file.FileUtils
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import java.io.File

class FilePlugin : BMCPlugin() {
    /**
     * Set from the base plugin's activity at the start of each handle call; it is lateinit, so
     * nothing may read it before handle has run.
     */
    private lateinit var mActivity: Activity

    override fun handle(json: JsonObject2?) {
        try {
            mActivity = activity!!

            val name = json!!.getString("id")
            val param = json.getJsonObject("param")

            var result = JsonObject2()

            if (name != null) {
                when (name) {
                    "REMOVE_FILES" -> {
                        // Each list entry is an object with "source_path" and "source_path_type".
                        // The loop visits every entry and collects one status object per file, so
                        // a failed delete does not stop the rest.
                        val list = param.getJsonArray("list")
                        val i_array: Int
                        val arraySize: Int
                        run {
                            i_array = 0
                            arraySize = list.length()
                        }
                        val array = JsonArrayWrapper()
                        for (i in i_array until arraySize) {
                            val o = list.get(i) as JsonObject2
                            var resultObj: JsonObject2
                            val target_path = o.getString("source_path")
                            val target_path_type = o.getString("source_path_type")

                            var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                            // Only these five path types get the media-store clean-up below; any
                            // other type goes straight to the plain file delete.
                            when (target_path_type) {
                                "external", "camera", "download", "absolute", "temporary" -> try {
                                    val packageName = mActivity!!.getPackageName()
                                    // A resolved path that contains the app's package name is
                                    // treated as the app's own data and skips the media-store
                                    // step.
                                    if (!resolve_target_path.contains(packageName)) // 외부 기기 데이터이면
                                    {
                                        // For "/storage/emulated/0/DCIM/a.JPG" the last dot gives
                                        // ext "JPG", which matches "jpg" ignoring case. A path
                                        // with no dot gives -1, so ext becomes the whole path, and
                                        // the check below skips it.
                                        val lastDotLoc = resolve_target_path.lastIndexOf(".")
                                        val ext = resolve_target_path.substring(lastDotLoc + 1)

                                        if (lastDotLoc != -1) {
                                            if (ext.equals("gif", ignoreCase = true) == true ||
                                                ext.equals("jpeg", ignoreCase = true) == true ||
                                                ext.equals("jpg", ignoreCase = true) == true ||
                                                ext.equals("jpe", ignoreCase = true) == true ||
                                                ext.equals("png", ignoreCase = true) == true
                                            ) {
                                                // Only the path part of the parsed string is used,
                                                // because it is matched against the MediaStore
                                                // "_data" column, which holds the file's full path.
                                                val uri_previous = Uri.parse(resolve_target_path)
                                                val path_previous = uri_previous.path

                                                // 경로가 일치하는 이미지 조회
                                                val cursor = mActivity.getContentResolver().query(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                                                    "_data=?", arrayOf(path_previous),
                                                    null
                                                )
                                                // The first column of the first matching row is
                                                // taken as the image id, and use closes the cursor
                                                // even if reading it throws. If no row matches,
                                                // getInt throws, and the catch below absorbs it.
                                                val id = cursor!!.use {
                                                    it.moveToNext()
                                                    it.getInt(0)    //이미지 아이디 추출
                                                }
                                                // The id is appended to the images content URI, so
                                                // id 42 gives .../images/media/42. Deleting that URI
                                                // removes the gallery entry for the file.
                                                val curId = ContentUris.withAppendedId(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    id.toLong()
                                                )
                                                mActivity.getContentResolver().delete(curId, null, null)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A failure in the media-store step is only logged; the file
                                    // itself is still deleted below.
                                    e.printStackTrace()
                                }
                            }

                            resultObj = JsonObject2()
                            // Each entry reports its own delete outcome together with the resolved
                            // path it acted on.
                            resultObj.putBoolean("result", FileUtils.deleteRecursively(File(resolve_target_path)))
                            resultObj.put("file_path", resolve_target_path)
                            array.add(resultObj)
                        }

                        // The overall flag is always true in this branch, even when every single
                        // delete failed, so callers must read the per-file results.
                        result.putBoolean("result", true)
                        result.put("list", array)
                    }
                    "GET_DIRECTORY" -> {
                        val source_directory = param.getString("source_directory")
                        val source_directory_type = param.getString("source_directory_type")

                        var resolve_source_path = FileUtils.resolvePath(source_directory_type!!, source_directory!!)

                        // The whole response, including its "result" flag, comes from
                        // FileUtils.getDirectoryInfo rather than being built here.
                        result = FileUtils.getDirectoryInfo(resolve_source_path)
                    }
                    "COPY_FILE" -> {
                        val source_path = param.getString("source_path")
                        val souce_path_type = param.getString("source_path_type")
                        val target_path = param.getString("target_path")
                        val target_path_type = param.getString("target_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)
                        var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                        // The target path is reported whether or not the copy succeeded.
                        result.putBoolean("result", FileUtils.copyPath(resolve_source_path, resolve_target_path))
                        result.put("file_path", resolve_target_path)
                    }
                    "MOVE_FILE" -> {
                        val source_path = param.getString("source_path")
                        val souce_path_type = param.getString("source_path_type")
                        val target_path = param.getString("target_path")
                        val target_path_type = param.getString("target_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)
                        var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                        // The move is done by FileUtils.renameFile from the resolved source to the
                        // resolved target, and the target path is reported either way.
                        result.putBoolean("result", FileUtils.renameFile(resolve_source_path, resolve_target_path))
                        result.put("file_path", resolve_target_path)
                    }
                    "EXISTS_FILE" -> {
                        val source_path = param.getString("source_path")
                        val souce_path_type = param.getString("source_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)

                        val exists = FileUtils.fileExists(resolve_source_path)
                        result.putBoolean("result", exists)
                        // When the file is missing, file_path is sent as an empty string rather
                        // than the resolved path.
                        result.put("file_path", if(exists) resolve_source_path else "")
                    }
                }
            }

            // An id that matches no branch leaves result as a fresh empty object, which is still
            // sent here; otherwise the response's own "result" flag picks success or error.
            sendResultOrError(result.getBoolean("result"), result, null)
        } catch (e: JsonException) {
            e.printStackTrace()

            var error = JsonObject2()
            try {

                error.put("code", "ERR001")
                error.put("message", "Parameter error")
            } catch (e2: JsonException) {
                e2.printStackTrace()
            } finally {
                // The error is sent from finally, so the caller gets a reply even if filling in
                // the error fields failed.
                sendResultOrError(false, JsonObject2(), error)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            var error = JsonObject2()
            try {
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
            } catch (e2: JsonException) {
                e2.printStackTrace()
            } finally {
                sendResultOrError(false, JsonObject2(), error)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
