/*
 * Receives each device that DeviceSearchBroadcast parses from a reply, called on that class's
 * receive thread.
 */
package com.bradavan.dtcloud.device.scan;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

public interface IDeviceSearchCallback{
	
	/**
	 * 监听搜索到设备的事件回调
	 * @param deviceInfo 搜索到的设备信息
	 */
	public void onReceiveDevice(BroadcastDeviceInfo deviceInfo);
	
}
