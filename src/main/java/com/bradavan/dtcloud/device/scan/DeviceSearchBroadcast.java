/*
 * Sends a UDP search datagram every two seconds; its body carries a user value given to the
 * constructor. Each reply is parsed into a BroadcastDeviceInfo and handed to an
 * IDeviceSearchCallback and to DeviceDataHandle. The constructor builds the whole packet into
 * mBaos and opens one DatagramSocket that both threads share. Replies that arrive before
 * setCallback go only to DeviceDataHandle. stopSearchDevice sets both stop flags, closes the
 * socket and drops the thread references, so each instance searches at most once.
 */
package com.bradavan.dtcloud.device.scan;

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

/**
 * Function : 搜索设备
 * 
 * 1.在局域网内发送字符串UDP广播包"cmd$3&user$"加上构造时传入的user值，
 * 	 	其中cmd是命令参数域，user是参数值域
 * 广播地址为255.255.255.255，目的端口默认为8090
 * 2.广播包内容不加密
 *
 */
public class DeviceSearchBroadcast {
	
	private final String TAG = DeviceSearchBroadcast.class.getSimpleName();
	
	/**
	 * 发送广播的目标IP
	 */
	private final String BROADCAST_IP = "255.255.255.255";
	
	/**
	 * 发送广播的目标端口
	 */
	private final int BROADCAST_INT_PORT = 8090;
	
	/**
	 * 发送发现广播的周期(毫秒)
	 */
	private final int PACKET_SEND_PERIOD = 2 * 1000;
	
    /**
     * Header的定长累计 2byte short + 1byte 版本 + 4byte int + 2byte CRC + 4byte int
     */
    private final int PACKET_HEADER_FIXED_LENGTH = 13;
	
    private PacketSendThread mPacketSendThread;
    private PacketReceiveThread mPacketReceiveThread;
    
    /**
     * 数据包流操作相关
     */
    private ByteArrayOutputStream mBaos;
    private DataOutputStream mMessage;
    
    /**
     * 发包接包的Socket
     */
    private DatagramSocket mDatagramSocket;
    
    /**
     * 广播地址
     */
    private InetAddress mBroadAddress;
    
    /**
     * Header参数域
     */
    private short mProtocolType = 8;
    
    /**
     * 包体
     */
    private String mBody = "cmd$3&user$";
    
    /**
     * 版本号
     */
    private int mVersion = 1;
    
    /**
     * 扩展字段
     */
    private int mExtend = 0;
    

    /**
     * Read by the receive thread for each parsed reply; while null, replies go only to
     * DeviceDataHandle.
     */
    private IDeviceSearchCallback mCallback;
	
    /**
     * 构造函数
     * cmdUser 追加到包体user参数后的值
     */
    public DeviceSearchBroadcast(String cmdUser) {
        // Unlike DeviceScanBroadcast the packet is built here, before the threads exist, and
        // goes to 255.255.255.255 unless DtCloudManager has a LAN broadcast address set.
        try{

        	// Appended before initPacketData so the length field and CRC cover it; e.g. cmdUser
        	// "abc" gives "cmd$3&user$abc", 14 bytes, total length 27, and a null cmdUser appends
        	// the text "null".
        	mBody += cmdUser;
            mBaos = new ByteArrayOutputStream();
            mMessage = new DataOutputStream(mBaos);

            mBroadAddress = InetAddress.getByName(DtCloudManager.getLanBroadcastAddress() == null ? BROADCAST_IP : DtCloudManager.getLanBroadcastAddress());
            
            //初始化发送包数据
            initPacketData();
            
            // If this or anything earlier throws, the socket and threads stay null, and start and
            // stop skip them.
            mDatagramSocket = new DatagramSocket ();
            
            mPacketReceiveThread = new PacketReceiveThread();
            mPacketSendThread = new PacketSendThread();

        }catch (Exception e){
            Debugger.logD(TAG, "Init Error");
        }            
    }

    /**
     * Any exception is logged and swallowed; bytes written before it stay in mBaos and are what
     * the send thread sends.
     */
    private void initPacketData() {
        try{
            initPacketHeader(); 
            initPacketBody();
        }catch (Exception e){
            Debugger.logD(TAG, "Init PacketData Error");
        }
    } 

    /**
     * 初始化包头
     *
     * @throws Exception
     */
    private void initPacketHeader() throws Exception {

        // The call order fixes the wire layout: 2-byte type, 1-byte version, length, 2-byte CRC,
        // extension, 13 bytes as PACKET_HEADER_FIXED_LENGTH assumes.
        appendProtocolType();
        appendVersion();
        appendTotleLength();
        appendCheckSum();
        appendExtend();
    }

    private void initPacketBody() throws IOException{

        byte[] bodyBytes = mBody.getBytes("utf-8");
        mMessage.write(bodyBytes);
    }

    /**
     * 添加协议类别
     *
     * @throws IOException
     */
    private void appendProtocolType() throws IOException{

        mMessage.write( BinaryUtils.shortToByte( mProtocolType ) );
    }

    /**
     * 添加包的长度
     *
     * @throws IOException
     */
    private void appendTotleLength() throws IOException{

        byte[] bodyBytes = mBody.getBytes("utf-8");
        // Uses mBody after the cmdUser append, so the count includes the user value.
        int totalLength = PACKET_HEADER_FIXED_LENGTH + bodyBytes.length;

        byte[] buffer = BinaryUtils.int2BytesByLH(totalLength);

        mMessage.write(buffer);
    }

    /**
     * 添加版本号
     *
     * @throws IOException
     */
    private void appendVersion() throws IOException{

        // Only the low 8 bits of mVersion are written.
        mMessage.writeByte(mVersion);
    }

