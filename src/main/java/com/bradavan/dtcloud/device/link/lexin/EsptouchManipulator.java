/*
 * Runs one Esptouch provisioning session through a single shared instance. setConnection only
 * stores the SSID, password and user. startconnection builds an EsptouchTask with the BSSID from
 * WifiUtils and runs it on a worker thread that waits for one result. When the task reports a
 * device, the listener starts a DeviceConnectBroadcast that feeds onReceiveDevice, and it also
 * starts a 45 s timeout thread. A confirmed device, a failed task, a timeout or a caller request
 * all end in stopConnection, which interrupts the task and clears the broadcast and the timer. The
 * volatile mIsConnecting flag is shared by the worker, the timer and the broadcast callback, and
 * each of them reports only while it is still true.
 */
package com.bradavan.dtcloud.device.link.lexin;

import android.content.Context;

import com.bradavan.dtcloud.device.link.DeviceConnectBroadcast;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.WifiUtils;

import java.util.List;

public class EsptouchManipulator extends LinkManipulator {
    //单例
    private static EsptouchManipulator mInstance;
    private final String TAG = EsptouchManipulator.class.getSimpleName();
    /**
     * 45000 ms, counted from the first device result rather than from startconnection.
     */
    private final long TIME_OUT=45*1000;
    private DeviceConnectBroadcast mDeviceConnectBroadcast=null;
    /**
     * Volatile because the worker, the timer and the broadcast callback read it from their own
     * threads.
     */
    private volatile boolean mIsConnecting=false;
    private Context mContext;
    private IEsptouchTask mEsptouchTask;
    private TimeOutThread mTimeOutThread=null;
    private String mSsid;
    private String mPassword;
    private String mCmdUser;

    private EsptouchManipulator(){
    }

    public static EsptouchManipulator getInstance() {
        if (mInstance == null) {
            synchronized (EsptouchManipulator.class) {
                if (mInstance == null) {
                    mInstance = new EsptouchManipulator();
                }
            }
        }
        return mInstance;
    }

    @Override
    public boolean isConnecting(){return mIsConnecting;}

    @Override
    public void setConnection(Context context, String ssid, String pwd, String user) {
        // Nothing is sent here; the values are used by the next startconnection.
        mContext = context;
        mSsid=ssid;
        mPassword=pwd;
        mCmdUser=user;
    }

    @Override
    public void startconnection() {
        super.startconnection();

        //启动连接
        mIsConnecting=true;
        String bssid= WifiUtils.getWifiConnectedBssid(mContext);
        mEsptouchTask=new EsptouchTask(mSsid,bssid,mPassword,false,mContext);
        mEsptouchTask.setEsptouchListener(myListener);
        // The worker keeps its own task: stopConnection may null the field before the worker runs.
        final IEsptouchTask task=mEsptouchTask;
        Thread esptouTask=new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until one result arrives or the task ends; the first list entry is then
                // examined.
                List<IEsptouchResult> results= task.executeForResults(1);
                // Per IEsptouchResult, a timeout gives isCancelled false while an interrupt from
                // stopConnection gives true, so only a failed, uninterrupted run reaches the
                // timeout branch.
                IEsptouchResult result=results.get(0);
                //连接超时
                if(!result.isCancelled() && !result.isSuc()){
                    //若还在接收那么回调连接超时，并停止接收
                    if(mIsConnecting){
                        // Reached only while still connecting, so a session already ended by a
                        // confirmed device reports no timeout.
                        if (mListener != null) {
                            mListener.onConnectTimeOut();
                        }
                        //停止接收
                        stopConnection();
                    }
                }
            }
        });
        esptouTask.start();
    }

    @Override
    public void stopConnection() {
        super.stopConnection();
        //乐鑫相关
        mIsConnecting=false;
        if(mEsptouchTask!=null){
            // Interrupting marks the worker's result as cancelled, so the worker skips its timeout
            // report.
            mEsptouchTask.interrupt();
            mEsptouchTask=null;
        }
        //UDP广播相关
        if (mDeviceConnectBroadcast != null) {
            // Nulled so that the next device result creates a fresh broadcast.
            mDeviceConnectBroadcast.stopConnectDevice();
            mDeviceConnectBroadcast = null;
        }
        //定时器相关
        if (mTimeOutThread != null) {
            // The timer exits at its next 3 s check without reporting.
            mTimeOutThread.mCancel = true;
            mTimeOutThread = null;
        }
    }

    @Override
    public void onReceiveDevice(BroadcastDeviceInfo deviceBasicInfo) {
        //接收到了设备信息，这里对其进行检查
        //是否是当前Manipulator的连接设备
        //若是，则回调结果并停止工作
        //若不是，则交给其他的Manipulator接收处理
        //检查
        boolean connectFlag = false;
        // Ignored outside a session; the listener decides whether this is the device being
        // configured, and a true answer ends the session.
        if (mIsConnecting) {
            if (mListener != null) {
                connectFlag = mListener.onConnect(deviceBasicInfo);
            }
        }

        //若连接，则停止连接流程
        if (connectFlag) {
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
            // Example: cancel is checked before each 3 s sleep; after 15 sleeps the elapsed time
            // is at least 45000 ms and the loop ends.
            while (totalTime < TIME_OUT) {
                try {
                    if (mCancel) {
                        return;
                    }
                    Thread.sleep(3000);
                    totalTime = System.currentTimeMillis() - startTime;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the wait early and is then treated as a timeout unless the
                    // timer was cancelled.
                    break;
                }
            }
            if (!mCancel) {
                Debugger.logD(TAG, "connect time out");
                //若还在接收那么回调连接超时，并停止接收
                if(mIsConnecting){
                    // Reached only if mIsConnecting is still true, since the session may have
                    // ended while the thread slept.
                    if (mListener != null) {
                        mListener.onConnectTimeOut();
                    }
                    //停止接收
                    stopConnection();
                }
            }
        }
    }


    /**
     * Runs when the task reports a device; from then on the broadcast listens with the stored user
     * and the timer counts down.
     */
    private IEsptouchListener myListener= new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            //UDP广播监听
            //接收设备发来的设备信息，连接成功后停止EspTouch
            //设备信息都包含当前开启UDP广播者的uesr，由于得到刚才设置的用户即可
            if (mDeviceConnectBroadcast == null) {
                // Created on the first result and reused after that, so later results only restart
                // listening on it.
                mDeviceConnectBroadcast = new DeviceConnectBroadcast(mCmdUser);
                mDeviceConnectBroadcast.setCallback(EsptouchManipulator.this);
            }
            mDeviceConnectBroadcast.startConnectDevice();
            //连接超时检测
            if(mTimeOutThread==null){
                mTimeOutThread=new TimeOutThread();
                mTimeOutThread.start();
            }
        }
    };
}
