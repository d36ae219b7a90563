/*
 * Wraps a raw TCP payload and sets mType and mVersion from its first byte: 'k' is a smart plug,
 * 't' a version-two general device, anything else version one; an empty array throws.
 */
package com.bradavan.dtcloud.device.receive.packet;

public class TcpReceivePacket extends BaseReceivePacket {

    // 信息
    public byte[] mData;

    public TcpReceivePacket(byte[] data) {
        this.mData = data;
    }

    /**
     * 根据第一个字节来区分智能插座和通用设备的包
     */
    public void parsePacket() {
        if (mData[0] == (byte) 'k') {
            mType = TYPE_SMART_PLUG;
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
