/*
 * Broadcasts a fixed discovery datagram on the LAN every ten seconds and passes each datagram
 * received back to DeviceDataHandle. The constructor resolves the broadcast address and opens one
 * DatagramSocket that both worker threads share. The send thread builds the packet once into mBaos
 * and resends it, while the receive thread blocks on the same socket. startScanDevice starts both
 * threads. stopScanDevice sets their stop flags, closes the socket and drops all three references,
 * so an instance can scan only once.
 */
package com.bradavan.dtcloud.device.scan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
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
 * Function : 扫描设备的Udp包
 * 
 * 1.在局域网内发送字符串UDP广播包"cmd$1"，目的端口默认为8090
 * 2.广播包内容不加密
 */
public class DeviceScanBroadcast{

	private final String TAG = DeviceScanBroadcast.class.getSimpleName();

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
	private final int PACKET_SEND_PERIOD = 10 * 1000;
	
    /**
     * Header的定长累计 2byte short + 1byte 版本 + 4byte int + 2byte CRC + 4byte int
     */
    private final int PACKET_HEADER_FIXED_LENGTH = 13;
	
    /**
     * Created in the constructor and started by startScanDevice; stopScanDevice nulls them, after
     * which startScanDevice finds nothing to start.
     */
    private PacketSendThread mPacketSendThread;
    private PacketReceiveThread mPacketReceiveThread;
    
    /**
     * 数据包流操作相关
     */
    private ByteArrayOutputStream mBaos;
    /**
     * Writes into mBaos, so the append methods called in sequence place each header field directly
     * after the previous one.
     */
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
    private short mProtocolType = 5;
    
    /**
     * 包体
     */
    private String mBody = "cmd$1";
    
    /**
     * 版本号
     */
    private int mVersion = 1;
    
    /**
     * 扩展字段
     */
    private int mExtend = 0;
	

    public DeviceScanBroadcast(){
        try{

            mBaos = new ByteArrayOutputStream();
            mMessage = new DataOutputStream(mBaos);

            // If this or the socket creation throws, the catch leaves the socket and both threads
            // null, and start and stop then skip them.
            mBroadAddress = getBroadcastAddress();

            mDatagramSocket = new DatagramSocket();
            // Without this flag the system rejects sends to a broadcast address such as
            // 255.255.255.255.
            mDatagramSocket.setBroadcast(true);

            mPacketReceiveThread = new PacketReceiveThread();
            mPacketSendThread = new PacketSendThread();

        }catch (Exception e){
            Debugger.logD(TAG, "Init Error");
        }            
    }			

    /**
     * 获取Android中的广播地址
     */
    public InetAddress getBroadcastAddress() throws IOException {  
        // A LAN broadcast address set on DtCloudManager takes precedence over Wi-Fi data; it is
        // read once for the check and again for the lookup.
        if (DtCloudManager.getLanBroadcastAddress() != null) return InetAddress.getByName(DtCloudManager.getLanBroadcastAddress());
        WifiManager wifi = (WifiManager) DtCloudManager.getApplicationContex().getSystemService(Context.WIFI_SERVICE);  
        DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;  
        
        InetAddress addressResult;
        
        if(wifi != null && dhcp != null) {
	        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;  
	        byte[] quads = new byte[4];  
	        // Byte k of the int, counted from the low end, becomes octet k, so the lowest byte is
	        // the first octet of the address.
	        for (int k = 0; k < 4; k++)  
	            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);  
	        addressResult = InetAddress.getByAddress(quads);
        }else{
        	// With no Wi-Fi service or no DHCP data, the limited broadcast address is used
        	// instead.
        	addressResult = InetAddress.getByName(BROADCAST_IP);
        }
        
