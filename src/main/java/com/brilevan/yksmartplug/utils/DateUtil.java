/*
 * Formats the current local time as text in a fixed pattern.
 */
package com.brilevan.yksmartplug.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDataTimeString() {
		// Locale.US keeps the digits ASCII whatever the device language is, and a new formatter
		// per call avoids sharing one between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
