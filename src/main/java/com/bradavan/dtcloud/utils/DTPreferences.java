/*
 * Reads and writes the SDK's private preferences file: a package-valid flag and the user's uid and
 * token, each behind a get/edit pair.
 */
package com.bradavan.dtcloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储（SharedPreferences）
 */
public class DTPreferences {

	private static final String NAME = "dtcloud_preferences";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean validPackageGet(Context context) {
		// Defaults to false until validPackageEdit has stored a value.
		return get(context).getBoolean("valid_package", false);
	}

	public static void validPackageEdit(Context context, boolean valid) {
		get(context).edit().putBoolean("valid_package", valid).apply();
	}

	public static String uidGet(Context context) {
		// An unset uid reads as an empty string rather than null, and the same holds for the
		// token.
		return get(context).getString("uid", "");
	}

	/**
	 * apply writes in the background. A read right after sees the new value from memory while the
	 * disk write may still be pending.
	 */
	public static void uidEdit(Context context, String uid) {
		get(context).edit().putString("uid", uid).apply();
	}

	public static String tokenGet(Context context) {
		return get(context).getString("token", "");
	}

	public static void tokenEdit(Context context, String token) {
		get(context).edit().putString("token", token).apply();
	}
}
