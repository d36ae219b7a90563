package com.bradavan.dtcloud.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradavan.dtcloud.device.link.DeviceConnectBroadcast;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.device.scan.DeviceSearchBroadcast;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/** The 13-byte packet header (LE type, version, LE length, CRC bytes, LE extend) and the byte helpers under it. */
public class BinaryUtilsTest {

    private static final byte[] BODY = "k0$3&k6$10001&名".getBytes(java.nio.charset.StandardCharsets.UTF_8);

    @Test
    public void tcpPacketHeaderIsReadBackByUdpReceivePacket() throws Exception {
        TcpPacket packet = new TcpPacket();
        packet.mProtocolType = 0x0102;
        packet.mExtend = 0x0A0B0C0D;
        packet.mBodyBytes = BODY;
        byte[] data = packet.WrapPacketData();
        int total = 13 + BODY.length;
        assertEquals(total, data.length);
        byte[] crc = BinaryUtils.hexStringToBytes(BinaryUtils.CRC16CCITT(BODY));
        assertArrayEquals(new byte[] { 0x02, 0x01, 0x01, (byte) total, 0, 0, 0, crc[0], crc[1], 0x0D, 0x0C, 0x0B, 0x0A },
                java.util.Arrays.copyOf(data, 13));
        UdpReceivePacket in = parse(data);
        assertEquals(0x0102, in.protocolType);
        assertEquals(1, in.version);
        assertEquals(total, in.totalLength);
        assertEquals(BinaryUtils.CRC16CCITT(BODY), in.checksum);
        assertEquals(0x0A0B0C0D, in.extend);
        assertArrayEquals(BODY, in.body);
    }

    @Test
    public void broadcastersWriteTheSameHeader() throws Exception {
        DeviceConnectBroadcast connect = new DeviceConnectBroadcast("10001");
        UdpReceivePacket in = parse(built(connect));
        connect.stopConnectDevice();
        assertEquals(1, in.protocolType);
        assertEquals("cmd$2&user$10001", new String(in.body, "utf-8"));
        assertEquals(13 + in.body.length, in.totalLength);
        assertEquals(BinaryUtils.CRC16CCITT(in.body), in.checksum);
        DeviceSearchBroadcast search = new DeviceSearchBroadcast("10001");
        in = parse(built(search));
        search.stopSearchDevice();
        assertEquals(8, in.protocolType);
        assertEquals("cmd$3&user$10001", new String(in.body, "utf-8"));
        assertEquals(BinaryUtils.CRC16CCITT(in.body), in.checksum);
    }

    @Test
    public void crc16CcittHexChecksumAndLittleEndian() throws Exception {
        assertEquals("29b1", BinaryUtils.CRC16CCITT("123456789", "utf-8"));
        assertEquals("ffff", BinaryUtils.CRC16CCITT(new byte[0]));
        byte[] bytes = { 0, 0x7f, (byte) 0x80, (byte) 0xff };
        assertEquals("007f80ff", BinaryUtils.bytesToHexString(bytes));
        assertArrayEquals(bytes, BinaryUtils.hexStringToBytes("007F80ff"));
        assertEquals("10100101", BinaryUtils.hexString2binaryString("a5"));
        assertEquals(2, BinaryUtils.byteCheckSum("01FF02"));
        assertEquals((byte) 0xCA, BinaryUtils.byteCheckSum("AA20"));
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, BinaryUtils.int2BytesByLH(0x12345678));
        assertEquals(-2, BinaryUtils.byteArray2Int(BinaryUtils.int2BytesByLH(-2)));
        assertArrayEquals(new byte[] { 0x34, 0x12 }, BinaryUtils.shortToByte((short) 0x1234));
        assertEquals((short) 0xFFFE, BinaryUtils.byteToShort(BinaryUtils.shortToByte((short) 0xFFFE)));
    }

    private static UdpReceivePacket parse(byte[] data) throws Exception {
        UdpReceivePacket in = new UdpReceivePacket(data, new LogTrackingObject("test"));
        in.parsePacket();
        return in;
    }

    /** The datagram a broadcaster sends: built once in its constructor (the send thread sends mBaos as is). */
    private static byte[] built(Object broadcaster) throws Exception {
        Field f = broadcaster.getClass().getDeclaredField("mBaos");
        f.setAccessible(true);
        return ((ByteArrayOutputStream) f.get(broadcaster)).toByteArray();
    }
}
