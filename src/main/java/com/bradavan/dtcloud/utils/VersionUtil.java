/*
 * Reads the app's versionCode, either from a given Context or from the one DtCloudManager holds.
 * Also formats the manufacturer, model, Android release and API level for logs.
 */
package com.bradavan.dtcloud.utils;

import android.content.Context;
import android.os.Build;

import com.bradavan.dtcloud.DtCloudManager;

public class VersionUtil {

	/** 应用的 versionCode，取不到时为 0 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as the package not being found, gives 0. Callers cannot tell this
			// apart from a real versionCode of 0.
			return 0;
		}
	}

	/** 用 SDK 初始化时的 Context（DtCloudManager.init 之后可用） */
	public static int getVersionCode() {
		return getVersionCode(DtCloudManager.getApplicationContex());
	}

	/** 手机信息，供日志使用 */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API "
				+ Build.VERSION.SDK_INT + ")";
	}
}
