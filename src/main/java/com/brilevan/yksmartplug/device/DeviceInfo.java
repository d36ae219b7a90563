package com.brilevan.yksmartplug.device;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 设备的内存状态: online flag, switch state and the latest data of each general-device result,
 * keyed by result name. The map is written on the message thread and read on the UI thread, so
 * readers get a copy.
 */
public class DeviceInfo {

	private String mac;
	private boolean online;
	private int switchState;
	/**
	 * The map is also its own lock. mac, online and switchState are plain fields outside it.
	 */
	private final HashMap<String, JSONObject> generalDeviceDataMap = new HashMap<String, JSONObject>();

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public int getSwitchState() {
		return switchState;
	}

	public void setSwitchState(int switchState) {
		this.switchState = switchState;
	}

	public void addGeneralDeviceData(String name, JSONObject data) {
		synchronized (generalDeviceDataMap) {
			// A later result with the same name replaces the earlier data.
			generalDeviceDataMap.put(name, data);
		}
	}

	public HashMap<String, JSONObject> getGeneralDeviceDataMap() {
		synchronized (generalDeviceDataMap) {
			// Shallow copy: later puts don't show in it. The JSONObjects are shared, so editing
			// one edits the stored data.
			return new HashMap<String, JSONObject>(generalDeviceDataMap);
		}
	}
}
