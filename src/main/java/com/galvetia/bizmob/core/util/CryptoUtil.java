/*
 * Provides AES in CBC mode with PKCS5 padding, with Base64 text at both ends, plus a SHA-512 hex
 * digest. encodeAES256 and decodeAES256 form a pair: they use the same key bytes and the same
 * fixed IV, so one reverses the other. decodeAES256ForSettingXml takes its IV from the caller. The
 * key's byte length selects AES-128, AES-192 or AES-256 and must be 16, 24 or 32, or init throws
 * InvalidKeyException.
 */
package com.galvetia.bizmob.core.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	public CryptoUtil() {
	}

	public static String decodeAES256(String key, String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// getBytes uses Android's default charset, UTF-8, so the byte length counts, not the
		// character count.
		byte[] keyData = key.getBytes();
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");

		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));//new byte[16] <- 16byte zero character
		
		// plainText here carries Base64 ciphertext, which is decoded before doFinal. A wrong key
		// or altered data usually fails the padding check with BadPaddingException.
		byte[] textByte = plainText.getBytes();
				
		// base64문자열을 바이트배열로.!  
		textByte = Base64.decode(textByte, Base64.NO_WRAP);
		
		return new String(c.doFinal(textByte), "UTF-8");		
	}
	
	public static String decodeAES256ForSettingXml(String key, String iv, String encrData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
		// The IV must be exactly 16 UTF-8 bytes, or init throws
		// InvalidAlgorithmParameterException. The plaintext is then decoded with the default
		// charset.
		byte[] indata		=	Base64.decode(encrData.getBytes("UTF-8"), Base64.NO_WRAP);			
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"),new IvParameterSpec(iv.getBytes("utf-8")));		
		
		return new String(c.doFinal(indata));
	}
	
	/**
	 * Plaintext is encoded as UTF-8, matching the UTF-8 decode in decodeAES256, so text survives a
	 * round trip.
	 */
	public static String encodeAES256(String key, String plainText) throws Exception {
		byte[] keyData = key.getBytes();
		SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");

		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));//new byte[16] <- 16byte zero character		
		
		String encryText		=	Base64.encodeToString(c.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);// Base64.NO_WRAP : 개행 없이 단일 라인의 base64 String 빌드
		
		return encryText;
	}
	
	public static String encodeSHA512(String plainText) {
		String encode = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(plainText.getBytes());
			byte[] mb = md.digest();
			for (int i = 0; i < mb.length; i++) {
				byte temp = mb[i];
				// toHexString widens a negative byte, so -1 becomes "ffffffff". Padding to two
				// digits and keeping the last two reduces that to "ff", so each byte gives two
				// lowercase hex characters and the digest gives 128. Any exception yields an empty
				// string.
				String s = Integer.toHexString(new Byte(temp));
				while (s.length() < 2) {
					s = "0" + s;
				}
				s = s.substring((s.length() - 2));
				encode += s;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return encode;
	}
}
