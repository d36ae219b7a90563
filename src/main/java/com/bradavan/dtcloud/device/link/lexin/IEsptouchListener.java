package com.bradavan.dtcloud.device.link.lexin;

/**
 * the callback of task listener when
 * the device information is gain
 * callback如有回调，则证明收到了UDP广播
 * 然后可以开始进行后续的连接流程
 */
public interface IEsptouchListener {

    /**
     * when the device  information is gain, do something
     */
    void onEsptouchResultAdded(IEsptouchResult result);
}
