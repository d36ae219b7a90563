package com.brilevan.yksmartplug.utils;

import android.content.Context;

public class SystemBarUtils {

	/**
	 * 状态栏高度 (px), 0 when the system does not say
	 */
	public static int getStatusBarHeight(Context context) {
		// getIdentifier returns 0 when the platform has no such dimen, hence the id > 0 test.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
