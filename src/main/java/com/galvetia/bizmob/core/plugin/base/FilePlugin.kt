package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.file.FileUtils
import n7.a_2
import n7.b_2
import n7.c_2
import java.io.File

class FilePlugin : BMCPlugin() {
    private lateinit var mActivity: Activity

    override fun handle(json: c_2?) {
        try {
            mActivity = activity!!

            val name = json!!.h("id")
            val param = json.f("param")

            var result = c_2()

            if (name != null) {
                when (name) {
                    "REMOVE_FILES" -> {
                        val list = param.e("list")
                        val i_array: Int
                        val arraySize: Int
                        run {
                            i_array = 0
                            arraySize = list.k()
                        }
                        val array = a_2()
                        for (i in i_array until arraySize) {
                            val o = list.a(i) as c_2
                            var resultObj: c_2
                            val target_path = o.h("source_path")
                            val target_path_type = o.h("source_path_type")

                            var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                            when (target_path_type) {
                                "external", "camera", "download", "absolute", "temporary" -> try {
                                    val packageName = mActivity!!.getPackageName()
                                    if (!resolve_target_path.contains(packageName)) // 외부 기기 데이터이면
                                    {
                                        val lastDotLoc = resolve_target_path.indexOf(".")
                                        val ext = resolve_target_path.substring(lastDotLoc + 1)

                                        if (lastDotLoc != -1) {
                                            if (ext.equals("gif", ignoreCase = true) == true ||
                                                ext.equals("jpeg", ignoreCase = true) == true ||
                                                ext.equals("jpg", ignoreCase = true) == true ||
                                                ext.equals("jpe", ignoreCase = true) == true ||
                                                ext.equals("png", ignoreCase = true) == true
                                            ) {
                                                val uri_previous = Uri.parse(resolve_target_path)
                                                val path_previous = uri_previous.path

                                                // 경로가 일치하는 이미지 조회
                                                val cursor = mActivity.getContentResolver().query(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                                                    "_data=?", arrayOf(path_previous),
                                                    null
                                                )
                                                cursor!!.moveToNext()
                                                val id =
                                                    cursor.getInt(0)    //이미지 아이디 추출
                                                val curId = ContentUris.withAppendedId(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                    id.toLong()
                                                )
                                                mActivity.getContentResolver().delete(curId, null, null)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            resultObj = c_2()
                            resultObj.F("result", FileUtils.deleteRecursively(File(resolve_target_path)))
                            resultObj.E("file_path", resolve_target_path)
                            array.x(resultObj)
                        }

                        result.F("result", true)
                        result.E("list", array)
                    }
                    "GET_DIRECTORY" -> {
                        val source_directory = param.h("source_directory")
                        val source_directory_type = param.h("source_directory_type")

                        var resolve_source_path = FileUtils.resolvePath(source_directory_type!!, source_directory!!)

                        result = FileUtils.getDirectoryInfo(resolve_source_path)
                    }
                    "COPY_FILE" -> {
                        val source_path = param.h("source_path")
                        val souce_path_type = param.h("source_path_type")
                        val target_path = param.h("target_path")
                        val target_path_type = param.h("target_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)
                        var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                        result.F("result", FileUtils.copyPath(resolve_source_path, resolve_target_path))
                        result.E("file_path", resolve_target_path)
                    }
                    "MOVE_FILE" -> {
                        val source_path = param.h("source_path")
                        val souce_path_type = param.h("source_path_type")
                        val target_path = param.h("target_path")
                        val target_path_type = param.h("target_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)
                        var resolve_target_path = FileUtils.resolvePath(target_path_type!!, target_path!!)

                        result.F("result", FileUtils.renameFile(resolve_source_path, resolve_target_path))
                        result.E("file_path", resolve_target_path)
                    }
                    "EXISTS_FILE" -> {
                        val source_path = param.h("source_path")
                        val souce_path_type = param.h("source_path_type")

                        var resolve_source_path = FileUtils.resolvePath(souce_path_type!!, source_path!!)

                        val exists = FileUtils.fileExists(resolve_source_path)
                        result.F("result", exists)
                        result.E("file_path", if(exists) resolve_source_path else "")
                    }
                }
            }

            sendResultOrError(result.b("result"), result, null)
        } catch (e: b_2) {
            e.printStackTrace()

            var error = c_2()
            try {

                error.E("code", "ERR001")
                error.E("message", "Parameter error")
            } catch (e2: b_2) {
                e2.printStackTrace()
            } finally {
                sendResultOrError(false, c_2(), error)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            var error = c_2()
            try {
                error.E("code", "PLG001")
                error.E("message", "Unknown error")
            } catch (e2: b_2) {
                e2.printStackTrace()
            } finally {
                sendResultOrError(false, c_2(), error)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
