/*
 * Loads the native library "brilevan" when the class is initialized and exposes one lazily created
 * instance. Its generateSignCode hands a JSON string to native code and returns the result.
 */
package com.brilevan.yksmartplug.utils;

public class DtSignature {

	static {
		System.loadLibrary("brilevan");
	}

	private static DtSignature mInstance = null;

	private DtSignature() {

	}

	public static DtSignature getInstance() {
		if (mInstance == null) {
			synchronized (DtSignature.class) {
				if (mInstance == null) {
					mInstance = new DtSignature();
				}
			}
		}
		return mInstance;
	}

	public String generateSignCode(String json) {

		String code = generateSignCodeNative(json);
		return code;
	}

	private native String generateSignCodeNative(String json);
}
