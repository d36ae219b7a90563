/*
 * Connects a device to Wi-Fi by handing the credentials to the SmartLinkManipulator library, then
 * listening for the device's own announcement. startconnection configures the library and starts
 * it with mConnectCallBack. The library's first module report starts a DeviceConnectBroadcast and
 * a 45-second TimeOutThread. Device reports reach the listener through onReceiveDevice. An
 * accepted report, the library's timeout or the thread's timeout each end in stopConnection, which
 * stops the library, the broadcast and the timer.
 */
package com.bradavan.dtcloud.device.link.smartlink;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.link.DeviceConnectBroadcast;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;

import java.net.SocketException;
import java.net.UnknownHostException;

public class HfLinkManipulator extends LinkManipulator {

    private final String TAG = HfLinkManipulator.class.getSimpleName();
    /* input */
    private Context mContext = null;//上下文
    private String mSsid = null;//需要连接到的WiFi名称
    private String mPassword = null;//需要连接到的WiFi密码
    private String mCmdUser = null;
    private SmartLinkManipulator mSmartLinkManipulator;
    private DeviceConnectBroadcast mDeviceConnectBroadcast = null;
    private volatile boolean mIsConnecting = false;
    private TimeOutThread mTimeOutThread = null;
    private final long TIME_OUT = 45000;


    /**
     * Callbacks from the library. On its timeout the attempt is stopped before the listener hears
     * of it, the reverse of TimeOutThread's order.
     */
    SmartLinkManipulator.ConnectCallBack mConnectCallBack = new SmartLinkManipulator.ConnectCallBack() {
        @Override
        public void onConnectTimeOut() {
            stopConnection();
            if (mListener != null)
                mListener.onConnectTimeOut();
        }

        @Override
        public void onConnect(ModuleInfo moduleInfo) {
            Log.d(TAG, "onConnect");
            // The timer counts from the first report; a later report reuses it.
            if (mTimeOutThread == null) {
                mTimeOutThread = new TimeOutThread();
                mTimeOutThread.start();
            }

            // Made and started once per attempt; stopConnection nulls it so that the next
            // attempt's first report makes a new one.
            if (mDeviceConnectBroadcast == null){
                mDeviceConnectBroadcast = new DeviceConnectBroadcast(mCmdUser);
                mDeviceConnectBroadcast.setCallback(HfLinkManipulator.this);
                mDeviceConnectBroadcast.startConnectDevice();
            }
        }

        @Override
        public void onConnectOk() {

        }

    };

    private static HfLinkManipulator mInstance = null;

    /**
     * Only getInstance creates an instance.
     */
    private HfLinkManipulator() {
    }

    public static HfLinkManipulator getInstance() {
        if (mInstance == null) {
            synchronized (HfLinkManipulator.class) {
                if (mInstance == null)
                    mInstance = new HfLinkManipulator();
            }
        }
        return mInstance;
    }

    @Override
    public boolean isConnecting() {
        return mIsConnecting;
    }

    @Override
    public void setConnection(Context ctx, String ssid, String password, String user) {
        mContext = ctx;
        mSsid = ssid;
        mPassword = password;
        mCmdUser = user;
    }

    @Override
    public void startconnection() {
        super.startconnection();

        // Set before the library starts, so that onReceiveDevice accepts reports from this
        // attempt.
        mIsConnecting = true;

        mSmartLinkManipulator = SmartLinkManipulator.getInstence();


        // A setConnection error ends the attempt at once through the timeout callback, the
        // listener's only failure report; Startconnection does not run unconfigured.
        try {
            mSmartLinkManipulator.setConnection(mSsid, mPassword, mContext);
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            mConnectCallBack.onConnectTimeOut();
            return;
        }
        mSmartLinkManipulator.Startconnection(mConnectCallBack);
    }

    /**
     * Reached from the library callback, the timer thread and onReceiveDevice. The library
     * instance is kept and told to stop again on a repeat call, while the broadcast and timer are
     * dropped. The timer is only flagged and exits after its current sleep without reporting.
     */
    @Override
    public void stopConnection() {
        super.stopConnection();
        if (mSmartLinkManipulator != null) {
            mSmartLinkManipulator.StopConnection();
        }

        mIsConnecting = false;
        if (mDeviceConnectBroadcast != null) {
            mDeviceConnectBroadcast.stopConnectDevice();
            mDeviceConnectBroadcast = null;
        }

        if (mTimeOutThread != null) {
            mTimeOutThread.mCancel = true;
            mTimeOutThread = null;
        }
    }

    /**
     * Checks for a cancel before each 3-second sleep and reports a timeout at about 45 s, but only
     * while still connecting. An interrupt ends the wait early and goes to that same check.
     */
    class TimeOutThread extends Thread {
        public volatile boolean mCancel = false;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            long totalTime = 0;

            while (totalTime < TIME_OUT) {
                try {
                    if (mCancel)
                        return;

                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            if (!mCancel) {
                Log.d(TAG, "connect time out");
                if (mIsConnecting) {
                    if (mListener != null)
                        mListener.onConnectTimeOut();
                    stopConnection();
                }
            }
        }
    }

    /**
     * Reports after a stop are ignored. A false return from the listener keeps listening until a
     * timeout, while true ends the attempt.
     */
    @Override
    public void onReceiveDevice(BroadcastDeviceInfo deviceBasicInfo) {
        if (mIsConnecting) {

            boolean connectFlag = false;

            if (mListener != null) {
                connectFlag = mListener.onConnect(deviceBasicInfo);
            }

            if (connectFlag)
                stopConnection();

        }
    }

}
