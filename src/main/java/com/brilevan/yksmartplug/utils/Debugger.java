/*
 * Logs debug messages to Logcat and standard output while mLevel is below INFO, which holds at the
 * default VERBOSE, and also copies them to the file logger when isWriteLogFile is set.
 */
package com.brilevan.yksmartplug.utils;

import android.util.Log;

public class Debugger {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int NO_LOG = 7;
	private static int mLevel = VERBOSE;
	private static boolean isWriteLogFile = false;

	public static void logD(String TAG, String msg) {
		if (mLevel < INFO) {
			Log.d(TAG, msg);
			System.out.println(TAG + ": " + msg);
		}
		if (isWriteLogFile) {
			FileLogsUtils.getInstance().putLog(TAG, msg);
		}
	}
}
