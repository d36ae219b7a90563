/*
 * Routes smart-plug k-text payloads from the UDP, TCP and MQTT handlers into DeviceControlCenter.
 * Each handler checks that the packet's mType is TYPE_SMART_PLUG and passes the payload to
 * handleDeviceData. That method pulls the device MAC out of the text and forwards the unchanged
 * bytes. Packets of any other type are ignored here.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.receive.packet.BaseReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.LogTrackingObject;

/**
 * 智能插座的 k 文本数据（k0$..&k1$MAC&..）：UDP 类型9、以 'k' 开头的 TCP 回复和 MQTT 消息（k0$6 除外），
 * 原样交给 DeviceControlCenter.onMessageReceive(k1 的值, 数据)
 */
public class SmartPlugDataFilter extends DeviceDataFilter {

	@Override
	public void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket) {
		if (receivePacket.mType == BaseReceivePacket.TYPE_SMART_PLUG) {
			handleDeviceData(receivePacket.body);
		}
	}

	@Override
	public void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket) {
		if (receivePacket.mType == BaseReceivePacket.TYPE_SMART_PLUG) {
			handleDeviceData(receivePacket.mData);
		}
	}

	@Override
	public void handleMqttPacket(LogTrackingObject logObject, MqttReceivePacket receivePacket) {
		if (receivePacket.mType == BaseReceivePacket.TYPE_SMART_PLUG) {
			handleDeviceData(receivePacket.mData);
		}
	}

	/** MAC 取 k1（没有时取 mac），都没有时丢弃 */
	private void handleDeviceData(byte[] data) {
		String mac = null;
		// Splits the text into key$value pairs, and the limit of 2 keeps any further '$' inside
		// the value. A k1 key always wins, even over an earlier mac key, while mac in any case is
		// used only while no MAC is set yet: "mac$A&k1$B" gives B, and "k1$B&MAC$A" also gives B.
		for (String keyValue : new String(data).trim().split("&")) {
			String[] pair = keyValue.split("\\$", 2);
			if (pair.length == 2 && (pair[0].equals("k1") || (mac == null && pair[0].equalsIgnoreCase("mac")))) {
				mac = pair[1];
			}
		}
		// An empty value such as "k1$" is dropped the same as a missing key. The whole original
		// byte array is forwarded, not just the value.
		if (mac != null && mac.length() > 0) {
			DeviceControlCenter.onMessageReceive(mac, data);
		}
	}
}
