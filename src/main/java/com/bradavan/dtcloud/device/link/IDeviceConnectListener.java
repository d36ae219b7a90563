/*
 * Reports the outcome of a device connection: either a timeout or a found device.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

public interface IDeviceConnectListener
{
	public void onConnectTimeOut();
	
	public boolean onConnect(BroadcastDeviceInfo deviceBasicInfo);
}
