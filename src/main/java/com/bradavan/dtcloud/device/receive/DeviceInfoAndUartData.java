/*
 * Splits a received frame into a device-info header and a pass-through UART part. The constructors
 * only store bytes, so parseData must run before any parsed field is read. The header holds a
 * length byte, a version byte, a 6-byte MAC, two device-ID bytes, a permission byte and a user
 * name. Unless the permission is 0x02, the bytes after the header are read as the UART frame. From
 * that frame come the version, source and sequence numbers, the message type, the body and a
 * trailing checksum.
 */
package com.bradavan.dtcloud.device.receive;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.util.Arrays;

/**
 * 设备信息和数据模型
 */
public class DeviceInfoAndUartData {

    public static final int data_Type_TCP_control = 1;//TCP控制数据
    public static final int data_Type_UDP_state_update = 2;//UDP状态更新数据
    public static final int data_Type_mqtt = 3;// mqtt 推送的数据

    public byte[] dataBytes;// 接收的所有数据

    // 设备信息内容
    public byte[] deviceInfoData;//设备信息数据
    public int deviceInfoLength;//设备信息字节长度
    public int deviceInfoVersion;//设备信息版本号
    public String deviceInfoMac;//设备Mac
    public int deviceId;// 设备ID
    public String userName;// 授权用户名
    public int deviceInfoPermissions;// 设备权限

    // 协议的基本内容
    public byte[] uartData;//透传内容
    public int packVersion;//协议版本号
    public int packSource;//协议包来源
    public int packNumber;//数据包序号
    public String msgTypeHex;//数据消息类型
    public String msgBodyHex;//数据消息体
    public byte checksum;//校验码
    public int dataType;


    public DeviceInfoAndUartData(byte[] bytes) {
        dataBytes = bytes;
    }

    public DeviceInfoAndUartData(String hexStr) {
        dataBytes = BinaryUtils.hexStringToBytes(hexStr);
    }

    public void parseData() {

        // Byte 0 holds the device-info length, and the UART part starts right after it. The byte
        // is read unsigned, so lengths up to 255 are kept.
        deviceInfoLength = dataBytes[0] & 0xFF;//设备信息字节长度
        // If the length byte exceeds the data length, copyOf pads with zeros; a header shorter
        // than 11 bytes makes the reads below throw.
        deviceInfoData = Arrays.copyOf(dataBytes, deviceInfoLength);//从字节数组的开头复制元素，使用0填充
        deviceInfoVersion = deviceInfoData[1];//设备信息版本号

        // Mac地址
        byte[] macBytes = Arrays.copyOfRange(deviceInfoData, 2, 8);
        deviceInfoMac = BinaryUtils.bytesToHexString(macBytes);
        deviceInfoMac = deviceInfoMac.toUpperCase();

        // 设备ID
        byte[] deviceIdBytes = {0x00, 0x00, 0x00, 0x00};
        // Bytes 8 and 9 go into the array in swapped positions before BinaryUtils.byteArray2Int
        // turns it into the ID.
        deviceIdBytes[1] = deviceInfoData[8];
        deviceIdBytes[0] = deviceInfoData[9];
        deviceId = BinaryUtils.byteArray2Int(deviceIdBytes);

        // 权限
        deviceInfoPermissions = deviceInfoData[10];

        // 授权用户名
        byte[] userNameBytes = Arrays.copyOfRange(deviceInfoData, 11, deviceInfoLength);
        // The user name runs from byte 11 to the end of the header and is decoded with the
        // platform default charset.
        userName = new String(userNameBytes);

        // With permission 0x02 the UART part is skipped, so uartData, msgTypeHex, msgBodyHex and
        // the pack numbers keep their defaults.
        if (deviceInfoPermissions != 0x02) {

            // 透传内容的读取
            uartData = Arrays.copyOfRange(dataBytes, deviceInfoLength, dataBytes.length);

            // 协议版本
            byte[] packDes = Arrays.copyOfRange(uartData, 2, 4);
            // In the UART frame, bytes 2–3 hold the pack descriptor and bytes 12–13 the message
            // type. The body runs from byte 16 up to, but not including, the last byte, which is
            // the checksum.
            byte[] msgType = Arrays.copyOfRange(uartData, 12, 14);

            byte[] msgBody = Arrays.copyOfRange(uartData, 16, uartData.length - 1);

            // For device ID 501, both two-byte fields are swapped before being turned into hex.
            if (deviceId == 501) {
                byte tem = packDes[0];
                packDes[0] = packDes[1];
                packDes[1] = tem;

                tem = msgType[0];
                msgType[0] = msgType[1];
                msgType[1] = tem;
            }

            checksum = uartData[uartData.length - 1];

            String packDesHex = BinaryUtils.bytesToHexString(packDes);

            try {
                // From the descriptor hex, for example "1A05": the first character gives version
                // 1, the second gives source 10, and the last two give sequence number 5. A parse
                // failure is printed, and any field not yet reached keeps its earlier value.
                packVersion = Integer.valueOf(packDesHex.substring(0, 1), 16);
                packSource = Integer.valueOf(packDesHex.substring(1, 2), 16);
                packNumber = Integer.valueOf(packDesHex.substring(2, 4), 16);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            msgTypeHex = BinaryUtils.bytesToHexString(msgType);
            msgBodyHex = BinaryUtils.bytesToHexString(msgBody);
        }

    }

}
