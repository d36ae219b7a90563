package com.bradavan.dtcloud.device.link;

import android.content.Context;

import com.bradavan.dtcloud.device.DeviceControlCenter;

/**
 * Base class for link strategies that receive connect broadcasts. Starting and stopping a
 * connection set and clear the shared connecting flag, which the state check thread reads to skip
 * scanning, and subclasses supply the setup and status.
 */
public abstract class LinkManipulator implements IConnectBroadcastCallback {
	public IDeviceConnectListener mListener;

	public void startconnection() {
		DeviceControlCenter.setConnectingDevice(true);
	}

	public void stopConnection() {
		DeviceControlCenter.setConnectingDevice(false);
	}

	public void setOnConnectedListener(IDeviceConnectListener listener) {
		mListener = listener;
	}

	public abstract boolean isConnecting();

	public abstract void setConnection(Context context, String ssid,
			String password, String user);

}
