/*
 * Sends one HTTP request described by the call's "param" object and reports the outcome to the
 * caller's callback. handle reads the url, method, headers, JSON body and progress flag, opens an
 * HttpURLConnection, and writes the body. On a 200 or 201 status it parses the reply as a JSON
 * object and returns it under "response_data" beside "response_code". Any other status, a
 * JsonException or an IOException becomes an error object sent through sendResultOrError. The
 * progress dialog is shown and dismissed by posting to the plugin's handler, so the dismissal
 * queues after any earlier show.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.ProgressDialog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import log.AppLog
import json.JsonException
import json.JsonObject2
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class RequestHttpPlugin : BMCPlugin() {

    private val TAG = this.toString()

    private fun postDismissProgress() {
        handler.post { dismissProgress(this) }
    }

    private fun postShowProgress() {
        handler.post { showProgress(this) }
    }

    override fun handle(json: JsonObject2?) {

        // Declared outside the try so the finally block can disconnect a connection that was
        // opened before an exception.
        var openedConnection: HttpURLConnection? = null
        try {
            // param 읽기
            val param = json!!.getJsonObject("param")

            // param - url 읽기
            val url = param.getString("url")

            // param - method 읽기
            var method = "POST"
            // Without "method" the request is a POST; a given method is upper-cased, so "get"
            // becomes "GET".
            if (param.has("method")) {
                method = param.getString("method").uppercase(Locale.getDefault())
            }

            if (param.has("callback")) {
                setCallback(param.getString("callback"))
            }

            if (param.has("progress"))
            {
                // Only a true "progress" shows the dialog, while the finally block posts a
                // dismissal on every path.
                val isProgress = param.getBoolean("progress")
                if (isProgress)
                {
                    postShowProgress()
                }
            }

            // param - data 읽기
            var data: ByteArray? = null
            if (param.has("data")) {
                // The "data" object is sent as its JSON text in UTF-8, and Content-Length below
                // counts those bytes, not characters.
                val jsonObject = param.getJsonObject("data").toString()
                data = jsonObject.toByteArray()
            }

            // 지정된 url에 연결
            val connect = URL(url).openConnection() as? HttpURLConnection
                ?: throw java.net.MalformedURLException("Unsupported protocol: $url")
            openedConnection = connect
            connect.doInput = true
            connect.useCaches = false

            // The connect and read timeouts reuse the HTTP service's settings, and
            // HttpURLConnection reads them as milliseconds.
            connect.connectTimeout =
                HttpRetrofitService.getHttpContentTimeout().toInt()
            connect.readTimeout =
                HttpRetrofitService.getHttpSocketTimeout().toInt()

            connect.setRequestMethod(method)
            connect.setRequestProperty("Content-Type", "application/json")

            if (data != null) {
                connect.setDoOutput(true)
                connect.setRequestProperty("Content-Length", java.lang.String.valueOf(data!!.size))
            }
            // param - header 읽기
            if (param.has("header")) {
                val headerParam = param.getJsonObject("header")

                val iterator = headerParam.keys()
                // Headers are set after Content-Type, so a "Content-Type" key here replaces the
                // JSON default.
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    connect.setRequestProperty(key.toString(), headerParam.getString(key.toString()))
                }
            }

            if (data != null) {
                // The body has to be written before getResponseCode, because that call sends the
                // request.
                val os = connect.getOutputStream()
                os.write(data)
                os.close()
            }

            val response = connect.getResponseCode()

            AppLog.debug(TAG, "responseCode = $response")

            // Only 200 and 201 count as success; a 204 or a 404, for example, gets HERR001 with
            // the status in "response_code".
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED) {

                // 가져오는 데이터 처리 부분
                val resultJSON = JsonObject2()
                val inputStream = connect.getInputStream()

                var responseJSON: JsonObject2? = null

                if (inputStream != null) {

                    val result = ByteArrayOutputStream()

                    var readLength = -1

                    val buffer = ByteArray(1024)
                    // Copies at most 1024 bytes per read until read returns -1, so a 2500-byte
                    // body needs at least three reads (1024, 1024, 452).
                    while ((inputStream.read(buffer, 0, buffer.size).also { readLength = it }) != -1) {
                        result.write(buffer, 0, readLength)
                    }

                    val bytes = result.toByteArray()
                    val txt = String(bytes, Charsets.UTF_8)
                    // If JsonObject2 rejects the body with a JsonException, the caller gets the
                    // "Parameter error" answer even though the request succeeded.
                    responseJSON = JsonObject2(txt)

                    AppLog.debug(TAG, "responseJSON = $responseJSON")
                    resultJSON.put("response_data", responseJSON)
                }

                // response_code 정보 반환을 위해서 데이터 복사
                resultJSON.put("response_code", response)

                sendResultOrError(true, resultJSON, null)

            } else {
                val err = JsonObject2()
                err.put("code", "HERR001")
                err.put("message", "HTTP Response Error")
                err.put("response_code", response)
                sendResultOrError(false, JsonObject2(), err)
            }
            connect.disconnect()

        } catch (e: JsonException) {
            e.printStackTrace()
            val err = JsonObject2()
            err.put("code", "ERR001")
            err.put("message", "Parameter error")
            sendResultOrError(false, JsonObject2(), err)

        } catch (e: java.io.IOException) {
            // An unreachable URL: the error answer, with the failure as its message.
            e.printStackTrace()
            val err = JsonObject2()
            // Also reached for timeouts and for the MalformedURLException thrown above for
            // non-HTTP URLs, since both are IOException subclasses.
            err.put("code", "HERR001")
            err.put("message", e.toString())
            sendResultOrError(false, JsonObject2(), err)
        } finally {
            openedConnection?.disconnect()
            postDismissProgress()
        }
    }

    companion object {

        /**
         * Dismisses only a dialog that exists and is showing, so the dismissal posted on every
         * path is harmless when no dialog was shown.
         */
        private fun dismissProgress(plugin: RequestHttpPlugin) {
            if (plugin.dialog != null) {
                if (plugin.dialog!!.isShowing) {
                    (plugin.dialog as ProgressDialog).dismiss()
                }
            }
        }

        private fun showProgress(plugin: RequestHttpPlugin) {
            if (plugin.dialog != null) {
                (plugin.dialog as ProgressDialog).show()
            }
        }
    }
}
