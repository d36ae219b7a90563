/*
 * Holds one device's MAC, IP and two independent connection states, LAN (near) and remote, each
 * unknown (-1), off (0) or on (1). A device counts as online when either state is on. Each state
 * setter compares the online value before and after under the object's lock and notifies
 * DeviceStateManager only on a transition. Setting near to on also records the current time.
 */
package com.bradavan.dtcloud.device;

/**
 * <p><b>
 * 设备状态对象<br>
 * 局域网与远程网络连接，分开存储<br>
 * </b></p>
 */
public class DeviceState {
    public static final int REMOTE_STATE_UNKNOWN = -1; //不明状态
    public static final int REMOTE_STATE_OFF = 0; //远程网络断开状态
    public static final int REMOTE_STATE_ON = 1; //远程网络连接状态

    public static final int NEAR_STATE_UNKNOWN = -1; //不明状态
    public static final int NEAR_STATE_OFF = 0; //局域网断开状态
    public static final int NEAR_STATE_ON = 1; //局域网连接状态

    private String mac;         //局域网设备MAC 地址，同一台设备唯一
    private String ip;          //设备所在的IP地址
    private int remoteState = REMOTE_STATE_UNKNOWN; //当前设备远程连接状态
    private int nearState = NEAR_STATE_UNKNOWN; //当前设备局域网连接状态
    /**
     * Milliseconds of the last setNearState(NEAR_STATE_ON) call, or 0 if there has been none.
     */
    private long nearStateOnLastTime;

    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }
    /**
     * The notice runs while this object's lock is held. For example, with near off, setting remote
     * from 1 to 0 sends an offline notice, and setting the same value again sends nothing.
     */
    public void setRemoteState(int remoteState) {
        synchronized (this) {
            boolean oldIsOnline = isOnline();
            this.remoteState = remoteState;
            boolean newIsOnline = isOnline();
            if(!oldIsOnline && newIsOnline){
                DeviceStateManager.getInstance().onDeviceOnlineNotice(DeviceState.this);
            }else if(oldIsOnline && !newIsOnline){
                DeviceStateManager.getInstance().onDeviceOfflineNotice(DeviceState.this);
            }
        }
    }
    public int getRemoteState() {
        return remoteState;
    }
    public int getNearState() {
        return nearState;
    }
    public void setNearState(int nearState) {
        synchronized (this) {
            boolean oldIsOnline = isOnline();
            this.nearState = nearState;
            // The time is refreshed on every on-setting, even when the device was already near-on.
            if(this.nearState == NEAR_STATE_ON){
                setNearStateOnLastTime(System.currentTimeMillis());
            }
            boolean newIsOnline = isOnline();
            if(!oldIsOnline && newIsOnline){
                DeviceStateManager.getInstance().onDeviceOnlineNotice(DeviceState.this);
            }else if(oldIsOnline && !newIsOnline){
                DeviceStateManager.getInstance().onDeviceOfflineNotice(DeviceState.this);
            }
        }
    }
    /**
     * The unknown state (-1) counts as not online on either side.
     */
    public boolean isOnline(){
        return nearState == NEAR_STATE_ON || remoteState == REMOTE_STATE_ON;
    }
    public boolean isNearOnline(){
        return nearState == NEAR_STATE_ON;
    }
    public boolean isRemoteOnline(){
        return remoteState == REMOTE_STATE_ON;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public long getNearStateOnLastTime() {
        return nearStateOnLastTime;
    }
    public void setNearStateOnLastTime(long nearStateOnLastTime) {
        this.nearStateOnLastTime = nearStateOnLastTime;
    }
}
