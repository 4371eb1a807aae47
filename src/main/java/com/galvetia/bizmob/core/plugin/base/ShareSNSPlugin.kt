/*
 * Opens the system share chooser for text, an image, a video or a file named in "param". handle
 * builds one ACTION_SEND intent whose MIME type and extra depend on "type", then starts a chooser
 * titled by "title", with "Share" as the default, from the current activity. Only failures are
 * answered, each as ERR001 "Parameter error" through sendResultOrError; a started share sends
 * nothing back.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonException
import json.JsonObject2
import java.io.File

class ShareSNSPlugin : BMCPlugin() {

    private lateinit var mActivity: Activity

    override fun handle(json: JsonObject2?) {

        try {

            mActivity = activity!!

            val param = json!!.getJsonObject("param")

            val type = param.getString("type")

            var title = "Share"
            if (param.has("title")) {
                title = param.getString("title")
            }

            if (param.has("callback")) {
                setCallback(param.getString("callback"))
            }

            // 셋팅
            val sharingIntent = Intent(Intent.ACTION_SEND)
            if (type == "text") {// text
                sharingIntent.setType("text/plain")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, param.getString("text"))

            } else if (type == "image") {// 이미지

                sharingIntent.setType("image/*")
                // Image and video values are used as URI strings just as given; unlike files, they
                // get no path conversion and no read grant.
                val uri = Uri.parse( param.getString("image") )
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)

            } else if (type == "video") {// 비디오

                sharingIntent.setType("video/*")
                val uri = Uri.parse( param.getString("video") )
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)

            } else if (type == "file") {// 파일

                sharingIntent.setType("application/*")

                // 파일 경로를 FileProvider를 이용하여 content:// URI로 변환한다.
                val uri = File(param.getString("file"))

                // Intent.EXTRA_STREAM은 파일을 첨부하는 Android 기본 공통 key 값
                sharingIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        mActivity, mActivity.packageName + ".fileprovider", uri
                    )
                )

                // 수신 앱에 URI 읽기 권한을 부여한다.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {// 에러

                // An unknown type answers ERR001 and returns before any chooser is started.
                val err = JsonObject2()
                err.put("code", "ERR001")
                err.put("message", "Parameter error")
                sendResultOrError(false, JsonObject2(), err)
                return

            }

            // chooser를 사용하여 사용자가 요청된 작업에 대해 사용할 응용 프로그램을 선택하도록 함
            mActivity.startActivity(
                Intent.createChooser(
                    sharingIntent,
                    title
                )
            )

        } catch (e: JsonException) {
            e.printStackTrace()

            val err = JsonObject2()
            err.put("code", "ERR001")
            err.put("message", "Parameter error")
            sendResultOrError(false, JsonObject2(), err)

        } catch (e: Exception) {
            // Any other failure, such as a missing activity or no app able to take the intent,
            // gets the same "Parameter error" answer.
            e.printStackTrace()

            val err = JsonObject2()
            err.put("code", "ERR001")
            err.put("message", "Parameter error")
            sendResultOrError(false, JsonObject2(), err)
        }
    }
}
