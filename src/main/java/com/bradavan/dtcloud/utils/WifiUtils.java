/*
 * Null-tolerant wrappers over WifiManager and ConnectivityManager. They report the phone's Wi-Fi
 * MAC, whether any network or Wi-Fi in particular is connected, and the BSSID of the joined access
 * point.
 */
package com.bradavan.dtcloud.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {

	private static WifiInfo getWifiInfo(Context context) {
		// WifiManager is taken from the application context, while ConnectivityManager comes from
		// the context as passed.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi == null ? null : wifi.getConnectionInfo();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 手机Wifi的MAC地址，取不到时为空字符串 */
	public static String getMacAddress(Context context) {
		WifiInfo info = getWifiInfo(context);
		String mac = info == null ? null : info.getMacAddress();
		// A missing service and a missing address both become an empty string, so this method
		// never returns null.
		return mac == null ? "" : mac;
	}

	/** 是否有可用网络 */
	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that exists but is not yet connected counts as offline.
		return info != null && info.isConnected();
	}

	/** 当前网络是否是已连接的Wifi */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Wi-Fi counts only when it is the active network, so joined Wi-Fi behind another active
		// network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 已连接热点的BSSID，如 "aa:bb:cc:dd:ee:ff"；未连接时为null */
	public static String getWifiConnectedBssid(Context context) {
		WifiInfo info = getWifiInfo(context);
		// Returns null when there is no WifiManager; otherwise it passes on whatever the system
		// reports.
		return info == null ? null : info.getBSSID();
	}
}
