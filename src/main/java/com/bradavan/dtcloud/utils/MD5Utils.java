/*
 * Hashes text as UTF-8, or raw bytes, to MD5 hex via BinaryUtils. Failures are printed and give
 * null.
 */
package com.bradavan.dtcloud.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要，结果为32位小写十六进制字符串
 */
public class MD5Utils {

	public static String stringToMD5(String string) {
		try {
			// A null string throws inside the try, so it also returns null.
			return generateMd5WithString(string.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String generateMd5WithString(byte[] data) {
		try {
			return BinaryUtils.bytesToHexString(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
