/*
 * Reports the outcome of setup and binding: the connected device on success, or an error code with
 * a message on failure.
 */
package com.bradavan.dtcloud.push;

/**
 * 设备配网绑定结果回调
 */
public interface DTIDeviceConnectCallback {
	void onSuccess(DTConnectedDevice device);

	void onFail(int code, String msg);
}
