/*
 * Opens a local file named by a JSON command. Image files go to ImageViewerActivity, and any other
 * file is handed to an installed app through an ACTION_VIEW intent. handle resolves target_path
 * with its target_path_type and stores it in a field. It sends a FILE001 error for a missing file,
 * or a PLG001 error for any exception thrown along the way. onActivityResult reports back for
 * either request code and reuses the stored path as "file_path", so it relies on handle having run
 * first.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import resource.ResourceUtil
import app.file.FileUtils
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.view.image.ImageViewerActivity
import java.io.File
import java.util.Locale
import log.AppLog

class OpenFilePlugin:BMCPlugin(){
    
    private lateinit var mActivity: Activity
    private val TAG = "OpenFilePlugin"
    /**
     * Resolved path of the current file, shared between handle and onActivityResult.
     */
    private var target_path = ""
    
    /**
     * Shows a long toast on the plugin's activity; it is posted through the handler when no app
     * can open the file.
     */
    private fun showToast(activity: OpenFilePlugin,message:String){
        Toast.makeText(activity.mActivity,message,Toast.LENGTH_LONG).show()
    }
    
    public override fun handle(json: JsonObject2?) {
        
        try {
            mActivity = this.activity!!
            val param = json!!.getObject("param")
            
            if(param.has("target_path")) {
                target_path = param.getString("target_path")
            }
            
            val target_path_type = if(param.has("target_path_type")) param.getString("target_path_type") else ""
            // Resolution runs even when target_path was absent, in which case an empty path is
            // passed.
            target_path = FileUtils.resolvePath(target_path_type, target_path)
            
            if(File(target_path).exists()) {
                // 이미지 파일인 경우 : 이미지 보기 페이지 로드.
                // 그 외의 경우 : file open application handler 실행.
                val b = FileUtils.isImageFile(target_path)
                if(b) {
                    val intent = Intent(mActivity, ImageViewerActivity::class.java)
                    // The image path is passed under the "imgName" extra.
                    intent.putExtra("imgName", target_path)
                    intent.putExtra("useCloseButton", true)
                    startActivityForResult(intent, ActivityRequestCode.SHOW_IMAGE_VIEW)
                } else {
                    var uri: Uri
                    val fileWithinMyDir = File(target_path)
                    
                    // Paths under external storage get a plain file URI. Other paths are rewritten
                    // into a content URI under BMCLocalFileProvider's authority, keeping the file
                    // URI text after its first URI_PREFIX.length + 7 characters.
                    if(target_path.contains(Environment.getExternalStorageDirectory().absolutePath)) {
                        uri = Uri.fromFile(fileWithinMyDir)
                    }else{
                        // 내부 공용 스토리지의 file에 대한 content uri 를 생성
                        val share_path = Uri.fromFile(fileWithinMyDir)
                        // ContentResolver Set
                        val authority = BMCLocalFileProvider.URI_LOCALFILE
                        val path = share_path.toString().substring(BMCLocalFileProvider.URI_PREFIX.length + 7)
                        
                        uri = Uri.parse("content://${authority}/${path}")
                    }
                    
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("modal", false)
                    
                    var type = FileUtils.getMimeType(target_path)
                    
                    val fileExtension = FileUtils.getFileExtension(target_path)
                    // The extension comparison is case-insensitive, so "Doc.HWP" also gets the
                    // application/hwp type in place of whatever getMimeType returned.
                    if(fileExtension.lowercase(Locale.getDefault()) == "hwp") {
                        type = "application/hwp"
                    }
                    
                    // API 24 (안드로이드 7.0) 이상이면 FileProvider URI 와 권한 플래그를 사용한다.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(mActivity, "${(mActivity.packageName)}.fileprovider", fileWithinMyDir)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    
                    intent.setDataAndType(uri, type)
                    AppLog.info(TAG, uri.toString())
                    AppLog.info("OA2", "mime_type:$type")
                    try {
                        startActivityForResult(intent, ActivityRequestCode.OPEN_FILE)
                    } catch(e: ActivityNotFoundException) {
                        val message = "$type${mActivity.getString(ResourceUtil.getStringResource(mActivity, "txt_please_install"))}"
                        handler.post { showToast(this, message) }
                    }
                }
            }else{
                AppLog.info(TAG, "File Not found : " + target_path)
                // ⬇️ error JSONObject 생성
                val data = JsonObject2()
                val error = JsonObject2()
                
                data.put("file_path", target_path)
                error.put("code", "FILE001")
                error.put("message", "File not exist")
                
                sendResultOrError(false, data, error)
            }
        } catch(e: Exception) {
            e.printStackTrace()
            val data = JsonObject2()
            val error = JsonObject2()
            data.put("file_path", target_path)
            error.put("code", "PLG001")
            error.put("message", e.message ?: e.toString())
            sendResultOrError(false, data, error)
        }
    }
    
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        
        var json_resp = JsonObject2()
        json_resp.put("file_path", target_path)
        
        // For the image viewer, the returned "message" JSON replaces the response and its "result"
        // flag decides success; if that JSON cannot be parsed, the response keeps only file_path.
        // OPEN_FILE is always reported as success, whatever resultCode the external app returned.
        // Other request codes send nothing.
        when(requestCode){
            ActivityRequestCode.SHOW_IMAGE_VIEW -> {
                try {
                    val message = intent!!.getStringExtra("message")
                    json_resp = JsonObject2(message)
                } catch(e: JsonException) {
                    e.printStackTrace()
                }
                sendResultOrError(json_resp.getBoolean("result"), json_resp, null)
            }
            ActivityRequestCode.OPEN_FILE -> { sendResultOrError( true, json_resp,null) }
        }
    }
}
