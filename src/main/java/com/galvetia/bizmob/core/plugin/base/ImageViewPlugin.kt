/*
 * Opens a single image in ImageViewerActivity from a JSON command and reports the outcome to a
 * script callback. handle parses the "param" object, resolves the image path, and then either
 * starts the viewer with SHOW_IMAGE_VIEW or sends a FILE001 error result straight away.
 * onActivityResult forwards the JSON string that the viewer returns in its "message" extra to the
 * same callback. handle must run first, because it sets mActivity and registers the callback that
 * onActivityResult reports to.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.def.ActivityRequestCode
import android.app.Activity
import android.content.Intent
import android.os.Environment
import content.ContentPaths
import app.file.FileUtils
import json.JsonException
import json.JsonObject2
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.image.ImageViewerActivity

/**
 * 이미지 단일 보기 페이지
 *
 * @see  BMCPlugin
 */
class ImageViewPlugin:BMCPlugin(){
    
    private lateinit var mActivity:Activity
    
    // Key value
    private val PARAM = "param"
    /**
     * Resolved path of the last requested image, kept after handle returns.
     */
    private var imagePath = ""
    
    override fun handle(json: JsonObject2?) {
        var targetPath = ""
        var isExternal = false
        var sourcePath: String? = ""
        var sourcePathType: String? = ""
        var param: JsonObject2? = null
        var orientation = ""
        
        // parsing 과정.
        try {
            // Any JsonException while reading param ends the command here, and no result is sent
            // to the callback.
            mActivity = this.activity!!
            param = json!!.getObject(PARAM)
            // 외부 저장소를 사용하는지 아닌지에 대한 유무.
            // true : 외부 저장소, false : 내부 저장소
            // 내부 저장소일경우는 ROOT_PATH 자동 prepending됌.
            targetPath = if(param!!.has("target_path")) param.getString("target_path") else ""
            isExternal = if(param.has("is_external")) param.getBoolean("is_external") else false
            if(param.has("callback")) setCallback(param.getString("callback"))
            
            // 외부 경로로부터 이미지를 가져와서 보여줘야 하는 경우.
            sourcePath = if(param.has("source_path")) param.getString("source_path") else ""
            sourcePathType = if(param.has("source_path_type")) param.getString("source_path_type") else ""
            if(param.has("orientation")) orientation = param.getString("orientation")
            
        } catch(e: JsonException) {
            e.printStackTrace()
            return
        }
        
        try {
            if(isExternal) {
                // For external storage, the storage root plus a slash is prefixed unless the path
                // already contains that root, so both relative and absolute paths are accepted.
                if(!targetPath.toString().contains(Environment.getExternalStorageDirectory().absolutePath)) {
                    targetPath = Environment.getExternalStorageDirectory().absolutePath + "/" + targetPath
                }
            }else{
                // For internal storage, a non-empty source_path takes precedence over target_path
                // and is resolved according to source_path_type. Otherwise ROOT_PATH is prepended
                // with no separator added, so "img/a.png" becomes ROOT_PATH + "img/a.png".
                if(!sourcePath.isNullOrEmpty()) {
                    targetPath = FileUtils.resolvePath(sourcePathType!!, sourcePath)
                }else if(!targetPath.toString().contains(ContentPaths.ROOT_PATH)) {
                    targetPath = ContentPaths.ROOT_PATH + targetPath
                }
            }
            
            this.imagePath = targetPath
            
            val intent = Intent(mActivity, ImageViewerActivity::class.java)
            intent.putExtra("imgPath", imagePath)
            intent.putExtra("orientation", orientation)
            intent.putExtra("callback", getCallback())
            intent.putExtra("useCloseButton", true)
            
            // The viewer starts only for an existing file. Otherwise the callback receives
            // {"result": false, "error": {"code": "FILE001", ...}, "data": {"file_path": ...}},
            // and no activity is opened.
            if(FileUtils.fileExists(this.imagePath)) {
                this.startActivityForResult(intent, ActivityRequestCode.SHOW_IMAGE_VIEW)
            }else{
                try {
                    // ⬇️ error JSONObject 생성
                    val error_msg = JsonObject2()
                    error_msg.put("result", false)
                    
                    val data = JsonObject2()
                    data.put("file_path", imagePath)
                    
                    val error = JsonObject2()
                    error.put("code", "FILE001")
                    error.put("message", "File not exist")
                    
                    error_msg.put("error", error)
                    error_msg.put("data", data)
                    listener!!.onResult("callback", getCallback(), error_msg)
                } catch(e: JsonException) {
                    e.printStackTrace()
                }
            }
            
        } catch(e: Exception) {
            try {
                e.printStackTrace()
            } catch(e1: JsonException) {
                e1.printStackTrace()
            }
        }
    }
    
    /**
     * Checks neither requestCode nor resultCode. It expects the returned intent to carry a JSON
     * string under "message" and passes the parsed object to the callback registered in handle.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val message = intent!!.getStringExtra("message")
        val json_resp: JsonObject2? = JsonObject2(message)
        
        listener!!.onResult("callback", getCallback(), json_resp)
    }
}
