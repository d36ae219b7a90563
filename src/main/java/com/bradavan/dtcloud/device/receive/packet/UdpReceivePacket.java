/*
 * Decodes a UDP broadcast datagram: a 13-byte header (2-byte protocol type, 1-byte version, 4-byte
 * total length, 2-byte checksum, 4-byte extend) then a body of totalLength minus 13 bytes. The
 * constructor wraps the bytes in a stream that parsePacket consumes in that fixed order, so a
 * second call would read from an exhausted stream. parsePacket logs every header field and picks
 * the general-device version from the body's first byte; parseBody separately reads '&'-joined
 * key$value text into a BroadcastDeviceInfo.
 */
package com.bradavan.dtcloud.device.receive.packet;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class UdpReceivePacket extends BaseReceivePacket {

    /**
     * Sum of header field sizes 2+1+4+2+4; e.g. totalLength 40 means a 27-byte body.
     */
    private static final int HEADER_LENGTH = 13;
    // 协议类型
    public int protocolType;
    // 协议版本
    public int version = 1;
    // 数据包总长度,包括头
    public int totalLength;
    // 校验码
    public String checksum;
    // 扩展字段
    public int extend = 0;
    // 包体内容
    public byte[] body;

    /**
     * Never set true in this class, so the little-endian helpers are always used.
     */
    private boolean mIsBigEnd = false;
    private DataInputStream mDataInStream;
    private String mTag = UdpReceivePacket.class.getSimpleName();

    private LogTrackingObject logTrackingObject;

    public UdpReceivePacket(byte[] dataStream, LogTrackingObject logObject) {
        ByteArrayInputStream byteDataStream = new ByteArrayInputStream(dataStream);
        this.mDataInStream = new DataInputStream(byteDataStream);
        this.logTrackingObject = logObject;
    }

    public void parsePacket() throws IOException {
        StringBuffer sb = new StringBuffer();
        this.protocolType = readUnsignedShortValue(this.mDataInStream);
        sb.append("--protocolType=" + protocolType);
        // Any protocol type other than 9 or 14 keeps mType at TYPE_NONE.
        if (this.protocolType == 9) {
            mType = TYPE_SMART_PLUG;
        } else if (this.protocolType == 14) {
            mType = TYPE_GENERAL_DEVICE;
        }

        // This header byte goes to version, separate from mVersion, which is derived from the body
        // below.
        this.version = readUnsignedByteValue(this.mDataInStream);
        sb.append("--version=" + version);
        this.totalLength = readIntValue(this.mDataInStream);
        sb.append("--totalLength=" + totalLength);
        byte[] sumbytes = readBytesValue(this.mDataInStream, 2);
        this.checksum = BinaryUtils.bytesToHexString(sumbytes);
        sb.append("--checksum=" + checksum);
        this.extend = readIntValue(this.mDataInStream);
        sb.append("--extend=" + extend);
        // A totalLength under 13 gives a negative length, which readBytesValue rejects with
        // IOException.
        int bodyLength = this.totalLength - HEADER_LENGTH;
        sb.append("--bodyLength=" + bodyLength);

        this.body = readBytesValue(this.mDataInStream, bodyLength);
        String bodyStr = new String(body);
        sb.append("--bodyStr=" + bodyStr);
        logTrackingObject.append(sb.toString());
        if (mType == TYPE_GENERAL_DEVICE) {
            // Unlike the TCP and MQTT parsers, an empty body is accepted here and counts as
            // version one.
            if (body.length > 0 && body[0] == (byte) 't') {
                mVersion = VERSION_GENERAL_DEVICE_TWO;
            } else {
                mVersion = VERSION_GENERAL_DEVICE_ONE;
            }
        }
    }

    private int readUnsignedShortValue(DataInputStream is) throws IOException {
        if (this.mIsBigEnd) {
            return is.readUnsignedShort();
        } else {
            return readShortValueLE(is);
        }
    }

    /**
     * The short from BinaryUtils.byteToShort is sign-extended when returned as int; if fewer than
     * two bytes remain, unread positions stay 0.
     */
    private short readShortValueLE(DataInputStream is) throws IOException {
        byte[] bytes = new byte[2];
        is.read(bytes);
        return BinaryUtils.byteToShort(bytes);
    }

    private int readIntValue(DataInputStream is) throws IOException {
        if (mIsBigEnd) {
            return is.readInt();
        } else {
            return readIntValueLE(is);
        }
    }

    private int readIntValueLE(DataInputStream is) throws IOException {
        byte[] bytes = new byte[4];
        is.read(bytes);
        return BinaryUtils.byteArray2Int(bytes);
    }

    private byte readByteValue(DataInputStream is) throws IOException {
        return is.readByte();
    }

    private int readUnsignedByteValue(DataInputStream is) throws IOException {
        return is.readUnsignedByte();
    }

    private String readUTFStrValue(DataInputStream is) throws IOException {
        return is.readUTF();
    }

    private byte[] readBytesValue(DataInputStream is, int length) throws IOException {
        // available() on a ByteArrayInputStream is the exact remaining count, so a passing check
        // means the read below can fill the buffer.
        if (length < 0 || length > is.available()) {
            throw new IOException("invalid length: " + length);
        }
        byte[] buffer = new byte[length];
        is.read(buffer, 0, length);
        return buffer;
    }

    public BroadcastDeviceInfo parseBody(byte[] bodyBytes) throws IOException {
        StringBuffer sb = new StringBuffer();
        String[] keyValues = new String(bodyBytes, "utf-8").split("&");
        BroadcastDeviceInfo deviceBasicInfo = new BroadcastDeviceInfo();
        for (String s : keyValues) {
            String[] keyValueArray = s.split("\\$");
            // split drops trailing empty strings, so "mac$" and entries without '$' are skipped.
            if (keyValueArray.length < 2) continue;
            if (keyValueArray[0].trim().equalsIgnoreCase("ip")) {
                sb.append("--ip=" + keyValueArray[1]);
                // A literal address needs no lookup; an unresolvable name throws
                // UnknownHostException, which aborts the whole parse.
                InetAddress inetAddress = InetAddress.getByName(keyValueArray[1]);
                deviceBasicInfo.setModuleIp(inetAddress);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("mac")) {
                deviceBasicInfo.setMac(keyValueArray[1]);
                sb.append("--mac=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("k2")) {
                // A non-numeric value is printed and skipped without calling the setter, but still
                // appended to the log buffer.
                try {
                    deviceBasicInfo.setState(Integer.valueOf(keyValueArray[1]));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sb.append("--state=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("type")) {
                deviceBasicInfo.setType(keyValueArray[1]);
                sb.append("--type=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("k6")) {
                deviceBasicInfo.setCmdUser(keyValueArray[1]);
                sb.append("--cmdUser=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("k10")) {
                try {
                    deviceBasicInfo.setFirmwareResult(Integer.valueOf(keyValueArray[1]));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sb.append("--firmwareResult=" + keyValueArray[1]);
            }
        }
        return deviceBasicInfo;
    }

}
