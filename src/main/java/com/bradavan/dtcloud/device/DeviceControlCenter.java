/*
 * Keeps the app-wide state for local device communication in static fields: a UDP server that
 * receives device notices, a UDP scanner, a flag that pauses scanning while a device is being
 * joined over Wi-Fi, and a list of message listeners. init must run first because it sets the
 * context and creates the listener list that the other methods use; it also registers the network
 * observer and starts both UDP services if Wi-Fi is up. On each network broadcast the observer
 * starts or stops the UDP services and tells DeviceStateManager to refresh or clear device states.
 * Device messages reach onMessageReceive and go to every registered callback.
 */
package com.bradavan.dtcloud.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtcloud.device.scan.DeviceScanBroadcast;
import com.bradavan.dtcloud.net.NetWorkBroadcast;
import com.bradavan.dtcloud.net.NetworkStateObserver;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.WifiUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备控制中心，基础通信的统一控制点，提供以下功能<br>
 * 1，统一管理网络状态，包括对扫描到的局域网设备的通知的接受，切换通知，Wifi连接断开通知等<br>
 * 2，统一接收设备消息并向外分发<br>
 */
public class DeviceControlCenter {
    /**
     * Null until init runs; it is the context handed to every WifiUtils check below.
     */
    private static Context mContext = null; //应用上下文环境
    private static DeviceNoticeBroadcastServer mDeviceBroadcastServer = null; //接收设备广播报文的UDP服务
    private static DeviceScanBroadcast mDeviceScanBroadCast = null; //向设备扫描是否在同一网络下的UDP服务
    /**
     * Volatile so a value written by setConnectingDevice is seen when the observer reads it from
     * another thread.
     */
    private static volatile boolean isConnectingDevice = false; //标识是否正在通过WIFI连接设备
    /**
     * Copy-on-write, so onMessageReceive can iterate while callbacks are added or removed without
     * a ConcurrentModificationException. It is null until init creates it.
     */
    private static CopyOnWriteArrayList<DTIDeviceMessageCallback> mDeviceMessageCallbacks = null; //向外分发设备消息的接口

