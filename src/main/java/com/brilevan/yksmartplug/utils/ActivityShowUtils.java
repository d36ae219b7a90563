/*
 * Static helpers that start the app's screens and dialogs through Intents. The main-screen and
 * re-login paths call Activitystack.finishAll() before starting their activity, while
 * showLoginActivity starts login on top of whatever is open. The dialog and web-view helpers
 * swallow every Throwable, so a failed launch is silent and callers get no result.
 */
package com.brilevan.yksmartplug.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.dialog.DownloadApkDialog;
import com.brilevan.yksmartplug.dialog.UpdateDialog;
import com.brilevan.yksmartplug.ui.DeviceWebViewActivity;
import com.brilevan.yksmartplug.ui.LoginActivity_;
import com.brilevan.yksmartplug.ui.MainActivity;
import com.brilevan.yksmartplug.ui.MainActivity_;

public class ActivityShowUtils {

	/**
	 * 显示登录界面
	 */
	public static void showLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity_.class);
		activity.startActivity(intent);
	}

	/**
	 * 显示主界面
	 */
	public static void showMainActivity(Activity activity) {
		Activitystack.finishAll();
		Intent intent = new Intent(activity, MainActivity_.class);
		// Names the device manager menu, the one the main activity starts on.
		intent.putExtra("extra_key_menu", MainActivity.EXTRA_VALUE_MENU_DEVICE_MANAGER);
		activity.startActivity(intent);
	}

	public static void showUpdateDialog() {
		// The flag is set before the activity check, so it is true even when no dialog ends up
		// shown.
		ApplicationManager.getInstance().setShowUpdate(true);
		Activity activity = Activitystack.getFirstActivity();
		// A dialog needs a live window, and a finishing activity would make show() fail; any other
		// failure is caught below.
		if (activity != null && !activity.isFinishing()) {
			try {
				final UpdateDialog dialog = new UpdateDialog(activity);
				dialog.show();
			} catch (Throwable tl) {
				// ignore
			}
		}
	}

	public static void showDownloadApkDialog(Context cxt) {
		try {
			final DownloadApkDialog dialog = new DownloadApkDialog(cxt);
			dialog.show();
		} catch (Throwable tl) {
			// ignore
		}
	}

	public static void showDeviceWebViewActivity(Context cxt, String urlPath,
			String filesDir, boolean isShowSubmitBtn) {
		// Defaults the page to the zh-cn index; the five-argument overload does the actual launch.
		String pagePath = "view_zh-cn/index.html";
		showDeviceWebViewActivity(cxt, urlPath, pagePath, filesDir,
				isShowSubmitBtn);
	}

	public static void showDeviceWebViewActivity(Context cxt, String urlPath,
			String pagePath, String filesDir, boolean isShowSubmitBtn) {
		try {
			Intent intent = new Intent(cxt, DeviceWebViewActivity.class);
			intent.putExtra("extra_web_url", urlPath);
			intent.putExtra("extra_page_path", pagePath);
			intent.putExtra("extra_product_files_dir",
					filesDir);
			intent.putExtra("extra_key_show_binding",
					isShowSubmitBtn);
			// When cxt is not an Activity and the Intent lacks FLAG_ACTIVITY_NEW_TASK, Android
			// throws here, and the catch turns that into a silent no-op.
			cxt.startActivity(intent);
		} catch (Throwable tl) {
			// ignore
		}
	}

	/**
	 * 重新登录
	 */
	public static void returnLogin(Activity activity) {
		Activitystack.finishAll();
		Intent intent = new Intent(activity, LoginActivity_.class);
		activity.startActivity(intent);
	}

}
