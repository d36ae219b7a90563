/*
 * Mutable result for a device that finished network setup and binding: its MAC, binding data id,
 * module IP address and type as text. Every field starts null and is filled through its setter.
 */
package com.bradavan.dtcloud.push;

import java.net.InetAddress;

/**
 * 配网并绑定成功的设备
 */
public class DTConnectedDevice {
	private String mac;
	private String dataId;
	private InetAddress moduleIp;
	private String type;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public InetAddress getModuleIp() {
		return moduleIp;
	}

	public void setModuleIp(InetAddress moduleIp) {
		this.moduleIp = moduleIp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
