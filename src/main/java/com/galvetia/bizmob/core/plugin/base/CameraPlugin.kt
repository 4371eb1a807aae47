/*
 * Takes a photo with the system camera into a file whose directory and name come from the request,
 * and returns that file's path. handle reads the "param" object, builds the output path in url and
 * checks that it stays inside its directory. It then asks for camera and image-read permissions.
 * Once they are granted, either at once or later in onRequestPermissionsResult, startCapture
 * launches the camera and stores the path in root. onActivityResult reads that path back from
 * root, optionally runs the ROTATE_IMAGE native call on the file, then scans the file and sends
 * the result.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.plugin.PluginCallback
import com.galvetia.bizmob.core.util.PermissionRequester
import org.json.JSONException
import json.JsonObject2 as JSONObject
import resource.ResourceUtil
import app.file.FileUtils
import java.io.File

class CameraPlugin : BMCPlugin() {

    /**
     * The request passed to handle, kept so that onRequestPermissionsResult can hand it to
     * startCapture after the permission dialog.
     */
    private var data: JSONObject? = null

    private var param: JSONObject? = null

    private lateinit var mActivity: Activity
    private var requiredPermissions: PermissionRequester? = null

    /**
     * Filled by startCapture with the directory, picture name, file path and callback.
     * onActivityResult takes the image path from its "file_path" entry.
     */
    private var root: JSONObject? = JSONObject()

    /**
     * The default "external" is rewritten to "camera" in handle before the directory is resolved.
     */
    private var target_directory_type = "external"
    private var target_directory = ""
    private var directory = ""

    private var picture_name = ""

    private var imagePath = ""
    
    /**
     * Decides whether onActivityResult runs ROTATE_IMAGE on the file before returning its path.
     */
    private var rotate = true // default rotate is true

    private val REQ_CODE_PERMISSION_CAMERA = 141

    /**
     * Built by appending in handle, first the directory and then the file name. startCapture hands
     * it to the camera as the output file, and root stores it as file_path.
     */
    private var url = ""

    companion object {
        private const val CALLBACK = "callback"
        private const val DIRECTORY = "directory"
        private const val PICTURE_NAME = "picture_name"
    }

    /**
     * Relies on handle having already built url. The parameter c is not read.
     */
    fun startCapture(c: JSONObject?) { // 권한을 얻은 후 호출되는 함수
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        var uri: Uri? = null
        // Below API 24 a plain file Uri is passed. From 24 on, handing a file Uri to another app
        // fails, so a FileProvider content Uri under the authority packageName + ".fileprovider"
        // is used, with read and write grant flags so the camera app can write to it.
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(File(url))
        } else {
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            uri = FileProvider.getUriForFile(
                mActivity,
                mActivity.packageName+".fileprovider",
                File(url)
            )
        }

        // With EXTRA_OUTPUT the camera writes the full image into this file instead of returning
        // it in the result intent.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        // 새로운 결과를 받아오는 함수 호출, requestCode는 임의의 값 설정
        startActivityForResult(captureIntent, ActivityRequestCode.CAMERA_CAPTURE)
    
        // The camera result arrives later through onActivityResult, which reads the path from root
        // rather than from the result intent.
        try {
            root!!.put(DIRECTORY, this.target_directory)
            root!!.put(PICTURE_NAME, this.picture_name)
            root!!.put("file_path", url)
            root!!.put(CALLBACK, getCallback())
        } catch (e1: JSONException) {
            e1.printStackTrace()
        }


        // 호출된 카메라 기능의 결과 값은 onActivityResult 함수를 재정의 하여 활용 가능
    }

    // 저장 경로와 파일명을 정한 뒤 권한을 확인하고 촬영을 시작
    override fun handle(data: JSONObject?) {
        this.data = data

        try {
            mActivity = activity!!

            // Without a "param" object nothing happens: no permission request and no reply.
            if (data!!.has("param")) {
                //bind plugin parameters
                param = data.getJSONObject("param")

                if (param!!.has(CALLBACK)) {
                    setCallback(param!!.getString(CALLBACK))
                }

                if(param!!.has("target_directory_type")) {
                    target_directory_type = param!!.getString("target_directory_type")
                }

                // When both keys are present, "directory" wins and "target_directory" is ignored.
                if(param!!.has(DIRECTORY)) {
                    directory = param!!.getString(DIRECTORY)
                    target_directory = directory
                } else if(param!!.has("target_directory")) {
                    target_directory = param!!.getString("target_directory")

                }

                if(param!!.has(PICTURE_NAME)) {
                    picture_name = param!!.getString(PICTURE_NAME)
                }
                
                if(param!!.has("rotate")) {
                    rotate = param!!.getBoolean("rotate")
                }

                if(target_directory_type == "external") {
                    target_directory_type = "camera"
                }

                // If the resolved path is empty, the app's own external Pictures directory is
                // used. Otherwise the resolved directory is created when it is missing.
                target_directory = FileUtils.resolvePath(target_directory_type, target_directory)
                if (target_directory == "") {
                    url += mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                } else {
                    url += target_directory
                    val targetFile = File(target_directory)
                    if (!targetFile.exists()) {
                        targetFile.mkdirs()
                    }
                }

                // Captured before the file name is appended, so it serves as the base for the
                // containment check below.
                val baseDirectory = File(url)

                // picture_name이 있고 url에 /가 있을 경우 /가 없을 경우 나눠서 / 붙이기
                // picture_name이 없을 경우 기존처럼 붙이기
                var fileNamePart: String
                // A slash is added only when url does not already end in one. For example,
                // "/x/DCIM" with "a.jpg" gives "/x/DCIM/a.jpg", and "/x/DCIM/" gives the same
                // path. Without a name, "bizMOB_capture" + currentTimeMillis + ".jpg" is used.
                if(picture_name != "") {
                    fileNamePart = if (url.lastIndexOf("/") + 1 == url.length) {
                                picture_name
                            } else {
                                "/" + picture_name
                            }
                } else {
                    fileNamePart = if (url.lastIndexOf("/") + 1 == url.length) {
                                "bizMOB_capture" + System.currentTimeMillis() + ".jpg"
                            } else {
                                "/" + "bizMOB_capture" + System.currentTimeMillis() + ".jpg"
                            }
                }
                url += fileNamePart
                // A name such as "../a.jpg" resolves outside baseDirectory. The exception is
                // caught below and reported as ERR001.
                if (!isInsideDirectory(baseDirectory, File(url))) {
                    throw IllegalArgumentException("Invalid picture_name")
                }
                
                // From API 33 (TIRAMISU), READ_MEDIA_IMAGES is requested in place of
                // READ_EXTERNAL_STORAGE.
                val REQUIRED_PERMISSIONS = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
                }

                val builder = PermissionRequester.PermissionRequestBuilder(
                    mActivity,
                    REQ_CODE_PERMISSION_CAMERA,
                    *REQUIRED_PERMISSIONS
                )
                builder.fragment = fragment
                builder.plugin = this
                builder.deniedMessage = mActivity.getString(ResourceUtil.getResourceId(mActivity, "txt_camera_permission_guide"))
                // Closing the denied-permission dialog reports ERR003 "Permission denied".
                builder.setPositiveButton(mActivity.getString(ResourceUtil.getResourceId(mActivity, "txt_close"))) { dialog, which ->
                    val c = JSONObject()
                    try {
                        c.put("code", "ERR003")
                        c.put("message", "Permission denied")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    sendResultOrError(false, JSONObject(), c)
                }
                requiredPermissions = builder.build()
                // When the permissions are not yet held, capture resumes in
                // onRequestPermissionsResult instead.
                if (requiredPermissions!!.ensurePermissions()) {
                    startCapture(data)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Every failure in handle, including the containment check, ends as ERR001 "Parameter
            // error".
            val c = JSONObject()
            c.put("code", "ERR001")
            c.put("message", "Parameter error")
            sendResultOrError(false, JSONObject(), c)
        } catch (e: Exception) {
            e.printStackTrace()
            val c = JSONObject()
            c.put("code", "ERR001")
            c.put("message", "Parameter error")
            sendResultOrError(false, JSONObject(), c)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // CAMERA_CAPTURE is the request code passed in startCapture.
        if(requestCode == ActivityRequestCode.CAMERA_CAPTURE) {
            // A cancel is reported as ERR002 only when a callback was set.
            if(resultCode == Activity.RESULT_CANCELED){ // did cancel
                if (!TextUtils.isEmpty(getCallback())) {
                    val result = JSONObject()
                    val error = JSONObject()
                    error.put("code", "ERR002")
                    error.put("message", "did cancel")
                    sendResultOrError(false, result, error)
                }

            } else {
                try {
                    val rootJson = root
                    if (rootJson != null) {
                        // Recreates the target directory if it has gone missing before reading the
                        // saved path.
                        if (rootJson.has(DIRECTORY) && rootJson.has(PICTURE_NAME)) {
                            val dir = rootJson.getString(DIRECTORY)
                            val directoryFile = File(dir)
                            if (!directoryFile.exists()) {
                                directoryFile.mkdirs()
                            }
                        }
                        imagePath = rootJson.getString("file_path")
                    }
                    
                    // ROTATE_IMAGE is called with the same source and target path, orientation "0"
                    // and an empty callback. Its result value is ignored, and the path is returned
                    // in onResult.
                    if(rotate) {
                        val pluginRequest = JSONObject()
                        val param = JSONObject()

                        param.put("source_path_type", "absolute")
                        param.put("source_path", imagePath)
                        param.put("target_path_type", "absolute")
                        param.put("target_path", imagePath)
                        param.put("orientation", "0")
                        param.put("callback", "")
    
                        pluginRequest.put("id", "ROTATE_IMAGE")
                        pluginRequest.put("param", param)
    
                        manager.execNativeCall("ROTATE_IMAGE", pluginRequest, object : PluginCallback {
                            override fun onResult(id: String?, text: String?, value: JSONObject?) {
                                try {
                                    scanAndReturnImage()
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    } else {
                        scanAndReturnImage()
                    }
                } catch (e1: Exception) {
                    // Failures here are only logged, and no reply is sent.
                    e1.printStackTrace()
                }
            }
        }
    }

    /**
     * Canonical paths resolve "..". Appending the separator keeps base "/a/b" from matching
     * "/a/bc/x.jpg".
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * The media scan runs without waiting for completion, so the success reply with the path is
     * sent right away, and only when a callback is set.
     */
    private fun scanAndReturnImage() {
        val result = JSONObject()
        result.put("path", imagePath)
        // 스캔 결과는 사용하지 않음
        MediaScannerConnection.scanFile(mActivity, arrayOf(imagePath), null) { path, uri ->
        }
        if (!TextUtils.isEmpty(getCallback())) {
            sendResultOrError(true, result, null)
        }
    }

    /**
     * If any one of the requested permissions is refused, the denied dialog is shown. Only when
     * all are granted does capture start with the stored request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == requiredPermissions!!.getRequestCode()) {
            val deniedPermissions: MutableList<String> = ArrayList()
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }

            if (deniedPermissions.size > 0) {
                //권한 획득 여부 확인 문구
                requiredPermissions!!.showDeniedDialog()
            } else {
                startCapture(data)
            }
        }
    }
}