        return addressResult;  
    }

    /**
     * Any exception is logged and swallowed; whatever was already written to mBaos stays there and
     * is what the send thread sends.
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
     * 重置包流
     */
    private void reset(){
        mBaos.reset();
    }

    /**
     * 初始化包头
     *
     * @throws Exception
     */
    private void initPacketHeader() throws Exception {

        // The call order fixes the wire layout: 2-byte type, 1-byte version, length, 2-byte CRC,
        // then extension, 13 header bytes in all as PACKET_HEADER_FIXED_LENGTH assumes; reordering
        // changes the packet.
        appendProtocolType();
        appendVersion();
        appendTotleLength();
        appendCheckSum();
        appendExtend();
    }

    private void initPacketBody() throws IOException{

        // The body follows the header with no terminator of its own; only the total length field
        // bounds it.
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
        // Counts header plus UTF-8 body bytes, e.g. "cmd$1" is 5 bytes, so the field holds 13 + 5
        // = 18.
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

        // writeByte keeps only the low 8 bits of mVersion, so a version above 255 would wrap.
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

        // The checksum covers the body only, not the header fields.
        String checkSum =  BinaryUtils.CRC16CCITT(mBody, "utf-8");
        byte[] sumBytes = BinaryUtils.hexStringToBytes(checkSum);

        byte[] bytes = new byte[2];

        // Copies at most the first two converted bytes; if fewer come back the rest stay zero, so
        // the field is always exactly 2 bytes and the 13-byte header count holds.
        for( int i=0; i<sumBytes.length && i<2; i++ ){
            bytes[i] = sumBytes[i];
        }

        mMessage.write(bytes);
    }	
    
	/**
	 * Function : 开始广播扫描设备
	 */
	public void startScanDevice(){
		
		// Locks on this so that a start and a stop running on different threads cannot interleave.
		synchronized (this) {		
		    
		    if(mPacketSendThread != null){
                try{
                    // Starting an already started thread throws IllegalThreadStateException, so a
                    // second call only prints a stack trace.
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
		
	}
	
	/**
	 * Function : 停止广播扫描设备
	 */
	public void stopScanDevice(){
		
		synchronized (this) {

            // Flags are set before the close, so the exception that close raises in the blocked
            // receive ends the loop instead of repeating.
            if(mPacketReceiveThread != null){
                mPacketReceiveThread.stopReceive();
            }
            if(mPacketSendThread != null){
                mPacketSendThread.stopSend();
            }
            if(mDatagramSocket != null){
                // Closing makes the pending receive call throw, which is what wakes the receive
                // thread.
                mDatagramSocket.close();
            }			
			
            // After this, startScanDevice has nothing to start; a new instance is needed to scan
            // again.
            mPacketReceiveThread = null;
            mPacketSendThread = null;
            mDatagramSocket = null;
		}
		
	}
	
    /**
     * Function : 接收发送设备的广播消息
     *
     */
	class PacketReceiveThread extends Thread{
		
        /**
         * Volatile: the flag is read by the thread and written from another one.
         */
        private volatile boolean mStop = false;
		
        public PacketReceiveThread() {	
            setName("DeviceScan-ReceiveThread");
        }
        
        public void stopReceive(){
           mStop = true;
        }

        @Override
        public void run() {
        	
        	Debugger.logD(TAG, hashCode() + " DeviceScan Receive Start");
        	
            // receive blocks, so mStop is only seen after a datagram arrives or the socket is
            // closed.
            while(!mStop){
            	

                try{
                    
                    DatagramPacket packet = null;
                    // Each datagram gets a fresh 1024-byte buffer; longer datagrams are cut to
                    // 1024 bytes, and getData hands on the whole array rather than getLength
                    // bytes.
                    byte[] inBuff = new byte[1024];
                    packet = new DatagramPacket(inBuff, inBuff.length);
                    
                    mDatagramSocket.receive(packet);
                    
                    // A datagram arriving after stopReceive is dropped unhandled.
                    if(mStop == true){
                    	break;
                    }
                    
                    LogTrackingObject tracingObject = new LogTrackingObject(TAG);

                    DeviceDataHandle.getInstance().handleDeviceScanPacket(packet.getData(), tracingObject);    
                    
                    /*
                     * 打印调试信息
                     */
                    tracingObject.toLogString();
                     
                }catch (Exception e){
                	// Errors, including the one from closing the socket, are logged and the loop
                	// rechecks mStop.
                	Debugger.logD(TAG, hashCode() + " DeviceScan Receive Packet Error : " + e.toString());
                }				

            }
			
        	Debugger.logD(TAG, hashCode() + " DeviceScan Receive Stop");
			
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
            setName("DeviceScan-SendThread");
        }
		
		public void stopSend(){
           this.mStop = true;
        }

        @Override
        public void run() {

        	Debugger.logD(TAG, hashCode() + " DeviceScan Send Start; " + "broadAddress is " + (mBroadAddress == null ? "" : mBroadAddress.toString()));
			
			// The packet is built here on the send thread rather than in the constructor, and its
			// bytes are captured once for every send.
			initPacketData();
			byte[] b = mBaos.toByteArray();
        	
            while(!mStop){

                try{
                    
                    DatagramPacket packet = new DatagramPacket(b, b.length, mBroadAddress, BROADCAST_INT_PORT);
                    mDatagramSocket.send(packet);

                    Debugger.logD(TAG, hashCode() + " DeviceScan Send Packet OK, body is " + mBody + ", length is " + b.length);	
                    // The flag is only checked after this sleep, so stopSend can take up to ten
                    // seconds to end the loop.
                    Thread.sleep(PACKET_SEND_PERIOD);
                     
                }catch (Throwable e){

                	Debugger.logD(TAG, hashCode() + " DeviceScan Send Packet Error: " + e.toString()); 
                	
                	try {  
                	    // Failed sends also wait a full period, so a failing send repeats every
                	    // ten seconds rather than in a tight loop.
                	    Thread.sleep(PACKET_SEND_PERIOD);                             
                	} catch (Throwable e1) {             
                	    e1.printStackTrace();           
                	} 
                }				

            }
			
        	Debugger.logD(TAG, hashCode() + " DeviceScan Send Stop");
			
        }

    }
    
}
