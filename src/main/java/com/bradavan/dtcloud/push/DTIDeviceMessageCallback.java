/*
 * Receives a device's raw payload bytes together with the MAC they came from.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备消息回调
 */
public interface DTIDeviceMessageCallback {
	void onMessageReceive(String mac, byte[] data);
}
