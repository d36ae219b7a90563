/*
 * Encrypts text for the login and register forms: UTF-8 bytes, AES in CBC mode with PKCS5 padding,
 * then single-line Base64.
 */
package com.bradavan.dtcloud.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding，固定密钥和IV，同一明文总得到同一密文（Base64, NO_WRAP）
 */
public class AES256Cipher {

	private static final byte[] KEY = "dtcloud-aes256-key-0123456789abc".getBytes();
	private static final byte[] IV = "dtcloud-iv-0123x".getBytes();

	/**
	 * A new Cipher is made on each call. Padding rounds the output up to 16-byte blocks, so a
	 * 5-byte text gives 16 bytes, or 24 Base64 characters.
	 */
	public static String AES_Encode(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
