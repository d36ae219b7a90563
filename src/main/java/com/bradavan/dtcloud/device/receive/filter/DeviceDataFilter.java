/*
 * Defines the callbacks that consume decoded device packets, one per transport (UDP broadcast, TCP
 * and MQTT), each taking the packet and a LogTrackingObject that travels with it for tracing.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.LogTrackingObject;

public abstract class DeviceDataFilter {

	public abstract void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket);

	public abstract void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket);

	public abstract void handleMqttPacket(LogTrackingObject logObject, MqttReceivePacket receivePacket);
}
