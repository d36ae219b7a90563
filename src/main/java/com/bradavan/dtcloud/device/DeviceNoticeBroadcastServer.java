/*
 * Listens on UDP port 8091 for packets from devices and passes each packet's bytes to
 * DeviceDataHandle on a dedicated thread. The constructor binds the socket with address reuse and
 * creates the thread without starting it; startServer starts it. stopServer sets the thread's stop
 * flag, closes the socket and drops both references, so a stopped instance cannot be started again
 * and a new one must be built.
 */
package com.bradavan.dtcloud.device;

import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class DeviceNoticeBroadcastServer{

    private final String TAG = DeviceNoticeBroadcastServer.class.getSimpleName(); //当前类名，输出日志使用

    /**
     * 接收设备广播报文时使用的端口
     */
    private final int BROADCAST_INT_PORT = 8091;

    private DatagramSocket mDatagramSocket; //接收报文时使用的UDPSocket
    private PacketReceiveThread mPacketReceiveThread; //异步线程，不断接收来自设备的报文

    /**
     * If binding fails, the error is logged and the thread field stays null, so startServer does
     * nothing.
     */
    public DeviceNoticeBroadcastServer(){
        try {
            mDatagramSocket = new DatagramSocket(null); //不能直接用对应端口创建，需要先设置Socket复用，再进行端口绑定
            mDatagramSocket.setReuseAddress(true);
            mDatagramSocket.bind(new InetSocketAddress(BROADCAST_INT_PORT));
            mPacketReceiveThread = new PacketReceiveThread();
            Debugger.logD(TAG, "Init Success, reuseaddr is : " + mDatagramSocket.getReuseAddress());
        } catch (Exception e) {
            Debugger.logD(TAG, "Init Error, " + e.toString());
        }
    }

    /**
     * 启动设备报文接收服务
     */
    public void startServer(){
        // A Thread can be started only once; a second call throws IllegalThreadStateException,
        // which is caught here.
        if(null != mPacketReceiveThread){
            try {
                mPacketReceiveThread.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止设备报文接收服务
     */
    public void stopServer() {
        if(null != mPacketReceiveThread){
            // The flag is set before the socket is closed. The close makes a blocked receive
            // throw, and the loop then reads the flag and exits.
            mPacketReceiveThread.stopReceive();
        }
        if(null != mDatagramSocket){
            mDatagramSocket.close();
        }
        mPacketReceiveThread = null;
        mDatagramSocket = null;
    }

    /**
     * 不断接收来自设备的广播报文，直至停止接收
     */
    class PacketReceiveThread extends Thread{

        /**
         * Volatile, so a stop from another thread is seen; closing the socket wakes receive() to
         * re-read it.
         */
        private volatile boolean mStop = false;
        /**
         * The thread is named after the class so it can be found in thread dumps and logs.
         */
        public PacketReceiveThread(){
            this.setName(TAG);
        }

        public void stopReceive(){
            this.mStop = true;
        }

        @Override
        public void run() {
            while(!mStop){
                try {
                    // A datagram longer than 1024 bytes is truncated to the buffer size.
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
                    mDatagramSocket.receive(inPacket);
                    // A packet that arrives after a stop request is dropped instead of handled.
                    if(!mStop){
                        LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);

                        // Copies only the received length, so the handler sees the exact packet
                        // and not the rest of the 1024-byte buffer.
                        byte[] packetData = Arrays.copyOf(inPacket.getData(), inPacket.getLength());
                        DeviceDataHandle.getInstance().handleBroadcastPacket(packetData, logTrackingObject);

                        //输出本次解析的日志信息
                        logTrackingObject.toLogString();
                    }else{
                        break;
                    }
                } catch (Throwable e) {
                    // Errors from receive or from the handler are logged and the loop goes on, so
                    // one bad packet does not end the thread.
                    Debugger.logD(TAG, "Packet Reciver Error : " + e.toString());
                }
            }
        }
    }
}
