/*
 * Routes raw device bytes arriving over UDP broadcast, TCP and MQTT to a single shared instance.
 * Each payload is turned into a parsed packet and handed to every filter in a fixed list. UDP
 * packets of protocol type 12 go to the registered firmware-upgrade callbacks instead of the
 * filters. MQTT remote-online notices go to DeviceStateManager instead. The scan, connect and
 * search handlers mark a device as nearby and online by its MAC and IP. Each handle method catches
 * every Throwable and prints it, so a malformed packet does not reach the caller.
 */
package com.bradavan.dtcloud.device.receive;

import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.receive.filter.DeviceDataFilter;
import com.bradavan.dtcloud.device.receive.filter.GeneralDeviceDataFilter;
import com.bradavan.dtcloud.device.receive.filter.SmartPlugDataFilter;
import com.bradavan.dtcloud.device.receive.packet.MqttReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.TcpReceivePacket;
import com.bradavan.dtcloud.device.receive.packet.UdpReceivePacket;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备数据处理方法
 */
public class DeviceDataHandle {
    /**
     * Built lazily by getInstance(); the null check inside the lock stops two threads from each
     * creating an instance, and volatile lets no thread see it half built.
     */
    private static volatile DeviceDataHandle mInstance;

    /**
     * CopyOnWriteArrayList lets onFirmwareData iterate while other threads add or remove
     * callbacks, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DTIFirmwareUpgradeCallback> mFirmwareUpgradeCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Filled only in the constructor. Every packet that reaches the filters is passed to each of
     * them in insertion order: the general filter first, then the smart-plug filter.
     */
    private ArrayList<DeviceDataFilter> mDeviceDataFilters = new ArrayList<>();

    /**
     * Private so that getInstance is the only way to build the handler and its filter list.
     */
    private DeviceDataHandle() {
        //通用数据接收Filter
        mDeviceDataFilters.add(new GeneralDeviceDataFilter());
        //智能插座k文本数据接收Filter
        mDeviceDataFilters.add(new SmartPlugDataFilter());
    }

    public static DeviceDataHandle getInstance() {
        if (mInstance == null) {
            synchronized (DeviceDataHandle.class) {
                if (mInstance == null) {
                    mInstance = new DeviceDataHandle();
                }
            }
        }
        return mInstance;
    }

    /**
     * The contains check stops a callback from being registered twice, which would notify it twice
     * per firmware packet.
     */
    public void addFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
        if (!mFirmwareUpgradeCallbacks.contains(callback)) {
            mFirmwareUpgradeCallbacks.add(callback);
        }
    }

    /**
     * Removing a callback that was never added does nothing.
     */
    public void removeFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback) {
        mFirmwareUpgradeCallbacks.remove(callback);
    }

    /**
     * 当接收到升级的固件的数据时回调此方法
     */
    public void onFirmwareData(BroadcastDeviceInfo deviceBasicInfo) {
        // Runs the callbacks on the calling thread in registration order. This method has no catch
        // of its own, so an exception from one callback stops the loop; when called from
        // handleBroadcastPacket, the catch there prints it.
        for (DTIFirmwareUpgradeCallback callback : mFirmwareUpgradeCallbacks) {
            DTFirmwareUpgradeResult upgradeResult = DTFirmwareUpgradeResult.instance(deviceBasicInfo);
            callback.onFirmwareData(upgradeResult);
        }
    }

    /**
     * 用来分发处理UDP广播过来的数据
     */
    public void handleBroadcastPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            UdpReceivePacket udpReceivePacket = new UdpReceivePacket(data, logTrackingObject);
            udpReceivePacket.parsePacket();
            // Type 12 is the firmware upgrade packet. Such packets never reach the filters.
            if (udpReceivePacket.protocolType == 12) {
                //如果是固件升级数据包
                try {
                    BroadcastDeviceInfo deviceBasicInfo = udpReceivePacket.parseBody(udpReceivePacket.body);
                    // parseBody may return null, in which case nothing is logged or dispatched.
                    if (deviceBasicInfo != null) {
                        // The body is decoded as UTF-8 only for the debug log line.
                        String body = new String(udpReceivePacket.body, "utf-8");
                        Debugger.logD("onFirmwareData", "Firmware Data: " + body);
                        onFirmwareData(deviceBasicInfo);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // Every non-firmware broadcast is offered to all filters in list order.
                for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                    dataFilter.handleBroadcastPacket(logTrackingObject, udpReceivePacket);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 用来分发处理TCP接收到的数据
     */
    public void handleTcpPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            TcpReceivePacket tcpReceivePacket = new TcpReceivePacket(data);
            tcpReceivePacket.parsePacket();
            // TCP packets have no special type; all of them go to the filters.
            for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                dataFilter.handleTcpPacket(logTrackingObject, tcpReceivePacket);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理MQTT代理服务器推送过来的信息
     */
    public void handleMqttPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            MqttReceivePacket mqttReceivePacket = new MqttReceivePacket(data);
            mqttReceivePacket.parsePacket();
            // Online notices are decoded from the whole raw data, not the parsed body, as
            // key$value text using the platform default charset. A pair without "$" throws, and
            // the catch below prints it.
            if (mqttReceivePacket.mType == MqttReceivePacket.TYPE_REMOTE_ONLINE_NOTICE) {
                // 设备在线状态更新
                DeviceOnlineNoticeData receiveData =
                        DeviceOnlineNoticeData.obtainDeviceResult(new String(data));
                DeviceStateManager.getInstance().updateRemoteStateMsg(receiveData);
            } else {
                for (DeviceDataFilter dataFilter : mDeviceDataFilters) {
                    dataFilter.handleMqttPacket(logTrackingObject, mqttReceivePacket);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备联网包处理
     */
    public void handleDeviceConnectPacket(BroadcastDeviceInfo deviceInfo) {
        // A null info is ignored. A null module IP makes getHostAddress throw, which is printed,
        // and the device is not marked online.
        if (deviceInfo != null) {
            try {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(
                        deviceInfo.getMac(), deviceInfo.getModuleIp().getHostAddress());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设备扫描数据包处理
     */
    public void handleDeviceScanPacket(byte[] data, LogTrackingObject logTrackingObject) {
        try {
            // Unlike handleBroadcastPacket, there is no protocol-type check here: the body is
            // always read as device info.
            UdpReceivePacket receivePacket = new UdpReceivePacket(data, logTrackingObject);
            receivePacket.parsePacket();
            BroadcastDeviceInfo deviceInfo = receivePacket.parseBody(receivePacket.body);
            if (deviceInfo != null) {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfo.getMac(), deviceInfo.getModuleIp().getHostAddress());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备搜索数据包处理
     */
    public void handleDeviceSearchPacket(BroadcastDeviceInfo deviceInfo) {
        // Does the same work as handleDeviceConnectPacket.
        if (deviceInfo != null) {
            try {
                DeviceStateManager.getInstance().broadcastMakeNearStateOnline(deviceInfo.getMac(),
                        deviceInfo.getModuleIp().getHostAddress());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
