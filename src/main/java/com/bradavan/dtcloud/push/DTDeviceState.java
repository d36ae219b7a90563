/*
 * Copies the MAC and the two online flags out of a DeviceState at call time. Later changes to that
 * DeviceState do not show in the copy.
 */
package com.bradavan.dtcloud.push;

import com.bradavan.dtcloud.device.DeviceState;

/**
 * 设备状态快照
 */
public class DTDeviceState {
	private String mac;
	private boolean nearOnline;
	private boolean remoteOnline;

	/** deviceState 为 null 时返回 null */
	public static DTDeviceState instance(DeviceState deviceState) {
		if (deviceState == null) {
			return null;
		}
		DTDeviceState state = new DTDeviceState();
		state.mac = deviceState.getMac();
		state.nearOnline = deviceState.isNearOnline();
		state.remoteOnline = deviceState.isRemoteOnline();
		return state;
	}

	public String getMac() {
		return mac;
	}

	/**
	 * Online if either the near or the remote flag is set; only both false counts as offline.
	 */
	public boolean isOnline() {
		return nearOnline || remoteOnline;
	}

	public boolean isNearOnline() {
		return nearOnline;
	}

	public boolean isRemoteOnline() {
		return remoteOnline;
	}
}
