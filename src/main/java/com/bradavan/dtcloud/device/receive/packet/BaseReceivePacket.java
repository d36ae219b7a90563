/*
 * Holds the type and version the parsers assign; types (0 to 2) and versions (100 to 102) use
 * separate ranges, and both fields start at their NONE value until a parser sets them.
 */
package com.bradavan.dtcloud.device.receive.packet;

public class BaseReceivePacket {

    // 未知设备
    public static final int TYPE_NONE = 0;
    // 智能插座
    public static final int TYPE_SMART_PLUG = 1;
    // 通用设备
    public static final int TYPE_GENERAL_DEVICE = 2;

    // 无版本（未知版本）
    public static final int VERSION_NONE = 100;
    // 通用设备版本1（非t开头的十六进制字符串数据）
    public static final int VERSION_GENERAL_DEVICE_ONE = 101;
    // 通用设备版本2（t开头、带MD5校验的数据）
    public static final int VERSION_GENERAL_DEVICE_TWO = 102;

    // 设备类型
    public int mType = TYPE_NONE;
    // 设备版本
    public int mVersion = VERSION_NONE;
}
