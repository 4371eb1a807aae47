/*
 * Uploads the local files listed in a plugin request as one multipart POST and returns the
 * server's JSON reply through the plugin callback, while driving a progress dialog. handle sends
 * UPLOAD_FILE requests to uploadFiles and turns any exception into a failure result with code
 * PLG001. uploadFiles resolves each listed file and adds it as a part to a
 * MultipartProgressEntity. It then runs the request on the calling thread and parses the body.
 * Dialog changes are posted to the handler, and the progress field records the percentage the
 * dialog last received.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.ProgressDialog
import android.util.Log
import com.google.gson.JsonObject
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.BMCUtil
import com.galvetia.bizmob.core.util.http.LegacyHttpClient
import app.file.FileUtils
import log.AppLog
import json.JsonException
import json.JsonObject2
import resource.ResourceUtil
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.message.BasicHttpResponse
import org.apache.http.util.EntityUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadPlugin : BMCPlugin() {
    private var param: JsonObject2? = null
    private lateinit var mActivity: Activity

    /**
     * Last whole percentage sent to the dialog, so updates are posted only when the value rises.
     */
    private var progress = 0

    /**
     * Expects pObj to hold a param object with a list array and a callback string. A missing file,
     * a non-200 status or any other exception propagates to handle, which reports the failure.
     */
    fun uploadFiles(pObj: JsonObject2?) {
        var i: Int
        var key: String
        var sourcePath: String?
        var sourcePathType: String?

        val param = pObj!!.getJsonObject("param")

        val aObj = getManager().getAppConfig()
        // The upload/ segment is appended directly to the configured server URL.
        val uploadURL = aObj!!.getServerUrl() + "upload/"
        AppLog.info("UploadPlugin", "uploadURL: $uploadURL")
        val el = param.getJsonArray("list")
        // The show request is posted, so it runs on the handler's thread after this method has
        // moved on.
        postProgressAction("SHOW_PROGRESS")
        val entity = MultipartProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"), object : MultipartProgressEntity.ProgressListener {
            override fun onProgress(transferredBytes: Long, totalSize: Float) {
                try {
                    // A report of zero transferred bytes resets the stored percentage, so a new
                    // write pass starts again from 0.
                    if (transferredBytes == 0L) {
                        progress = transferredBytes.toInt()
                    }
                    // Long divided by Float gives a float: 512 bytes of a 2048-byte total gives
                    // 0.25 * 100 = 25.
                    val prog = (transferredBytes / totalSize * 100).toInt()
                    // Posting only on an increase gives at most one dialog update per whole
                    // percent, not one per write call.
                    if (progress < prog) {
                        // onProgress runs on the thread that writes the entity, so the dialog is
                        // touched only inside a handler post.
                        handler.post {
                            if (getDialog() != null) {
                                (getDialog() as ProgressDialog).progress = prog
                            }
                        }
                        progress = prog
                    }
                } catch (e: Exception) {
                    // Exceptions here are swallowed, so a failed progress update does not
                    // interrupt writing the entity.
                    e.printStackTrace()
                }
            }
        })
        val size = el.length()
        i = 0
        while (i < size) {
            val obj = el.getJsonObject(i)
            i++
            key = i.toString()
            val fileName = obj.getString("file_name")
            sourcePath = obj.getString("source_path")
            sourcePathType = obj.getString("source_path_type")
            val file_path = FileUtils.resolvePath(sourcePathType!!, sourcePath!!)
            val localFile = File(file_path)
            // A missing file ends the upload before any request is sent.
            if (!localFile.exists()) {
                throw FileNotFoundException()
            }
            // The part name is the file name passed through a UTF-8 round trip
            val charset = Charset.forName("UTF-8")
            val p1 = fileName!!.toByteArray(charset)
            val kor = String(p1, Charset.forName("UTF-8"))
            val fileBody = FileBody(localFile)
            AppLog.info("UploadPlugin", "status code = $fileName : $kor")
            // Each file becomes a part named by its file name, so two entries with the same
            // file_name give two parts with the same name.
            entity.addPart(kor, fileBody)
        }
        val httpPost = HttpPost(uploadURL)
        httpPost.entity = entity
        val httpClient = LegacyHttpClient.getHttpClient()
        // The entity is written during this blocking call, so every progress callback happens
        // inside it.
        val response = httpClient!!.execute(httpPost)
        val statusCode = response.statusLine.statusCode
        AppLog.info("UploadPlugin", "status code = $statusCode")
        // Only 200 counts as success; any other code, including other 2xx codes, is thrown and
        // reported by handle.
        if (statusCode != 200) {
            throw Exception("Http Error $statusCode")
        }
        var httpResult: String?
        httpResult = EntityUtils.toString(response.entity, "UTF-8")
        // The dialog is dismissed only after the response body has been read in full.
        postProgressAction("DISMISS_PROGRESS")
        val callback = param.getString("callback")
        // The raw body text is parsed into a JsonObject2 and sent as the data of a successful
        // result to the callback named in param.
        val result = BMCUtil.putResult(
            true,
            JsonObject2(httpResult),
            ""
        )
        listener!!.onResult(
            "callback",
            callback,
            result
        )
    }

    /**
     * Only the id UPLOAD_FILE does any work; other ids return without sending a result.
     */
    override fun handle(aObj: JsonObject2?) {
        try {
            // mActivity must be set before a posted SHOW_PROGRESS runs, because
            // handleProgressAction reads the wait message through it.
            mActivity = activity!!
            val id = aObj!!.getString("id")
            if (id == "UPLOAD_FILE") {
                uploadFiles(aObj)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val error = JsonObject2()
            try {
                // param is read again here because uploadFiles keeps it in a local variable and
                // does not set this field.
                param = aObj!!.getJsonObject("param")
                if (param!!.has("callback")) {
                    setCallback(param!!.getString("callback"))
                }
                error.put("code", "PLG001")
                error.put("message", "Unknown error")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            } finally {
                // The failure result is sent in finally, so the caller gets a reply even if
                // reading the callback throws JsonException, though error may then lack code and
                // message.
                sendResultOrError(false, JsonObject2(), error)
            }
            try {
                // Closes the dialog in case the failure happened after it was shown.
                postProgressAction("DISMISS_PROGRESS")
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }
    }

    private fun postProgressAction(action: String) {
        handler.post { handleProgressAction(action, this@UploadPlugin) }
    }

    /**
     * Retrofit callback that turns a successful Gson JsonObject body into a result for the stored
     * callback and then dismisses the dialog.
     */
    private val httpRetrofitHandler1: Callback<JsonObject> = object : Callback<JsonObject> {
        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            TODO("Not yet implemented")
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            try {
                if (response.isSuccessful()) {
                    Log.i("httpRetrofitHandler", "success")
                    Log.d("body==>", response.body().toString() + "")
                    Log.d("isSuccessful==>", response.isSuccessful.toString() + "")
                    Log.d("message==>", response.message() + "")
                    Log.d("raw==>", response.raw().toString() + "")
                    Log.d("raw().networkResponse()", response.raw().networkResponse.toString() + "")

                    val TAG = "TAG"
                    AppLog.debug(TAG, "HttpResponse response obj = " + response.body())


                    // The Gson object's toString gives its JSON text, which JsonObject2 parses
                    // again.
                    val strResult = "" + response.body()
                    val jObjResult = JsonObject2(strResult)
                    val result = BMCUtil.putResult(
                        true,
                        jObjResult,
                        ""
                    )
                    listener!!.onResult(
                        "callback",
                        getCallback(),
                        result
                    )
                    postProgressAction("DISMISS_PROGRESS")
                } else {
                    val TAG = "TAG"
                    AppLog.debug(TAG, "response 실패")
                    handler.post(Runnable {
                        val resultObj = JsonObject2()
                        val jobj = JsonObject2()
                        try {
                            resultObj.put("header", jobj)
                            resultObj.put("body", JsonObject2())
                            jobj.putBoolean("result", false)
                            // The code is HE0 followed by the HTTP status; for example, 404 gives
                            // HE0404.
                            jobj.put("error_code", "HE0" + response.code())
                            jobj.put("error_text", "HTTP Response Error")
                        } catch (e: JsonException) {
                            e.printStackTrace()
                        }
                    })
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the handler thread. It does nothing when the plugin has no dialog and ignores any
     * action other than the two names below.
     */
    private fun handleProgressAction(action: String, plugin: UploadPlugin) {
        val SHOW_PROGRESS = "SHOW_PROGRESS"
        val DISMISS_PROGRESS = "DISMISS_PROGRESS"
        if (action == SHOW_PROGRESS) {
            if (plugin.getDialog() != null) {
                // The title is cleared and the message is read from the string resource named
                // pleaseWait.
                plugin.getDialog()!!.setTitle("")
                (plugin.getDialog() as ProgressDialog).setMessage(plugin.mActivity.getString(ResourceUtil.getStringId(plugin.mActivity, "pleaseWait")))
                (plugin.getDialog() as ProgressDialog).show()
            }
        } else if (action == DISMISS_PROGRESS) {
            if (plugin.getDialog() != null) {
                (plugin.getDialog() as ProgressDialog).setProgress(0)
                (plugin.getDialog() as ProgressDialog).dismiss()
            }
        }
    }
}
