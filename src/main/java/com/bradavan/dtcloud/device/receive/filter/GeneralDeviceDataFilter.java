/*
 * Turns general-device packets from UDP broadcast, TCP and MQTT into a device MAC plus UART
 * payload and passes them to DeviceControlCenter. Each handler ignores packets whose mType isn't
 * TYPE_GENERAL_DEVICE, decodes the payload by version, builds and parses a DeviceInfoAndUartData,
 * then calls the shared synchronized handleDeviceData. The transports differ only in what gates
 * delivery: UDP also refreshes near state, TCP forwards directly, and MQTT forwards only for a
 * device already known online.
 */
package com.bradavan.dtcloud.device.receive.filter;

import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.DeviceState;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.receive.DeviceInfoAndUartData;
import com.bradavan.dtcloud.device.receive.packet.BaseReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.bradavan.dtcloud.utils.MD5Utils;

import java.util.Arrays;

public class GeneralDeviceDataFilter extends DeviceDataFilter {

	@Override
	public void handleBroadcastPacket(LogTrackingObject logObject, UdpReceivePacket receivePacket) {
		if (receivePacket.mType == BaseReceivePacket.TYPE_GENERAL_DEVICE) {
			byte[] contentData = null;
			// Version one: the whole body is hex text, e.g. the bytes "0A1B" decode to {0x0A,
			// 0x1B}; the String uses the platform charset.
			if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_ONE) {
                String hexData = new String(receivePacket.body);
				contentData = BinaryUtils.hexStringToBytes(hexData);
            } else if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_TWO) {
				// Version two layout: bytes 8 to 23 hold a 16-byte MD5 digest and bytes from 24 on
				// are the content; a body shorter than 24 bytes makes the content copy throw.
				byte[] md5Data = Arrays.copyOfRange(receivePacket.body, 8, 24);
				String strMd5 = BinaryUtils.bytesToHexString(md5Data);
				contentData = Arrays.copyOfRange(receivePacket.body, 24,receivePacket.body.length);
				String contentDataMd5 = MD5Utils.generateMd5WithString(contentData);
				// A mismatch drops the packet silently; the two hex strings must match exactly.
				if (!contentDataMd5.equals(strMd5)) {
                    return;
                }
            }
			// Each parsePacket shown sets version one or two whenever it sets TYPE_GENERAL_DEVICE,
			// so contentData is filled here; parseData runs before deviceInfoMac and uartData are
			// read.
			DeviceInfoAndUartData deviceInfoAndUartData = new DeviceInfoAndUartData(contentData);
			deviceInfoAndUartData.parseData();
			// Only the broadcast path refreshes near state, passing null as the second argument.
			DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfoAndUartData.deviceInfoMac, null);
			handleDeviceData(logObject, deviceInfoAndUartData);
		}
	}

	@Override
	public void handleTcpPacket(LogTrackingObject logObject, TcpReceivePacket receivePacket) {
		if (receivePacket.mType == BaseReceivePacket.TYPE_GENERAL_DEVICE) {
			byte[] contentData = null;
			if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_ONE) {
                String hexData = new String(receivePacket.mData);
				contentData = BinaryUtils.hexStringToBytes(hexData);
            } else if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_TWO) {
				byte[] md5Data = Arrays.copyOfRange(receivePacket.mData, 8, 24);
				String strMd5 = BinaryUtils.bytesToHexString(md5Data);
				contentData = Arrays.copyOfRange(receivePacket.mData, 24,receivePacket.mData.length);
				String contentDataMd5 = MD5Utils.generateMd5WithString(contentData);
				if (!contentDataMd5.equals(strMd5)) {
                    return;
                }
            }
			DeviceInfoAndUartData deviceInfoAndUartData = new DeviceInfoAndUartData(contentData);
			deviceInfoAndUartData.parseData();
			handleDeviceData(logObject, deviceInfoAndUartData);
		}
	}
	
	@Override
	public void handleMqttPacket(LogTrackingObject logObject, MqttReceivePacket receivePacket) {
		// receivePacket is typed MqttReceivePacket, so this reads the subclass mType that its
		// parsePacket sets, not the hidden parent field; smart-plug and remote-online packets fall
		// through.
		if (receivePacket.mType == BaseReceivePacket.TYPE_GENERAL_DEVICE) {
			byte[] contentData = null;
			if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_ONE) {
                String hexData = new String(receivePacket.mData);
				contentData = BinaryUtils.hexStringToBytes(hexData);
            } else if (receivePacket.mVersion == BaseReceivePacket.VERSION_GENERAL_DEVICE_TWO) {
				byte[] md5Data = Arrays.copyOfRange(receivePacket.mData, 8, 24);
				String strMd5 = BinaryUtils.bytesToHexString(md5Data);
				contentData = Arrays.copyOfRange(receivePacket.mData, 24,receivePacket.mData.length);
				String contentDataMd5 = MD5Utils.generateMd5WithString(contentData);
				if (!contentDataMd5.equals(strMd5)) {
                    return;
                }
            }
			DeviceInfoAndUartData deviceInfoAndUartData = new DeviceInfoAndUartData(contentData);
			deviceInfoAndUartData.parseData();
			// Unknown or offline MACs are dropped.
			DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(deviceInfoAndUartData.deviceInfoMac);
			if (deviceState != null && deviceState.isOnline()) {
				handleDeviceData(logObject, deviceInfoAndUartData);
			}
		}
	}
	
	/**
	 * Synchronized on the filter instance, so onMessageReceive calls from the three transports on
	 * one filter never overlap.
	 */
	private synchronized void handleDeviceData(LogTrackingObject logObject, DeviceInfoAndUartData deviceInfoAndUartData) {
		DeviceControlCenter.onMessageReceive(deviceInfoAndUartData.deviceInfoMac, deviceInfoAndUartData.uartData);
	}
}
