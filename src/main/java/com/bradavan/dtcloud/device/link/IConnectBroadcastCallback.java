/*
 * Receives each parsed device broadcast reply found while a connect broadcast is running.
 */
package com.bradavan.dtcloud.device.link;

import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

public interface IConnectBroadcastCallback {
    /**
     * 当收到了连接广播时被调用
     *
     * @param info 接收设备信息类
     */
    public void onReceiveDevice(BroadcastDeviceInfo info);
}
