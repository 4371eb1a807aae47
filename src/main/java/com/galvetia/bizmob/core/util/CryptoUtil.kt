/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, carrying the cipher text as Base64, and
 * also computes a SHA-512 hex digest. encrypt turns UTF-8 text into cipher bytes and then into
 * Base64 text, and decrypt runs the same steps in reverse. Both build the key from the raw bytes
 * of cipherKey and use the same fixed 16-byte IV, so decrypt reverses encrypt only when it is
 * given the same key. decryptWithIv takes its IV from the caller instead. The object keeps no
 * fields, and each call creates a fresh Cipher.
 */
package com.galvetia.bizmob.core.util

import android.util.Base64
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

object CryptoUtil {

    @JvmStatic
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun decrypt(cipherKey: String, body: String): String {
        // AES accepts only keys of 16, 24 or 32 bytes, and any other length makes cipher.init
        // throw InvalidKeyException; for example, a 16-character ASCII key gives AES-128.
        var key = SecretKeySpec(cipherKey.toByteArray(), "AES")

        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(16)))

        // Reverses encrypt: the Base64 text becomes cipher bytes, and the decrypted bytes are read
        // as UTF-8.
        return String(cipher.doFinal(Base64.decode(body.toByteArray(), 2)), Charset.forName("UTF-8"))
    }

    @JvmStatic
    fun encrypt(cipherKey: String, body: String): String {
        var key = SecretKeySpec(cipherKey.toByteArray(), "AES")

        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16)))

        return String(Base64.encode(cipher.doFinal(body.toByteArray(Charset.forName("UTF-8"))), 2), Charsets.UTF_8)
    }

    /**
     * Returns the 64-byte digest as 128 lowercase hex characters; if the digest throws, the
     * exception is printed and the result built so far (normally empty) is returned.
     */
    @JvmStatic
    fun sha512Hex(str: String): String {
        var result = ""

        try {
            val index = MessageDigest.getInstance("SHA-512").run {
                update(str.toByteArray())
                digest()
            }

            for (indexArray in index.indices) {
                // A negative byte widens to a negative Int, so toHexString gives eight digits (for
                // example, -128 gives ffffff80), while a small byte gives one digit (for example,
                // 5 gives 5); padding to two digits and keeping the last two yields 80 and 05.
                var data = Integer.toHexString(index[indexArray].toInt())
                while (data.length < 2) {
                    data = "0$data"
                }
                data = data.substring(data.length - 2)
                result += data
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun decryptWithIv(cipherKey: String, iv: String, encodedStr: String): String {
        val byteEncode = Base64.decode(encodedStr.toByteArray(), 2)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Unlike decrypt, the key and the IV come from the UTF-8 bytes of the given strings; the
        // IV must encode to exactly 16 bytes, or init throws InvalidAlgorithmParameterException.
        val key = SecretKeySpec(cipherKey.toByteArray(Charset.forName("utf-8")), "AES")
        val ivSpec = IvParameterSpec(iv.toByteArray(Charset.forName("utf-8")))

        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        return String(cipher.doFinal(byteEncode))
    }
}
