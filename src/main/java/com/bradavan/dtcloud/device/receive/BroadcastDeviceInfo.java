/*
 * Holds a device's model, IP address, MAC, state, authorised user name and firmware upgrade result
 * as a mutable bean, which DeviceDataHandle receives from packet parsing and reads through the
 * getters.
 */
package com.bradavan.dtcloud.device.receive;

import com.bradavan.dtcloud.utils.StringUtils;

import java.net.InetAddress;

/**
 * 广播数据包对应的设备信息实体类
 */
public class BroadcastDeviceInfo {

    /**
     * 设备型号
     */
    private String type;

    /**
     * 设备的IP地址
     */
    private InetAddress moduleIp;

    /**
     * 设备mac地址
     */
    private String mac;

    /**
     * 设备状态
     */
    private int state = 0;
    /**
     * 设备的授权用户名
     */
    private String cmdUser;

    /**
     * 固件升级结果
     */
    private int firmwareResult = 0;

    public BroadcastDeviceInfo() {
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the model "plug1" as "1", so getType returns "1" for both spellings. Null, empty and
     * every other value are stored unchanged; for example, setType("plug1") gives getType() ==
     * "1".
     */
    public void setType(String type) {
        // "plug1" 型号统一映射为 "1"
        if (!StringUtils.isEmpty(type) && type.equals("plug1")) {
            this.type = "1";
        } else {
            this.type = type;
        }
    }

    public InetAddress getModuleIp() {
        return moduleIp;
    }

    /**
     * May stay null; DeviceDataHandle calls getHostAddress on this value, and a null there throws
     * inside its catch blocks.
     */
    public void setModuleIp(InetAddress moduleIp) {
        this.moduleIp = moduleIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCmdUser() {
        return cmdUser;
    }

    public void setCmdUser(String cmdUser) {
        this.cmdUser = cmdUser;
    }

    public int getFirmwareResult() {
        return firmwareResult;
    }

    public void setFirmwareResult(int firmwareResult) {
        this.firmwareResult = firmwareResult;
    }
}
