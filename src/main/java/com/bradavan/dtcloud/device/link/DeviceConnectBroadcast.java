/*
 * Broadcasts a fixed UDP connect packet over the LAN and hands parsed device replies to a callback
 * and to the shared data handler. The constructor builds the packet once into a byte stream,
 * writing the header fields and then a body of "cmd$2&user$" followed by the user string. It also
 * creates the socket and the two worker threads. startConnectDevice starts a sender that repeats
 * the same bytes every two seconds and a receiver that parses each reply. stopConnectDevice stops
 * and discards both threads and the socket, so an instance cannot be restarted.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DeviceConnectBroadcast {

    private final String TAG = DeviceConnectBroadcast.class.getSimpleName();
    private final String BROADCAST_IP = "255.255.255.255";
    private final int BROADCAST_INT_PORT = 8090;
    private short mProtocolType = 0x0001;
    private int mVersion = 1;
    private int mExtend = 0;
    /**
     * The body is finished in the constructor before any header field is written, because the
     * length and checksum fields are computed from it.
     */
    private String mBody = "cmd$2&user$";
    private ByteArrayOutputStream mBaos;
    private DataOutputStream mMessage;
    private IConnectBroadcastCallback mCallback;
    // 周期发包的时间间隔
    private final int PACKET_SEND_PERIOD = 2000;
    // 包头的固定长度, 在计算包整体长度时需使用
    private final int PACKET_HEADER_FIXED_LENGTH = 13;
    private DatagramSocket mDatagramSocket;
    private InetAddress mBroadAddress;
    private PacketReceiveThread mPacketReceiveThread;
    private PacketSendThread mPacketSendThread;

    /**
     * 构造函数，传入用户标识
     *
     * @param cmdUser
     */
    public DeviceConnectBroadcast(String cmdUser) {
        // Any exception here is only logged, leaving the socket or threads null; the null checks
        // in the start and stop methods then turn those methods into no-ops.
        try {
            mBody = mBody + cmdUser;
            mBaos = new ByteArrayOutputStream();
            mMessage = new DataOutputStream(mBaos);
            // Falls back to the limited broadcast address when no LAN broadcast address is
            // available.
            mBroadAddress = InetAddress.getByName(DtCloudManager.getLanBroadcastAddress() == null ? BROADCAST_IP : DtCloudManager.getLanBroadcastAddress());

            initPacketData();

            mDatagramSocket = new DatagramSocket();
            mPacketReceiveThread = new PacketReceiveThread();
            mPacketSendThread = new PacketSendThread();
        } catch (Exception e) {
            Debugger.logD(TAG, "Init Error");
        }
    }

    /**
     * 生成要发送的外连数据包
     */
    private void initPacketData() {
        try {
            // The header must come first, because every append writes sequentially into the same
            // stream.
            initPacketHeader();
            initPacketBody();
        } catch (Exception e) {
            Debugger.logD(TAG, "Init PacketData Error");
        }
    }

    /**
     * 初始化包头
     *
     * @throws Exception
     */
    private void initPacketHeader() throws Exception {
        // Write order fixes the wire layout: protocol type, version, total length, checksum,
        // extend.
        appendProtocolType();
        appendVersion();
        appendTotleLength();
        appendCheckSum();
        appendExtend();
    }

    /**
     * 初始化包体
     *
     * @throws IOException
     */
    private void initPacketBody() throws IOException {
        byte[] bodyBytes = mBody.getBytes("utf-8");
        mMessage.write(bodyBytes);
    }

    /**
     * 追加协议类型
     *
     * @throws IOException
     */
    private void appendProtocolType() throws IOException {
        mMessage.write(BinaryUtils.shortToByte(mProtocolType));
    }

    /**
     * 追加整体长度
     *
     * @throws IOException
     */
    private void appendTotleLength() throws IOException {
        byte[] bodyBytes = mBody.getBytes("utf-8");
        // Adds the fixed header size to the UTF-8 body size. Example: with user "abc" the body
        // "cmd$2&user$abc" is 14 bytes, giving a total of 27.
        int totalLength = bodyBytes.length + PACKET_HEADER_FIXED_LENGTH;
        byte[] buffer = BinaryUtils.int2BytesByLH(totalLength);

        mMessage.write(buffer);
    }

    /**
     * 追加版本号
     *
     * @throws IOException
     */
    private void appendVersion() throws IOException {
        mMessage.writeByte(mVersion);
    }

    /**
     * 追加扩展字段
     *
     * @throws IOException
     */
    private void appendExtend() throws IOException {
        byte[] buffer = BinaryUtils.int2BytesByLH(mExtend);
        mMessage.write(buffer);
    }

    /**
     * 追加校验位
     *
     * @throws Exception
     */
    private void appendCheckSum() throws Exception {
        // 根据Body生成CRC16校验位
        String checksum = BinaryUtils.CRC16CCITT(mBody, "utf-8");
        // 16进制字符串转换成字节数组
        byte[] sumBytes = BinaryUtils.hexStringToBytes(checksum);

        // 仅取校验位2个字节
        byte[] bytes = new byte[2];
        // Copies at most the first two bytes; if the conversion yields fewer than two, the missing
        // bytes stay zero.
        for (int i = 0; i < sumBytes.length; i++) {
            if (i < bytes.length) {
                bytes[i] = sumBytes[i];
            }
        }

        mMessage.write(bytes);

    }

    /**
     * 设置广播连接回调
     *
     * @param callback 广播连接回调
     */
    public void setCallback(IConnectBroadcastCallback callback) {
        mCallback = callback;
    }

    /**
     * 开始连接
     */
    public void startConnectDevice() {

        // Each thread can be started only once. A second call throws IllegalThreadStateException,
        // which is caught, and after a stop both fields are null, so nothing starts.
        if (mPacketSendThread != null) {
            try {
                mPacketSendThread.start();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if (mPacketReceiveThread != null) {
            try {
                mPacketReceiveThread.start();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 停止连接
     */
    public void stopConnectDevice() {
        if (mPacketReceiveThread != null) {
            mPacketReceiveThread.stopReceive();
        }

        if (mPacketSendThread != null) {
            mPacketSendThread.stopSend();
        }

        // Closing the socket makes a receive blocked in the receiver thread throw, so that thread
        // reaches its loop check and exits.
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
        mPacketReceiveThread = null;
        mPacketSendThread = null;
        mDatagramSocket = null;
    }

    class PacketReceiveThread extends Thread {

        private boolean mStop = false;

        public PacketReceiveThread() {
            setName("DeviceConnect-ReceiveThread");
        }

        public void stopReceive() {
            mStop = true;
        }

        @Override
        public void run() {
            // Buffers hold 1024 bytes, and a longer datagram is truncated to that size by
            // DatagramSocket.
            while (!mStop) {
                try {
                    // 定义接收数据包
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024],
                            1024);
                    // 接收数据
                    mDatagramSocket.receive(inPacket);

                    // Drops a packet that arrived after stopReceive, so no callback fires once
                    // stopping has begun.
                    if (mStop) {
                        return;
                    }

                    LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
                    // 创建接收到的数据包对象
                    UdpReceivePacket udpReceivePacket = new UdpReceivePacket(
                            inPacket.getData(), logTrackingObject);

                    // 解析包数据
                    udpReceivePacket.parsePacket();

                    BroadcastDeviceInfo deviceBasicInfo = udpReceivePacket
                            .parseBody(udpReceivePacket.body);

                    // The callback fires only for a successfully parsed device, while the data
                    // handler below is called even when parsing returned null.
                    if (deviceBasicInfo != null && mCallback != null) {
                        mCallback.onReceiveDevice(deviceBasicInfo);
                    }

                    logTrackingObject.toLogString();

                    DeviceDataHandle.getInstance().handleDeviceConnectPacket(
                            deviceBasicInfo);
                } catch (Exception e) {
                    Debugger.logD(TAG, "DeviceConnect Packet Reciver Error : "
                            + e.toString());
                }
            }
        }
    }

    class PacketSendThread extends Thread {
        private boolean mStop = false;

        public PacketSendThread() {
            setName("DeviceConnect-SendThread");
        }

        public void stopSend() {
            mStop = true;
        }

        @Override
        public void run() {
            // The packet bytes are snapshotted once, when the thread starts, and the same array is
            // resent on every round.
            byte[] b = mBaos.toByteArray();

            while (!mStop) {
                try {
                    // 定义数据包，用于发送数据
                    DatagramPacket outPacket = new DatagramPacket(b, b.length,
                            mBroadAddress, BROADCAST_INT_PORT);
                    // 发送数据
                    mDatagramSocket.send(outPacket);
                    Debugger.logD(TAG, "Send Packet OK, data length is " + b.length);
                    // If send throws, this sleep is skipped and the loop tries again immediately.
                    Thread.sleep(PACKET_SEND_PERIOD);
                } catch (Exception e) {
                    Debugger.logD(TAG, "Send Packet Error ");
                }
            }
        }
    }
}
