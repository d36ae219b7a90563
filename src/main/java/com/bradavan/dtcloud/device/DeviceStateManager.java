/*
 * Keeps a process-wide table of per-device state keyed by MAC, where each entry carries a near
 * flag, a remote flag and an IP. Broadcast and notice handlers write into the table through
 * get-or-create methods. Bulk methods switch a flag off across every entry, and a server response
 * that lists bound devices sets their remote flags and clears the rest. A background thread,
 * started when the singleton is built, wakes every five seconds to restart scanning and the
 * broadcast receiver and to expire stale near flags. Registered callbacks are told of online and
 * offline notices.
 */
package com.bradavan.dtcloud.device;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.device.net.TcpClient;
import com.bradavan.dtcloud.device.receive.DeviceOnlineNoticeData;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.brilevan.yksmartplug.utils.Debugger;
import com.bradavan.dtcloud.utils.LogTrackingObject;
import com.bradavan.dtcloud.utils.StringUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceStateManager {

    private static final String TAG = DeviceStateManager.class.getSimpleName();

    /**
     * Copy-on-write, so the notice methods can iterate over callbacks while others are added or
     * removed without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DTIDeviceStateCallback> mDeviceStateCallbacks = null;

    private static volatile DeviceStateManager mInstance;
    private ConcurrentHashMap<String, DeviceState> mDevicesStateMap = null;
    private DeviceStateCheckThread mDeviceStateCheckThread = null;

    /**
     * Polling period of the check thread, in milliseconds; the other two limits derive from it:
     * near validity is 30000 ms and remote validity is 60000 ms.
     */
    private static final int DEVICE_STATE_CHECK_TIME = 5000;
    private static final int DEVICE_NEAR_STATE_VALID_TIME = DEVICE_STATE_CHECK_TIME * 6;
    private static final int DEVICE_REMOTE_STATE_VALID_TIME = DEVICE_NEAR_STATE_VALID_TIME * 2;

    /**
     * Built only through getInstance, so exactly one check thread is started, on the first
     * getInstance call.
     */
    private DeviceStateManager() {
        mDeviceStateCallbacks = new CopyOnWriteArrayList<DTIDeviceStateCallback>();
        mDevicesStateMap = new ConcurrentHashMap<String, DeviceState>();
        mDeviceStateCheckThread = new DeviceStateCheckThread();
        mDeviceStateCheckThread.start();
    }

    /**
     * Double-checked locking; mInstance is volatile, so the outer null check sees only a fully
     * built instance.
     */
    public static DeviceStateManager getInstance() {
        if (mInstance == null) {
            synchronized (DeviceStateManager.class) {
                if (mInstance == null) {
                    mInstance = new DeviceStateManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The contains check keeps one registration per callback, so a repeated add does not cause
     * duplicate notifications.
     */
    public void addDeviceStateCallbacks(DTIDeviceStateCallback callback) {
        if (!mDeviceStateCallbacks.contains(callback)) {
            mDeviceStateCallbacks.add(callback);
        }
    }

    public void removeDeviceStateCallbacks(DTIDeviceStateCallback callback) {
        mDeviceStateCallbacks.remove(callback);
    }

    /**
     * Returns the live map rather than a copy; puts made by callers, such as the remote response
     * handler, go straight into the shared table.
     */
    public Map<String, DeviceState> getDevicesStateMap() {
        return mDevicesStateMap;
    }
    
    public void putDeviceState(String mac, DeviceState deviceState) {
    	mDevicesStateMap.put(mac, deviceState);
    }

    /**
     * Returns null for an empty MAC or an unknown device; callers must null-check the result.
     */
    public DeviceState getDevicesState(String mac) {
        DeviceState state = null;
        if (StringUtils.isEmpty(mac)) {
            return state;
        }
        try {
            state = mDevicesStateMap.get(mac);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return state;
    }

    public void removeDevicesState(String mac) {
        if (StringUtils.isEmpty(mac)) {
            return;
        }
        try {
            mDevicesStateMap.remove(mac);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Reads the MAC from key k1 and the remote flag from key k5. A k5 of "1" sets the flag on and
     * "0" sets it off. Any other value leaves the flag unchanged but still registers a new entry.
     * Synchronized with broadcastMakeNearStateOnline, so the two get-or-create paths cannot both
     * insert an entry for the same MAC.
     */
    public synchronized void updateRemoteStateMsg(DeviceOnlineNoticeData receiveData) {
        String mac = null;
        String k5 = null;
        mac = receiveData.get("k1");
        k5 = receiveData.get("k5");
        DeviceState oldState = mDevicesStateMap.get(mac);
        boolean exist = true;
        if (oldState == null) {
            oldState = new DeviceState();
            oldState.setMac(mac);
            exist = false;
        }
        if (k5.equals("1")) {
            oldState.setRemoteState(DeviceState.REMOTE_STATE_ON);
        } else if (k5.equals("0")) {
            oldState.setRemoteState(DeviceState.REMOTE_STATE_OFF);
        }
        // A new entry is inserted only after its remote flag is set, so other threads never see it
        // half configured.
        if (!exist) {
            mDevicesStateMap.put(mac, oldState);
        }
    }

    /**
     * Ignores an empty MAC. Otherwise it creates the entry if needed and marks it near online, the
     * state that the check thread later expires.
     */
    public synchronized void broadcastMakeNearStateOnline(String mac, String ip) {
        if (StringUtils.isEmpty(mac)) {
            return;
        }
        DeviceState deviceState = mDevicesStateMap.get(mac);
        if (deviceState == null) {
            deviceState = new DeviceState();
            deviceState.setMac(mac);
            mDevicesStateMap.put(mac, deviceState);
        }
        // An empty IP keeps the previously stored address instead of clearing it.
        if (!StringUtils.isEmpty(ip)) {
            deviceState.setIp(ip);
        }
        deviceState.setNearState(DeviceState.NEAR_STATE_ON);
    }

    public void unbindDevice(String deviceMac) {
        DeviceState deviceState = getDevicesState(deviceMac);
        if (deviceState != null) {
            deviceState.setRemoteState(DeviceState.REMOTE_STATE_OFF);
        }
    }

    /**
     * Turns every remote flag off only when setAllRemoteStateOff is true; with false it changes no
     * state.
     */
    public void unbindUserAllDevice(String uid, boolean setAllRemoteStateOff) {
        if (setAllRemoteStateOff) {
            DeviceStateManager.getInstance().allDeviceRemoteStateOff();
        }
    }

    /**
     * ConcurrentHashMap enumerations are weakly consistent, so this loop and the other bulk loops
     * tolerate concurrent inserts and removals without throwing.
     */
    public void allDeviceNearStateOff() {
        Enumeration<DeviceState> value = mDevicesStateMap.elements();
        while (value.hasMoreElements()) {
            DeviceState deviceState = value.nextElement();
            deviceState.setNearState(DeviceState.NEAR_STATE_OFF);
        }
    }

    public void allDeviceRemoteStateOff() {
        Enumeration<DeviceState> value = mDevicesStateMap.elements();
        while (value.hasMoreElements()) {
            DeviceState deviceState = value.nextElement();
            deviceState.setRemoteState(DeviceState.REMOTE_STATE_OFF);
        }
    }

    /**
     * Returns true for an empty map; otherwise it stops at the first remote-online device and
     * returns false.
     */
    public boolean isAllDeviceRemoteStateOff() {
        boolean isAll = true;

        Enumeration<DeviceState> value = mDevicesStateMap.elements();
        while (value.hasMoreElements()) {
            DeviceState deviceState = value.nextElement();
            if (deviceState.isRemoteOnline()) {
                isAll = false;
                break;
            }
        }
        return isAll;
    }

    /**
     * Only the keys of bindMacMap matter. Example: the table holds A and B, and the map holds only
     * A, so B's remote flag goes off and A's is untouched. A key mapped to null counts as absent.
     */
    public void unbindDeviceRemoteStateOff(
            HashMap<String, Integer> bindMacMap) {

        Enumeration<DeviceState> value = mDevicesStateMap.elements();
        while (value.hasMoreElements()) {
            DeviceState deviceState = value.nextElement();
            if (bindMacMap.get(deviceState.getMac()) == null) {
                deviceState.setRemoteState(DeviceState.REMOTE_STATE_OFF);
            }
        }
    }

    /**
     * Loops forever; an interrupt only cuts short the current sleep and skips that round's work,
     * and the loop continues.
     */
    private class DeviceStateCheckThread extends Thread {
        long startTime;

        @Override
        public void run() {
            Debugger.logD(TAG, "DeviceStateCheckThread start");
            startTime = System.currentTimeMillis();
            while (true) {
                try {
                    Thread.sleep(DEVICE_STATE_CHECK_TIME);
                    // Scanning is skipped while a link attempt has set the connecting flag through
                    // LinkManipulator.
                    if (!DeviceControlCenter.isConnectingDevice()) {
                        DeviceControlCenter.startScanDevice();
                    }
                    DeviceControlCenter.startDeviceBroadcastReceiveServer();
                    checkDeviceState();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Expiry is strict. Example: with the last near-on time at t, a check at t+30000 keeps the
         * device near online, and a check at t+30001 turns it off. Entries that are not near
         * online are skipped.
         */
        private void checkDeviceState() {
            Debugger.logD(TAG, "checkDeviceState");
            Enumeration<DeviceState> value = mDevicesStateMap.elements();
            long nowTime = System.currentTimeMillis();
            while (value.hasMoreElements()) {
                DeviceState deviceState = value.nextElement();
                if (deviceState.isNearOnline()) {
                    if ((nowTime - deviceState.getNearStateOnLastTime()) > DEVICE_NEAR_STATE_VALID_TIME) {
                        deviceState.setNearState(DeviceState.NEAR_STATE_OFF);
                    }
                }
            }
        }
    }

    /**
     * A null state is ignored. Otherwise each callback gets its own DTDeviceState built from the
     * entry, then the notice is logged, then queryDeviceData runs.
     */
    public void onDeviceOnlineNotice(DeviceState deviceState) {
        if (deviceState != null) {
            for (DTIDeviceStateCallback observer : mDeviceStateCallbacks) {
                observer.onDeviceOnlineNotice(DTDeviceState.instance(deviceState));
            }
            try {
                Debugger.logD("DeviceState", "OnlineNotice mac="
                        + deviceState.getMac());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            queryDeviceData(deviceState);
        }
    }

    /**
     * Observers are notified before and regardless of the null check; only the log line is
     * guarded.
     */
    public void onDeviceOfflineNotice(DeviceState deviceState) {
        for (DTIDeviceStateCallback observer : mDeviceStateCallbacks) {
            observer.onDeviceOfflineNotice(DTDeviceState.instance(deviceState));
        }
        if (deviceState != null) {
            try {
                Debugger.logD("DeviceState", "OfflineNotice mac="
                        + deviceState.getMac());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
    
    public void queryDeviceData(DeviceState deviceState) {
    }

    /**
     * Runs on the caller's thread, because run is called directly rather than from a new thread;
     * the no-argument form passes true.
     */
    public void getDeviceStateFromRemote() {
        new GetDeviceStateFromRemote(true).run();
    }

    public void getDeviceStateFromRemote(boolean refleshSwitchState) {
        new GetDeviceStateFromRemote(refleshSwitchState).run();
    }

    class GetDeviceStateFromRemote {
        private boolean isRefleshSwitchState = true;
        private String uid;
        /**
         * Anonymous listener field that refers to logTrackingObject only when a response arrives,
         * by which time the later-declared field is initialized.
         */
        private Response.Listener<JSONObject> mGetBindingDeviceListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    logTrackingObject.append("response is null");
                    logTrackingObject.toLogString();
                    return;
                }
                try {
                    String result = null;
                    // A non-string result throws ClassCastException, which lands in the catch
                    // below and is logged.
                    result = (String) response.get("result");
                    if (result.equals("1")) {
                        DeviceStateManager.getInstance().unbindUserAllDevice(
                                uid, false);

                        HashMap<String, Integer> bindMacMap = new HashMap<String, Integer>();
                        JSONArray deviceMacList = response.getJSONArray("data");
                        int count = deviceMacList.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject deviceInfo = deviceMacList
                                    .getJSONObject(i);

                            String mac = deviceInfo.getString("mac");
                            int remoteStatus = deviceInfo.getInt("status");
                            // The value is discarded, but getInt still throws when "switch" is
                            // missing or not an integer. The catch then aborts the remaining
                            // entries and skips the clearing of unlisted devices.
                            deviceInfo.getInt("switch");
                            DeviceState deviceState = getDevicesState(mac);
                            if (deviceState == null) {
                                deviceState = new DeviceState();
                                deviceState.setMac(mac);
                                getDevicesStateMap().put(mac, deviceState);

                            }
                            // The integer status from the server is stored as the remote state
                            // unchanged.
                            deviceState.setRemoteState(remoteStatus);
                            bindMacMap.put(mac, remoteStatus);
                        }
                        // Runs after the whole list is applied, so devices the server no longer
                        // lists have their remote flag turned off.
                        DeviceStateManager.getInstance()
                                .unbindDeviceRemoteStateOff(bindMacMap);
                        logTrackingObject.append("has data " + count);
                    } else if (result.equals("0")) {
                        DeviceStateManager.getInstance().unbindUserAllDevice(
                                uid, true);
                        logTrackingObject.append("no data ");
                    } else {
                        logTrackingObject.append("else result " + result);
                    }
                } catch (Throwable throwable) {
                    logTrackingObject.append("Exception : "
                            + throwable.toString());
                }
                // Reached on every non-null response, including after an exception, so the
                // accumulated log is always emitted.
                logTrackingObject.toLogString();
            }
        };

        private Response.ErrorListener mGetBindingDeviceErrorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                logTrackingObject.append("error : " + error.toString());
                logTrackingObject.toLogString();
            }
        };

        public GetDeviceStateFromRemote(boolean refleshSwitchState) {
            isRefleshSwitchState = refleshSwitchState;
        }

        public LogTrackingObject logTrackingObject = new LogTrackingObject(
                "GetDeviceStateFromRemote");

        public void run() {
        }
    }

    class GetDeviceStateFromNear {
        private DeviceState deviceState;

        public GetDeviceStateFromNear(DeviceState deviceState) {
            this.deviceState = deviceState;
        }

        private TcpClient tcpClient;

        /**
         * Updates only the near flag of the entry given to the constructor: a send error turns it
         * off, and any received data turns it on.
         */
        private TcpClient.SendListener mSendListener = new TcpClient.SendListener() {

            @Override
            public void onSendError(int errorCode) {
                deviceState.setNearState(DeviceState.NEAR_STATE_OFF);
            }

            @Override
            public void onReceiveData(String mac, String data) {
                deviceState.setNearState(DeviceState.NEAR_STATE_ON);
            }
        };

        public void run() {
            if (deviceState.getNearState() == DeviceState.NEAR_STATE_OFF) {
            }
        }
    }
}
