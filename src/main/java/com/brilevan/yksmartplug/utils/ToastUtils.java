package com.brilevan.yksmartplug.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brilevan.yksmartplug.ApplicationManager;

/**
 * 提示: shows a short toast from any thread (posted to the main thread when needed).
 */
public class ToastUtils {

	public static void showToast(int resId) {
		showToast(ApplicationManager.getInstance().getString(resId));
	}

	public static void showToast(final String msg) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				// The application context is used so that no activity is held by a pending toast.
				Toast.makeText(ApplicationManager.getInstance(), msg, Toast.LENGTH_SHORT).show();
			}
		};
		// A toast needs a Looper thread. Off the main thread it is posted, so it may appear after
		// this method has returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
