/*
 * Runs one encoding, encryption or hashing operation picked by the "type" field of the request's
 * param object and returns the outcome to the web page through the listener callback named in
 * "callback". handle reads the parameters, sends them to one helper (Base64, AES/CBC or
 * SHA-256/512, with or without a salt) and fills a result object with result, result_value and
 * error_message. Failures from the helpers, whether they come back as null or empty strings or are
 * thrown, all end up as result false. The callback fires once per call, on success and on error
 * alike.
 */
package com.galvetia.bizmob.core.plugin.base

import com.galvetia.bizmob.core.plugin.BMCPlugin
import log.AppLog
import json.JsonException
import json.JsonObject2
import org.apache.commons.codec.binary.Base64
import config.AppUrls
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncDecPlugin : BMCPlugin() {

    /**
     * Reads the param object and picks a branch by type. It then writes one result object and
     * always calls the listener with it, even when a step threw.
     */
    override fun handle(json: JsonObject2?) {
        var param: JsonObject2
        // The default is an empty callback name, so an exception thrown before param is read still
        // reports back, but to an empty callback name.
        var done: String? = ""
        var resultValue: String? = ""
        var errorMsg: String
        // Stays false for an unknown type, so the else branch reports failure without setting this
        // flag.
        var bResult = false
        var salt: String? = null
        var key: String? = null
        var value: String? = null

        val result = JsonObject2()
        try {
            // param 생성
            param = if (json!!.has("param")) json.getObject("param") else JsonObject2()

            done = if(param.has("callback")) param.getString("callback") else ""
            value = if(param.has("value")) param.getString("value") else ""

            // 명령에 적합한 파라미터 정리
            val type = if(param.has("type")) param.getString("type") else ""

            // key 기본값 설정
            key = if(param.has("key")) param.getString("key") else AppUrls.config()!!.getString("ENCDECKEY")

            // type 비교해서 분기
            when (type) {
                "des256enc" -> {
                    // These two types run the Base64 helpers with UTF-8. An empty value encodes to
                    // an empty string, so it is reported as a failure.
                    resultValue = base64Encode(value!!, "UTF-8")
                    bResult = !resultValue.isNullOrEmpty()
                    errorMsg = if (bResult) "" else "암호화에 실패하였습니다."
                }

                "des256dec" -> {
                    resultValue = base64Decode(value!!, "UTF-8")
                    bResult = !resultValue.isNullOrEmpty()
                    errorMsg = if (bResult) "" else "복호화에 실패하였습니다."
                }

                "aes256enc" -> {
                    // key comes from the param or, if absent, from the ENCDECKEY config entry. A
                    // key whose UTF-8 length is not a valid AES size throws here and reaches the
                    // outer catch.
                    resultValue = encryptAes(key!!, value!!)
                    bResult = !resultValue.isNullOrEmpty()
                    errorMsg = if (bResult) "" else "암호화에 실패하였습니다."
                }

                "aes256dec" -> {
                    resultValue = decryptAes(key!!, value!!)
                    bResult = !resultValue.isNullOrEmpty()
                    errorMsg = if (bResult) "" else "복호화에 실패하였습니다."
                }

                "sha256", "sha512" -> {
                    // With a salt, its UTF-8 bytes are appended to the value before hashing.
                    // Without one, the value alone is hashed.
                    resultValue = if (param.has("salt")) {
                        salt = param.getString("salt")
                        hashDigestWithSalt(value!!, type, salt.toByteArray())
                    } else {
                        hashDigest(value!!, type)
                    }
                    bResult = !resultValue.isNullOrEmpty()
                    errorMsg = if (bResult) "" else "암호화에 실패하였습니다."
                }

                else -> {
                    resultValue = ""
                    errorMsg = "type이 잘못 정의 되었습니다."
                }
            }

            // The same three keys are written on success and in the catch block, so the page
            // always receives the same result shape.
            result.put("result", bResult)
            result.put("result_value", resultValue)
            result.put("error_message", errorMsg)
        } catch (e: Exception) {
            // Replaces any partial result with failure and the exception text. The inner try only
            // guards against put itself failing.
            try {
                result.put("result", false)
                result.put("result_value", "")
                result.put("error_message", e.toString())
            } catch (e1: JsonException) {
                e1.printStackTrace()
            }
        }

        // 웹에 전달할 결과값에 계산 결과 포함
        listener!!.onResult("callback", done, result)
    }

    /**
     * AES Encryption
     * @param key AES key
     * @param str plaintext
     * @return Base64 encoded ciphertext
     */
    fun encryptAes(key: String, str: String): String {
        // The key's UTF-8 bytes are used directly, so their length must be 16, 24 or 32 or init
        // throws. Nothing here catches it; the caller's catch does.
        val newKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // decryptAes builds the IV the same way, which is what lets its output match this method's
        // input.
        val iv = IvParameterSpec(ByteArray(16))
        cipher.init(Cipher.ENCRYPT_MODE, newKey, iv)
        val encrypted = cipher.doFinal(str.toByteArray(Charset.forName("UTF-8")))
        // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte plaintext gives 16 ciphertext
        // bytes, which become 24 Base64 characters.
        return String(Base64.encodeBase64(encrypted))
    }

    /**
     * AES Decryption of a Base64 encoded ciphertext
     */
    private fun decryptAes(key: String, value: String): String {
        val newKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val iv = IvParameterSpec(ByteArray(16))
        cipher.init(Cipher.DECRYPT_MODE, newKey, iv)
        // Base64-decodes first, then decrypts. A wrong key or damaged text usually fails padding
        // and throws to handle.
        val decrypted = cipher.doFinal(Base64.decodeBase64(value.toByteArray(charset("UTF-8"))))
        return String(decrypted, Charset.forName("UTF-8"))
    }

    /**
     *
     * @param str : 원본 문자열
     * @param charset : 문자셋 (사용되지 않음)
     * @return : 변환 문자열
     */
    fun base64Decode(str: String, charset: String): String? {
        var result: String? = null
        try {
            // 현재는 UTF-8 만 지원 한다.
            result = String(android.util.Base64.decode(str.toByteArray(Charsets.UTF_8), android.util.Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            AppLog.error("base64Decrypt", "exception message = " + e.message)
        }
        return result
    }

    /**
     *
     * @param str : 원본 문자열
     * @param charset : 문자셋 (사용되지 않음)
     * @return : 변환 문자열
     */
    fun base64Encode(str: String, charset: String): String? {
        var result: String? = null
        try {
            // 현재는 UTF-8 만 지원 한다.
            result = android.util.Base64.encodeToString(str.toByteArray(Charsets.UTF_8), android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            AppLog.error("base64Encrypt", "exception message = " + e.message)
        }
        return result
    }


    fun hashDigest(source: String, type: String): String? {
        var hashText: String? = null

        try {
            // Any type other than sha256 (ignoring case) falls through to SHA-512.
            hashText = if (type.equals("sha256", ignoreCase = true)) {
                val sha = MessageDigest.getInstance("SHA-256")
                sha.update(source.toByteArray(charset("UTF-8"))) // Change this to "UTF-16" if needed
                // BigInteger drops leading zero bytes, so zero-padding to 64 hex digits (32 bytes)
                // keeps a fixed length. The SHA-512 branch pads to 128 hex digits (64 bytes).
                String.format("%064x", BigInteger(1, sha.digest()))
            } else {
                val sha = MessageDigest.getInstance("SHA-512")
                sha.update(source.toByteArray(charset("UTF-8"))) // Change this to "UTF-16" if needed
                String.format("%0128x", BigInteger(1, sha.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return hashText
    }

    fun hashDigestWithSalt(source: String, type: String, salt: ByteArray): String? {
        // 원본 문자열의 바이트 뒤에 salt 바이트를 이어 붙인 뒤 해시를 뽑아 낸다.
        val bytes = source.toByteArray(Charsets.UTF_8)
        // Example: source "ab" with salt bytes of "c" produces the 3-byte buffer "abc", which is
        // then hashed exactly as hashDigest would hash "abc".
        val key = ByteArray(bytes.size + salt.size)
        System.arraycopy(bytes, 0, key, 0, bytes.size)
        System.arraycopy(salt, 0, key, bytes.size, salt.size)
        var hashText: String? = null

        try {
            hashText = if (type.equals("sha256", ignoreCase = true)) {
                val sha = MessageDigest.getInstance("SHA-256")
                sha.update(key)
                String.format("%064x", BigInteger(1, sha.digest()))
            } else {
                val sha = MessageDigest.getInstance("SHA-512")
                sha.update(key)
                String.format("%0128x", BigInteger(1, sha.digest()))
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return hashText
    }
}
