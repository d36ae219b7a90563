/*
 * Serializes a device message as a header (protocol type, version, total length, body checksum,
 * extend value) followed by the raw body bytes. WrapPacketData builds the bytes in fresh streams
 * on each call, so it can be called repeatedly. It returns null instead of throwing when any step
 * fails, for example when mBodyBytes is null.
 */
package com.bradavan.dtcloud.device.net;

import android.util.Log;

import com.bradavan.dtcloud.utils.BinaryUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TcpPacket {
    private final String TAG = getClass().getSimpleName();

    private final int PACKET_HEADER_FIXED_LENGTH = 13;
    private DataOutputStream mMessage;
    private ByteArrayOutputStream mBaos;
    public short mProtocolType = 0x0001;
    public byte[] mBodyBytes = null;
    public int mVersion = 0x01;
    public int mExtend = 0x00;

    public byte[] WrapPacketData() {
        byte[] data = null;
        try {
            mBaos = new ByteArrayOutputStream();
            mMessage = new DataOutputStream(mBaos);
            initPacketHeader();
            initPacketBody();
            data = mBaos.toByteArray();
        } catch (Exception e) {
            Log.d(TAG, "WrapPacketData Error : " + e.toString());
        }
        return data;
    }

    /**
     * Fields are written in this fixed order, which is the header layout; the checksum covers only
     * the body, not the header.
     */
    private void initPacketHeader() throws Exception {
        appendProtocolType();
        appendVersion();
        appendTotleLength();
        appendCheckSum();
        appendExtend();
    }

    private void initPacketBody() throws IOException {
        mMessage.write(mBodyBytes);
    }

    private void appendProtocolType() throws IOException {
        mMessage.write(BinaryUtils.shortToByte(mProtocolType));
    }

    private void appendTotleLength() throws IOException {
        // For example, a 20-byte body gives a total length of 33.
        int totalLength = mBodyBytes.length + PACKET_HEADER_FIXED_LENGTH;
        byte[] buffer = BinaryUtils.int2BytesByLH(totalLength);
        mMessage.write(buffer);
    }

    private void appendVersion() throws IOException {
        // writeByte keeps only the low 8 bits, so a version of 0x101 is written as 0x01.
        mMessage.writeByte(mVersion);
    }

    private void appendExtend() throws IOException {
        byte[] buffer = BinaryUtils.int2BytesByLH(mExtend);
        mMessage.write(buffer);
    }

    private void appendCheckSum() throws Exception {
        String checksum = BinaryUtils.CRC16CCITT(mBodyBytes);
        // the header carries the first two bytes of the body's CRC
        byte[] sumBytes = BinaryUtils.hexStringToBytes(checksum);
        byte[] bytes = new byte[2];
        // Copies at most two bytes; if the decoded checksum is shorter, the remaining bytes stay
        // zero.
        for (int i = 0; i < sumBytes.length && i < 2; i++) {
            bytes[i] = sumBytes[i];
        }
        mMessage.write(bytes);
    }

}
