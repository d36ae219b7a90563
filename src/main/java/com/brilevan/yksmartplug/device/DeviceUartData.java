/*
 * Splits a raw serial frame into header fields, a hex message type, a hex body and a trailing
 * checksum; the fields keep their defaults until parseData() runs.
 */
package com.brilevan.yksmartplug.device;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.util.Arrays;

/**
 * @desc 设备串口透传数据封装类
 */
public class DeviceUartData {
    public byte[] uartData;

    public int   packVersion;//包版本号
    public int   packSource;//包来源
    public int   packNumber;//包序号
    public byte  checksum;//检验和
    public String msgTypeHex;//消息类型(16进制)
    public String msgBodyHex;//消息内容(16进制)


    public DeviceUartData(byte[] data) {
        this.uartData = data;
    }

    //解析数据
    public void parseData() {
        byte[] packDesBytes = Arrays.copyOfRange(uartData, 2, 4);
        byte[] msgTypeBytes = Arrays.copyOfRange(uartData, 12, 14);
        // The body runs from byte 16 up to, but not including, the last byte, which is the
        // checksum. A frame shorter than 17 bytes throws here, outside the try.
        byte[] msgBodyBytes = Arrays.copyOfRange(uartData, 16, uartData.length - 1);
        checksum = uartData[uartData.length - 1];

        String packDesStr = BinaryUtils.bytesToHexString(packDesBytes);

        try {
            // The hex digits of bytes 2 and 3 are split so that digit 0 is the version, digit 1 is
            // the source and digits 2 and 3 are the number; for example, "1205" gives 1, 2 and 5.
            packVersion = Integer.valueOf(packDesStr.substring(0, 1), 16);
            packSource = Integer.valueOf(packDesStr.substring(1, 2), 16);
            packNumber = Integer.valueOf(packDesStr.substring(2, 4), 16);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        msgTypeHex = BinaryUtils.bytesToHexString(msgTypeBytes);
        msgBodyHex = BinaryUtils.bytesToHexString(msgBodyBytes);
    }
}