    /**
     * 处理网络通知变化的接口
     */
    private static NetworkStateObserver mNetworkStateObserver = new NetworkStateObserver(){
        @Override
        public void onNetworkStateReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StringBuffer sbLog = new StringBuffer();
            sbLog.append("------action : " + action);
            // A supplicant connect or disconnect changes no state; only the action name is logged.
            if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if(connected){
                    //Supplicant Connected
                }else{
                    //Supplicant Disconnected
                }
            }else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a Wi-Fi network starts or stops the LAN services and clears near states.
                // The online check after this block runs for every network type carried by this
                // action.
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    if(networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                        // Wifi Connected
                        sbLog.append("------TYPE_WIFI Connected");
                        // LAN discovery only makes sense on Wi-Fi, so both UDP services start on
                        // connect and stop on loss.
                        // Scanning stays paused while a device is being joined.
                        if(!isConnectingDevice){
                            DeviceControlCenter.startScanDevice();
                        }
                        DeviceControlCenter.startDeviceBroadcastReceiveServer();
                    }else{
                        // Wifi Disconnected
                        sbLog.append("------TYPE_WIFI Disconnected");
                        DeviceControlCenter.stopScanDevice();
                        DeviceControlCenter.stopDeviceBroadcastReceiveServer();
                        // Once Wi-Fi drops, LAN reachability is unknown, so every device's near
                        // state is set off.
                        DeviceStateManager.getInstance().allDeviceNearStateOff();
                    }
                }
                if(true == WifiUtils.isOnline(mContext)){
                    // Network Connected
                    sbLog.append("------Network Connected");
                    // For this action a working connection always triggers a remote fetch, even
                    // when some devices are already remote-on.
                    DeviceStateManager.getInstance().getDeviceStateFromRemote();
                }else{
                    // Network Disconnected
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().allDeviceRemoteStateOff();
                }
            }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                if(true == WifiUtils.isOnline(mContext)){
                    // Network Connected
                    sbLog.append("------Network Connected");
                    boolean allRemoteStateOff =  DeviceStateManager.getInstance().isAllDeviceRemoteStateOff();
                    // A fetch happens only when every device is remote-off. A connectivity
                    // broadcast that arrives while any device is still remote-on triggers no
                    // request.
                    if(true == allRemoteStateOff){
                        DeviceStateManager.getInstance().getDeviceStateFromRemote();
                    }
                }else{
                    // Network Disconnected
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().allDeviceRemoteStateOff();
                }
            }else{
                // Any other action is handled the same way as CONNECTIVITY_ACTION.
                if(true == WifiUtils.isOnline(mContext)){
                    // Network Connected
                    sbLog.append("------Network Connected");
                    boolean allRemoteStateOff =  DeviceStateManager.getInstance().isAllDeviceRemoteStateOff();
                    if(true == allRemoteStateOff){
                        DeviceStateManager.getInstance().getDeviceStateFromRemote();
                    }
                }else{
                    // Network Disconnected
                    sbLog.append("------Network Disconnected");
                    DeviceStateManager.getInstance().allDeviceRemoteStateOff();
                }
            }
            // One log line per broadcast, holding the action and each branch taken.
            Debugger.logD("onNetworkStateReceive", sbLog.toString());
        }
    };

    /**
     * Calling init again replaces the listener list, which drops every callback already
     * registered.
     */
    public static void init(Context context){
        mContext = context;
        mDeviceMessageCallbacks = new CopyOnWriteArrayList<DTIDeviceMessageCallback>();
        NetWorkBroadcast.getInstance(context).addNetworkStateObserver(mNetworkStateObserver);
        startScanDevice();
        startDeviceBroadcastReceiveServer();
    }

    public static boolean isConnectingDevice(){
        return isConnectingDevice;
    }
    /**
     * Setting true stops scanning at once. Setting false restarts it, but only if Wi-Fi is
     * connected at that moment, as startScanDevice requires.
     */
    public static void setConnectingDevice(boolean isConnecting){
        isConnectingDevice = isConnecting;
        if(isConnecting){
            stopScanDevice();
        }else{
            startScanDevice();
        }
    }

    /**
     * Nothing happens without Wi-Fi or when a server already exists. The stop method nulls the
     * field, so the next start builds a new server that binds its port again.
     */
    public static void startDeviceBroadcastReceiveServer(){
        if(true == WifiUtils.isWifiConnected(mContext)){

            // Wifi Connected
            if(null == mDeviceBroadcastServer){
                Debugger.logD("DeviceNoticeBroadcastServer", "startBroadcastServer");
                mDeviceBroadcastServer = new DeviceNoticeBroadcastServer();
                mDeviceBroadcastServer.startServer();
            }
        }
    }
    /**
     * The field is nulled even when it is already null, so the next start always creates a fresh
     * server.
     */
    private static void stopDeviceBroadcastReceiveServer(){
        if(null != mDeviceBroadcastServer){
            mDeviceBroadcastServer.stopServer();
            Debugger.logD("DeviceNoticeBroadcastServer", "stopBroadcastServer");
        }
        mDeviceBroadcastServer = null;
    }
    /**
     * Same guard as the receive server: Wi-Fi is required, and at most one scanner exists at a
     * time.
     */
    public static void startScanDevice(){
        if(true == WifiUtils.isWifiConnected(mContext)){
            // Wifi Connected
            if(null == mDeviceScanBroadCast){
                mDeviceScanBroadCast = new DeviceScanBroadcast();
                mDeviceScanBroadCast.startScanDevice();
            }
        }
    }
    public static void stopScanDevice(){
        if(null != mDeviceScanBroadCast){
            mDeviceScanBroadCast.stopScanDevice();
        }
        mDeviceScanBroadCast = null;
    }

    /**
     * A callback that is already in the list, by equals, is not added a second time.
     */
    public static void registerDeviceMessageCallback(DTIDeviceMessageCallback deviceMessageCallback){
        if(!mDeviceMessageCallbacks.contains(deviceMessageCallback)){
            mDeviceMessageCallbacks.add(deviceMessageCallback);
        }
    }
    /**
     * A null argument is ignored, and removing a callback that was never registered has no effect.
     */
    public static void unregisterDeviceMessageCallback(DTIDeviceMessageCallback deviceMessageCallback){
        if(null != deviceMessageCallback){
            mDeviceMessageCallbacks.remove(deviceMessageCallback);
        }
    }

    /**
     * Delivery is synchronous, on the caller's thread, in registration order. An exception thrown
     * by one callback stops delivery to the callbacks after it.
     */
    public static void onMessageReceive(String mac, byte[] messageData) {
        for(DTIDeviceMessageCallback callback : mDeviceMessageCallbacks){
            callback.onMessageReceive(mac, messageData);
        }
    }
}
