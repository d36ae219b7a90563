/*
 * Notified with a state snapshot when a device goes online or offline.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备在线状态回调
 */
public interface DTIDeviceStateCallback {
	void onDeviceOnlineNotice(DTDeviceState deviceState);

	void onDeviceOfflineNotice(DTDeviceState deviceState);
}
