package com.brilevan.yksmartplug;

import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.FileLogsUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃处理: logs the uncaught exception with its stack trace, to the console and the log file,
 * then hands it on to the handler that was the default before this one.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "AppCrash";

	private static AppUncaughtExceptionHandler mInstance;

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppUncaughtExceptionHandler() {
		// Captures the handler that is the default at the first getInstance. Call it before
		// installing this one, or the previous handler is lost.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized AppUncaughtExceptionHandler getInstance() {
		if (mInstance == null) {
			mInstance = new AppUncaughtExceptionHandler();
		}
		return mInstance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			String msg = "thread " + thread.getName() + ": " + trace;
			Debugger.logD(TAG, msg);
			FileLogsUtils.getInstance().putLog(TAG, msg);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		// The != this check stops endless recursion if this instance was already the default when
		// created.
		if (mDefaultHandler != null && mDefaultHandler != this) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
