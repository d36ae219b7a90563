/*
 * Wraps a raw MQTT payload and classifies it by its first byte as smart plug, remote-online
 * notice, or general device with a version.
 */
package com.bradavan.dtcloud.device.receive.packet;

public class MqttReceivePacket extends BaseReceivePacket {

    /**
     * 公网设备的远程控制上线指令 k0$6
     */
    public static final int TYPE_REMOTE_ONLINE_NOTICE = 3;
    // 包类型（隐藏父类的同名字段）
    public int mType;
    // 信息
    public byte[] mData;

    public MqttReceivePacket(byte[] data) {
        this.mData = data;
    }

    /**
     * 根据第一个字节来区分智能插座和通用设备的包
     */
    public void parsePacket() {
        // An empty mData throws ArrayIndexOutOfBoundsException; a "k0$6" prefix overrides
        // TYPE_SMART_PLUG.
        if (mData[0] == (byte) 'k') {
            mType = TYPE_SMART_PLUG;
            String strMqttData = new String(mData);
            if (strMqttData.startsWith("k0$6")) {
                mType = TYPE_REMOTE_ONLINE_NOTICE;
            }
        } else {
            mType = TYPE_GENERAL_DEVICE;
            if(mData[0] == (byte)'t'){
                mVersion = VERSION_GENERAL_DEVICE_TWO;
            }else{
                mVersion = VERSION_GENERAL_DEVICE_ONE;
            }
        }
    }

}