    /**
     * 添加扩展字段
     *
     * @throws IOException
     */
    private void appendExtend() throws IOException{

        byte[] buffer = BinaryUtils.int2BytesByLH(mExtend);
        mMessage.write(buffer);
    }

    /**
     * 添加CRC效验码
     *
     * @throws Exception
     */
    private void appendCheckSum() throws Exception{

        String checkSum =  BinaryUtils.CRC16CCITT(mBody, "utf-8");
        byte[] sumBytes = BinaryUtils.hexStringToBytes(checkSum);

        byte[] bytes = new byte[2];

        // At most two checksum bytes are copied, and missing ones stay zero, so the field is
        // always 2 bytes wide.
        for( int i=0; i<sumBytes.length && i<2; i++ ){
            bytes[i] = sumBytes[i];
        }

        mMessage.write(bytes);
    }
    
	/**
	 * A plain field write with no locking; the receive thread reads the field once per reply.
	 */
	public void setCallback(IDeviceSearchCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * Function : 开始广播扫描设备
	 */
	public void startSearchDevice(){
		
	    if(mPacketSendThread != null){
            try{
                // A second start on the same thread throws IllegalThreadStateException, which is
                // caught and only printed.
                mPacketSendThread.start();
            }catch (Throwable e) {
                e.printStackTrace();
            }  
	    }
	    
	    if(mPacketReceiveThread != null){
            try{
                mPacketReceiveThread.start();
            }catch (Throwable e) {
                e.printStackTrace();
            }   
	    }
		
	}
	
	/**
	 * Function : 停止广播扫描设备
	 */
	public void stopSearchDevice(){

        // Flags are set before the close, so the exception close raises in the blocked receive
        // ends that loop.
        if(mPacketReceiveThread != null){
            mPacketReceiveThread.stopReceive();
        }
        if(mPacketSendThread != null){
            mPacketSendThread.stopSend();
        }
        if(mDatagramSocket != null){
            mDatagramSocket.close();
        }			

        // After this, startSearchDevice finds nothing to start; a new instance is needed to search
        // again.
        mPacketReceiveThread = null;
        mPacketSendThread = null;
        mDatagramSocket = null;

	}
	
    /**
     * Function : 接收发送设备的广播消息
     *
     */
	class PacketReceiveThread extends Thread{
	
        /**
         * Volatile: written from the calling thread, read here.
         */
        private volatile boolean mStop = false;
		
        public PacketReceiveThread() {	
            setName("DeviceSearch-ReceiveThread");
        }
        
        public void stopReceive(){
           mStop = true;
        }

        @Override
        public void run() {
			
            // receive blocks, so mStop is only seen after a datagram arrives or the socket is
            // closed.
            while(!mStop){
            	

                try{
                    
                    DatagramPacket packet = null;
                    // A fresh 1024-byte buffer per reply; getData returns the whole array, not
                    // just getLength bytes.
                    byte[] inBuff = new byte[1024];
                    packet = new DatagramPacket(inBuff, inBuff.length);
                    
                    mDatagramSocket.receive(packet);
                    
                    // A reply arriving after stopReceive is dropped unparsed.
                    if(mStop == true){
                    	break;
                    }
                    
                    LogTrackingObject tracingObject = new LogTrackingObject(TAG);
                    
                    UdpReceivePacket receivePacket = new UdpReceivePacket(packet.getData(), tracingObject);
                    receivePacket.parsePacket();

                    // Parses the body that parsePacket extracted; a null result skips the callback
                    // but is still passed to handleDeviceSearchPacket.
                    BroadcastDeviceInfo deviceBasicInfo = receivePacket.parseBody(receivePacket.body);
                    
                    if(deviceBasicInfo != null && mCallback != null){
                    	// Runs on this receive thread; an exception thrown here is caught below
                    	// and skips handleDeviceSearchPacket for that reply.
                    	mCallback.onReceiveDevice(deviceBasicInfo);
                    }
                    
                    /*
                     * 打印调试信息
                     */
                    tracingObject.toLogString();

                    DeviceDataHandle.getInstance().handleDeviceSearchPacket(deviceBasicInfo);
                    
                }catch (Exception e){
                	Debugger.logD(TAG, "DeviceConnect Packet Reciver Error : " + e.toString());
                }				

            }
			
        }

    }
    
    /**
     * Function : 发送扫描设备广播包
     *
     */
    class PacketSendThread extends Thread{

        private volatile boolean mStop;
        
        public PacketSendThread(){	
        	this.mStop = false;
            setName("DeviceSearch-SendThread");
        }
		
		public void stopSend(){
           this.mStop = true;
        }

        @Override
        public void run() {
        	
        	// The packet was built in the constructor; its bytes are read once here and resent
        	// unchanged.
        	byte[] b = mBaos.toByteArray();
        	
            while(!mStop){

                try{
                    
                    DatagramPacket packet = new DatagramPacket(b, b.length, mBroadAddress, BROADCAST_INT_PORT);
                    mDatagramSocket.send(packet);

                    Debugger.logD(TAG, "Send Packet OK, body is " + mBody +", data length is " + b.length);	
                    // When send throws, the catch does not sleep and the loop tries again at once;
                    // after stopSearchDevice the flag is already set, so the loop ends.
                    Thread.sleep(PACKET_SEND_PERIOD);
                     
                }catch (Exception e){
                	// An interrupted sleep also lands here, after which the loop rechecks mStop.
                	Debugger.logD(TAG, "Send Packet Error " );
                }				

            }
			
        }

    }

}
