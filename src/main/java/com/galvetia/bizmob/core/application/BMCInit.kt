/*
 * Application subclass that, at startup, publishes its context through a static field, turns on
 * release mode for storage paths when the build mode asks for it, and builds and resets the plugin
 * set through BMCManager. Its companion object holds process-wide state (launcher classes, build
 * settings, a list of web fragments, a refresh flag) and helpers the rest of the app calls:
 * AES-CBC encryption and decryption of Base64 text, RSA decryption of a token read from
 * preferences with a key from the Android keystore, and clearing and expiry checks of times held
 * in the "token" preferences. The token helpers dereference context with !!, so onCreate must have
 * run before they are called.
 */
package com.galvetia.bizmob.core.application

import android.app.Application
import android.content.Context
import app.web.BaseWebFragment
import config.AppUrls
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginCallback
import json.JsonObject2
import log.AppLog
import storage.StoragePaths
import java.nio.charset.Charset
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

open class BMCInit : Application(){
    /**
     * The saved preference wins over the argument: the argument goes into StoragePaths.LOCALE
     * first and is replaced by any non-empty stored value. Only when nothing is stored is the
     * argument persisted, so a later call with another locale leaves the stored one in place.
     */
    fun setLocale(locale: String) {
        StoragePaths.LOCALE = locale

        val prefs = getSharedPreferences("localePref", MODE_PRIVATE)

        val getLang = prefs.getString("locale", "")
        if (getLang != "") {
            StoragePaths.LOCALE = getLang
        } else {
            val editor = prefs.edit()
            editor.putString(
                "locale", StoragePaths.LOCALE
            )
            // commit writes synchronously, so the value is stored before setLocale returns.
            editor.commit()
        }
    }
    override fun onCreate() {
        // Set before super.onCreate and initFramework so that anything they trigger can already
        // reach the context through the companion.
        context = applicationContext
        // Only the exact string "release" switches release mode on; "dev" or any other value skips
        // the call.
        if (BUILD_MODE == "release") {
            StoragePaths.setReleaseMode(true)
        }
        super.onCreate()
        initFramework()
    }

    companion object {
        @JvmField
        var context: Context? = null
        @JvmField
        var LAUNCHER_ACTIVITY: Class<*>? = null
        @JvmField
        var LAUNCHER_FRAGMENT: Class<*>? = null
        @JvmField
        var MAIN_FRAGMENT: Class<*>? = null
        @JvmField
        var PUSH_ACTIVITY: Class<*>? = null
        @JvmField
        var CONFIG_VERSION = 1
        @JvmField
        var BUILD_MODE = "dev"
        /**
         * initFramework puts this default back if the field has been set to zero.
         */
        @JvmField
        var BIZMOB_FRAMEWORK_VERSION: Long = 400000000000L

        //fragment를 저장하는 배열
        @JvmField
        var fragmentList = ArrayList<BaseWebFragment>()
        @JvmField
        var useAndbzDeviceId = true

        @JvmField
        var encryptDeviceId = true
        /**
         * Set by refreshCryptoKey and cleared only when RefreshCallback receives a result.
         */
        @JvmField
        var isRefreshing = false
        fun addFragment(baseWebFragment: BaseWebFragment) {
            fragmentList.add(baseWebFragment)
        }

        fun decrypt(cipherKey: String, body: String): String {
            // The IV is the first 16 characters of the key string as bytes, while the AES key is
            // the Base64 decoding of the whole string. A key shorter than 16 characters throws
            // here, the IV bytes must number 16, and the decoded key must be 16, 24 or 32 bytes
            // for init to accept it.
            val ivString = cipherKey.substring(0, 16)
            val keySpec = SecretKeySpec(
                android.util.Base64.decode(
                    cipherKey.toByteArray(),
                    android.util.Base64.NO_WRAP
                ), "AES"
            )
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val iv = IvParameterSpec(ivString.toByteArray())
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
            // body must be Base64 ciphertext; a wrong key or damaged data makes doFinal throw on
            // the padding check.
            val byteStr =
                android.util.Base64.decode(body.toByteArray(charset("UTF-8")), android.util.Base64.NO_WRAP)
            return String(cipher.doFinal(byteStr), charset("UTF-8"))
        }

        /**
         * Mirror of decrypt with the same key handling, so its output decrypts with the same
         * cipherKey. A 5-byte body pads to one 16-byte block, which Base64 turns into 24
         * characters.
         */
        fun encrypt(cipherKey: String, body: String): String {
            val ivString = cipherKey.substring(0, 16)
            val keySpec = SecretKeySpec(
                android.util.Base64.decode(
                    cipherKey.toByteArray(),
                    android.util.Base64.NO_WRAP
                ), "AES"
            )
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val iv = IvParameterSpec(ivString.toByteArray())
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv)
            return String(
                android.util.Base64.encode(
                    cipher.doFinal(body.toByteArray(charset("UTF-8"))),
                    android.util.Base64.NO_WRAP
                )
            )
        }

