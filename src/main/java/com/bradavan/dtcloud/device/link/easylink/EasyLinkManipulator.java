/*
 * Runs one EasyLink Wi-Fi provisioning session through a single shared instance. setConnection
 * builds a FirstTimeConfig2 from the SSID, the password and the router gateway address.
 * startconnection then starts its transmission, a 45 s timeout thread and a DeviceConnectBroadcast
 * that calls back onReceiveDevice. stopConnection ends the session, whether reached on a confirmed
 * device, on timeout or by the caller: it stops and clears the transmitter, the broadcast and the
 * timer so the next session builds fresh ones. The volatile mIsConnecting flag, shared with the
 * timer thread and the broadcast callback, gates both outcomes, and each is reported only while it
 * is still true.
 */
package com.bradavan.dtcloud.device.link.easylink;

import android.content.Context;
import android.util.Log;

import com.bradavan.dtcloud.device.link.DeviceConnectBroadcast;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;

public class EasyLinkManipulator extends LinkManipulator {
    //单例
    private static EasyLinkManipulator mInstance;
    private final String TAG = EasyLinkManipulator.class.getSimpleName();
    /**
     * 45000 ms. The timer compares elapsed time after each 3 s sleep, so after the 15th sleep it
     * has reached at least 45000 ms and expires.
     */
    private final long TIME_OUT = 45 * 1000;//easylink默认超时时间,45s;
    private String mUser;
    /**
     * Volatile because the timer thread and the broadcast callback read it while other threads set
     * it.
     */
    private volatile boolean mIsConnecting = false;
    private Context mContext = null;
    private FirstTimeConfig2 mFirstConfig2 = null;
    private EasyLinkWifiManager mEasyLinkWifiManager = null;
    private DeviceConnectBroadcast mDeviceConnectBroadcast = null;
    private TimeOutThread mTimeOutThread = null;

    private EasyLinkManipulator() {
    }

    /**
     * Created lazily, once, under the class lock; the private constructor leaves this as the only
     * way to get an instance.
     */
    public static EasyLinkManipulator getInstance() {
        if (mInstance == null) {
            synchronized (EasyLinkManipulator.class) {
                if (mInstance == null) {
                    mInstance = new EasyLinkManipulator();
                }
            }
        }

        return mInstance;
    }

    @Override
    public boolean isConnecting() {
        return mIsConnecting;
    }

    //easylink第一次连接，因为有FirstTimeConfig2，所以这里要先这是ssid、password和user，再consnect
    @Override
    public void setConnection(Context context,String ssid, String pwd,String user) {
        // The context is stored before building the config because that step reaches
        // EasyLinkWifiManager, which is created from this context.
        mContext = context;
        mUser = user;
        // If building the config throws, the exception is dropped and mFirstConfig2 keeps its
        // previous value; when that is null, startconnection sends nothing but still listens for
        // devices.
        try {
            mFirstConfig2 = getFirstTimeConfigInstance2(ssid, pwd);
        } catch (Exception ex) {
        }
    }
    @Override
    public void startconnection() {
        super.startconnection();
        // Calls made while a session is running are ignored, so repeated calls start no extra
        // timer or broadcast.
        if (!mIsConnecting) {
            mIsConnecting = true;
            //启动超时定时器
            mTimeOutThread = new TimeOutThread();
            mTimeOutThread.start();
            //启动easylink
            if (mFirstConfig2 != null) {
                try {
                    mFirstConfig2.transmitSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //启动UPD广播，用于接收设备信息
            if (mDeviceConnectBroadcast == null) {
                // The broadcast is kept until stopConnection clears it, and it reports each device
                // it hears to onReceiveDevice.
                mDeviceConnectBroadcast = new DeviceConnectBroadcast(mUser);
                mDeviceConnectBroadcast.setCallback(this);
            }
            mDeviceConnectBroadcast.startConnectDevice();

        }
    }

    @Override
    public synchronized void stopConnection() {
        super.stopConnection();
        //easylink相关
        mIsConnecting = false;
        if (mFirstConfig2 != null) {
            try {
                mFirstConfig2.stopTransmitting();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With the config nulled, a new session must call setConnection again before anything is
        // transmitted.
        mFirstConfig2 = null;
        //UDP广播相关
        if (mDeviceConnectBroadcast != null) {
            mDeviceConnectBroadcast.stopConnectDevice();
        }
        mDeviceConnectBroadcast = null;
        //定时器相关
        if (mTimeOutThread != null) {
            // The timer sees the flag at its next check, within 3 s, and exits without reporting a
            // timeout.
            mTimeOutThread.mCancel = true;
        }
        mTimeOutThread = null;
    }

    /**
     * Create the EasyLink First Time Configuration instance
     *
     * @param ssid 路由器SSID
     * @param pass 路由器密码
     * @return Instance of FirstTimeConfig2
     * @throws Exception
     */
    private FirstTimeConfig2 getFirstTimeConfigInstance2(String ssid, String pass) throws Exception {
        String deviceInput = "EMW3161";
        // The gateway address is read through EasyLinkWifiManager; the first and third constructor
        // arguments are passed as null.
        return new FirstTimeConfig2(null, pass, null,
                getWiFiManagerInstance().getGatewayIpAddress(), ssid, deviceInput);
    }

    /**
     * This method retrieves an instance of EasyLinkWifiManager single object
     *
     * @return EasyLinkWifiManager
     */
    private EasyLinkWifiManager getWiFiManagerInstance() {
        // Getting an instance of EasyLinkWifiManager
        if (null == mEasyLinkWifiManager) {
            // Created once with the context set at first use; contexts passed to later
            // setConnection calls are not used here.
            mEasyLinkWifiManager = new EasyLinkWifiManager(mContext);
        }
        return mEasyLinkWifiManager;
    }

    @Override
    public void onReceiveDevice(BroadcastDeviceInfo deviceBasicInfo) {
        //接收到了设备信息，这里对其进行检查
        //是否是当前Manipulator的连接设备
        //若是，则回调结果并停止工作
        //若不是，则交给其他的Manipulator接收处理
        //检查
        boolean connectFlag = false;
        // Devices that arrive outside a session are ignored; the listener's answer decides whether
        // the device belongs to this session.
        if (mIsConnecting) {
            if (mListener != null) {
                connectFlag = mListener.onConnect(deviceBasicInfo);
            }
        }
        //若连接，则停止连接流程
        if (connectFlag) {
            // A true answer ends the session, which also cancels the timer so that no timeout
            // follows.
            stopConnection();
        }
    }

    class TimeOutThread extends Thread {
        public volatile boolean mCancel = false;

        @Override
        public void run() {
            //超时返回连接超时异常
            long startTime = System.currentTimeMillis();
            long totalTime = 0;
            // Example: starting at t=0, cancel is checked before each 3 s sleep; after 15 sleeps
            // totalTime is at least 45000 and the loop ends.
            while (totalTime < TIME_OUT) {
                try {
                    if (mCancel) {
                        return;
                    }
                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the wait early and, unless the timer was cancelled, is
                    // handled as a timeout.
                    break;
                }
            }
            if (!mCancel) {
                Log.d(TAG, "easylink connect time out");
                //若还在接收那么回调连接超时，并停止接收
                if(mIsConnecting){
                    if (mListener != null) {
                        mListener.onConnectTimeOut();
                    }
                    //停止接收
                    stopConnection();
                }
            }
        }
    }

}
