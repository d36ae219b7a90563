/*
 * Holds two static helpers: one starts the system package installer for an APK file, and one moves
 * an EditText's cursor after its last character.
 */
package com.brilevan.yksmartplug.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;

public class AppUtils {

	/**
	 * 安装APK
	 */
	public static void installApk(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// This flag lets the install start from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 光标移到末尾
	 */
	public static void move2Last(EditText editText) {
		editText.setSelection(editText.getText().length());
	}
}