        //rsa로 암호화된 토큰 복호화
        fun decryptRsaToken(): String {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android keystore has to be loaded before any entry can be read.
            keyStore.load(null)

            val sharedPref = context!!.getSharedPreferences("token", MODE_PRIVATE)
            val encryptedToken = android.util.Base64.decode(
                sharedPref.getString("aa562b", ""),
                android.util.Base64.NO_WRAP
            )
            // getEntry returns null when no RSAKeyPair alias exists, and the cast then throws.
            val keyEntry = keyStore.getEntry("RSAKeyPair", null) as KeyStore.PrivateKeyEntry
            val privateKey = keyEntry.privateKey

            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)

            val decryptedBytes = cipher.doFinal(encryptedToken)
            val decryptedValue = String(decryptedBytes, charset = Charset.forName("UTF-8"))

            return decryptedValue
        }

        /**
         * Writes empty strings instead of removing keys; isAccessTokenExpired treats blank times
         * as absent, so after this call it returns false.
         */
        fun clearTokens() {
            val sharedPref = context!!.getSharedPreferences("token", MODE_PRIVATE)

            sharedPref.edit().putString("cryAuthToken", "").apply()
            sharedPref.edit().putString("cryAuthTokenExpTime", "").apply()
            sharedPref.edit().putString("cryRefreshToken", "").apply()
            sharedPref.edit().putString("cryRefreshTokenExpTime", "").apply()

            sharedPref.edit().putString("accessToken", "").apply()
            sharedPref.edit().putString("accessTokenExpTime", "").apply()
            sharedPref.edit().putString("refreshToken", "").apply()
            sharedPref.edit().putString("refreshTokenExpTime", "").apply()
        }

        /**
         * 프레임워크 초기화 작업
         * 플러그인 리스트 생성
         */
        fun initFramework() {
            try {
                //플러그인 리스트 생성 및 초기화
                BMCManager.createPlugins()
                BMCManager.resetPlugins()
                AppLog.setLogLevel(AppLog.DEBUG)
                if (BIZMOB_FRAMEWORK_VERSION == 0.toLong()) {
                    BIZMOB_FRAMEWORK_VERSION = 400000000000L
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun isAccessTokenExpired(): Boolean {
            val sharedPref = context!!.getSharedPreferences("token", MODE_PRIVATE)

            // Without encrypted communication, a blank plain expiry time means there is no token
            // to expire.
            if(!AppUrls.USE_ENCRYPTED_COMM){
                val tmpAccToken = sharedPref.getString("accessTokenExpTime", "")
                if(tmpAccToken.isNullOrBlank() == true)
                    return false
            }

            // Prefers the plain access-token expiry and falls back to the encrypted one.
            val tokenExpStr =
                if (!sharedPref.getString("accessTokenExpTime", "").isNullOrBlank() == true) {
                    sharedPref.getString("accessTokenExpTime", "")!!
                } else {
                    sharedPref.getString("cryAuthTokenExpTime", "")!!
                }

            if(tokenExpStr.isNullOrBlank() == false) {

                // The current time is taken in GMT, so stored expiry times are compared as GMT
                // wall-clock values; formatting and reparsing drops fractional seconds.
                val currentDateTime = ZonedDateTime.now(ZoneId.of("GMT")).toLocalDateTime()

                // 날짜 문자열을 LocalDateTime으로 변환
                val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                val currentDateGMT = LocalDateTime.parse(
                    currentDateTime.format(dateFormatter),
                    dateFormatter
                )
                // An expiry string not in yyyy-MM-dd HH:mm:ss form throws DateTimeParseException.
                val parsedExpDate = LocalDateTime.parse(tokenExpStr, dateFormatter)

                // Reports expiry early by TOKEN_EXPIRED_TIME minutes: with an expiry at 12:30:00
                // and a value of 5, the threshold is 12:25:00, so 12:25:00 and later give true and
                // 12:24:59 gives false.
                val beforeExpired = parsedExpDate.minusMinutes(AppUrls.TOKEN_EXPIRED_TIME)

                AppLog.debug(
                    "BMCInit",
                    "currentDateGMT : ${currentDateGMT} / parsedExpDate : ${parsedExpDate} / beforeExpired : ${beforeExpired}"
                )
                return currentDateGMT.isAfter(beforeExpired) || currentDateGMT.isEqual(
                    beforeExpired)
            }else{
                return false
            }
        }

        /**
         * The flag is raised before the call and lowered in RefreshCallback, letting other code
         * see that a refresh is in flight.
         */
        fun refreshCryptoKey(){
            isRefreshing = true
            val args = JsonObject2()
            val params = JsonObject2()
            params.put("trcode", "BM4002")
            // The trcode BM4002 is nested under "param" in the arguments passed to the
            // CRYPTO_KEY_SHARE call.
            args.put("param", params)
            BMCManager.execNativeCall(
                "CRYPTO_KEY_SHARE",
                args,
                RefreshCallback()
            )
        }

        class RefreshCallback:PluginCallback{
            override fun onResult(
                code: String?,
                message: String?,
                jsonObject: JsonObject2?
            ) {
                // Any result clears the flag, whatever its code or message.
                isRefreshing = false
            }
        }

        // The crash-log folder (CrashHandler writes there, the crash log viewer opens it) and a fixed
        // crash-log file name (empty: one file a day).
        @JvmField
        var crashLogPath = ""
        @JvmField
        var logFileName = ""
    }



}
