/*
 * Static helpers that write to and read from one private preferences file; each write goes through
 * apply(), so it changes the in-memory values at once and reaches disk in the background.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Context;

/**
 * 本地设置, in the preferences file "yikong_settings".
 */
public class SharedPreferencesUtils {

	private static final String PREFS_NAME = "yikong_settings";
	private static final String KEY_DIGITAL_PASSWORD = "key_digital_password";
	private static final String KEY_EXIT_USER_NAME = "key_exit_user_name";

	/**
	 * Stores a boolean under any caller-chosen key in the same file as the named keys below.
	 */
	public static void editBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	/**
	 * 数字密码
	 */
	public static void editDigitalPassword(Context context, String password) {
		// Replaces any earlier password; a null value removes the key, as SharedPreferences.Editor
		// does for putString.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_DIGITAL_PASSWORD, password)
				.apply();
	}

	/**
	 * 退出登录的用户名, offered again on the login screen
	 */
	public static void editExitUserName(Context context, String userName) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_EXIT_USER_NAME, userName)
				.apply();
	}

	/**
	 * 退出登录的用户名, "" when none
	 */
	public static String getExitUserName(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_EXIT_USER_NAME, "");
	}
}
