/*
 * Signs the user in with Facebook through a web login and reports the profile to a web callback,
 * or signs the user out. handle stores the callback name, then either logs out without replying or
 * creates a CallbackManager, starts login from the plugin's fragment and registers the outcome
 * handlers. The login result comes back through onActivityResult, which feeds callbackManager so
 * that onSuccess, onCancel or onError runs. onSuccess issues a Graph me request and answers with
 * result true and a user object; cancel and error answer with result false and an error_msg.
 */
package com.galvetia.bizmob.plugin.project

import android.content.Intent
import android.os.Bundle
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.web.BaseWebFragment
import json.JsonObject2
import log.AppLog

/** Facebook Login 플러그인
 */
class LoginFacebookPlugin : BMCPlugin()  {
    private val TAG = LoginFacebookPlugin::class.java.simpleName

    private lateinit var callbackManager: CallbackManager
    /**
     * Shared by every outcome on this instance, so keys from one answer, such as error_msg, stay
     * in the object for later answers.
     */
    private val resultData: JsonObject2 = JsonObject2()
    private var param: JsonObject2 = JsonObject2()

    /** Facebook Login 플러그인 handle
     *
     */
    override fun handle(data: JsonObject2?) {
        // 1. 파라메터 파싱
        param = data!!.getJsonObject("param")

        try {
            callback = param.getString("callback")

            // Moved from FacebookLoginPlugin.java: "logout" signs out, with no answer.
            if (param.has("type") && param.getString("type") == "logout") {
                LoginManager.getInstance().logOut()
                return
            }

            // 2. Facebook Login 활성화 (WebView 사용)
            (this.fragment as BaseWebFragment).setRunningTask(this)
            // Must exist before login starts and before onActivityResult runs, which reads it
            // without a check.
            callbackManager = CallbackManager.Factory.create()

            // 3. 로그인 시도
            LoginManager.getInstance().apply {
                setLoginBehavior(LoginBehavior.WEB_ONLY)
                logInWithReadPermissions(this@LoginFacebookPlugin.fragment!!, callbackManager, listOf("public_profile", "email"))
                // Registered after login starts; the outcome arrives later through
                // onActivityResult, so it is still caught.
                registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                    // 4. 로그인 성공 후 사용자 정보 취득 시도
                    override fun onSuccess(loginResult: LoginResult) {
                        handleSuccess(loginResult)
                    }

                    override fun onCancel() {
                        resultData.put("result", false)
                        resultData.put("error_msg", "Login Cancel")
                        listener!!.onResult("callback", callback, resultData)
                    }

                    override fun onError(e: FacebookException) {
                        AppLog.error(TAG, "[onError] cause: ${e.cause}, message: ${e.message}")

                        resultData.put("result", false)
                        resultData.put("error_msg", e.message)
                        listener!!.onResult("callback", callback, resultData)
                    }

                    // 5. 추가 사용자 정보 조회 및 반환
                    private fun handleSuccess(loginResult: LoginResult) {
                        val request = GraphRequest.newMeRequest(loginResult.accessToken) { `object`, response ->
                            val token = loginResult.accessToken.token
                            val id = `object`?.getString("id")
                            val email = `object`?.getString("email")
                            // name uses optString, so a missing name gives an empty string, while
                            // id and email use getString; a null object leaves all three null.
                            val name = `object`?.optString("name")

                            resultData.put("result", true)

                            val userData = JsonObject2()
                            userData.put("id", id)
                            userData.put("access_token", token)
                            userData.put("email", email)
                            userData.put("name", name)
                            resultData.put("user", userData)
                            listener!!.onResult("callback", callback, resultData)
                        }

                        val parameters = Bundle()
                        // Limits the Graph response to the fields read above.
                        parameters.putString("fields", "id,name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Hands the login activity result to the Facebook SDK; callbackManager is set only by a
        // login request, not by logout.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
