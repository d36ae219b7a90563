/*
 * Keeps a per-MAC cache of DeviceInfo and turns cloud push callbacks into JSON messages for the
 * current web page. Online and offline notices create a cache entry for an unseen MAC and set its
 * online flag. Incoming messages are split by their first byte: key-value text goes to
 * handleKData, and binary frames are parsed by DeviceUartData and dispatched by message type in
 * handleUartData. Both handlers act only for devices already in the cache and in the current
 * user's DeviceTable, so a device needs a state notice before its messages reach the page. Timer
 * replies go out through dtCallBackJs and ACTION_STATE_UPDATE messages through dtNativeCallJs.
 */
package com.brilevan.yksmartplug.device;

import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.bean.TimerBean;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.utils.Debugger;
import com.brilevan.yksmartplug.utils.MyUtils;
import com.bradavan.dtcloud.utils.StringUtils;
import com.brilevan.yksmartplug.view.webview.DtWebView;
import com.brilevan.yksmartplug.view.webview.DtWebViewManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both push callback interfaces, so one instance receives state notices and raw
 * messages and shares the same cache between them.
 */
public class DeviceInfoManager implements DTIDeviceStateCallback, DTIDeviceMessageCallback {

    /**
     * Action name sent to the page for 0x1807 replies.
     */
    private static final String GET_DELAY_TIMER = "GET_DELAY_TIMER";

    private static DeviceInfoManager mInstance = null;
    /**
     * Keyed by MAC. ConcurrentHashMap rejects null keys and values, so put with a null mac or null
     * info throws NullPointerException.
     */
    private ConcurrentHashMap<String, DeviceInfo> mDeviceInfoMap = null;
    private Gson gson;


    private DeviceInfoManager() {
        mDeviceInfoMap = new ConcurrentHashMap<String, DeviceInfo>();
        gson = new Gson();
    }

    /**
     * Lazily creates the single instance. The second null check inside the lock stops two threads
     * that both passed the first check from building two instances.
     */
    public static DeviceInfoManager getInstance() {
        if (mInstance == null) {
            synchronized (DeviceInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new DeviceInfoManager();
                }
            }
        }
        return mInstance;
    }

    public DeviceInfo getDeviceInfo(String mac) {
        DeviceInfo deviceInfo = null;

        // An empty MAC returns null without touching the map, which would throw on a null key.
        if (StringUtils.isEmpty(mac)) {
            return deviceInfo;
        }

        try {
            deviceInfo = mDeviceInfoMap.get(mac);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * No empty check here, unlike get and remove; a null mac or deviceInfo throws from the map.
     */
    public void putDeviceInfo(String mac, DeviceInfo deviceInfo) {
        mDeviceInfoMap.put(mac, deviceInfo);
    }

    public void removeDeviceInfo(String mac) {
        if (StringUtils.isEmpty(mac)) {
            return;
        }

        try {
            mDeviceInfoMap.remove(mac);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceOnlineNotice(DTDeviceState deviceState) {
        deviceStateChanged(deviceState);
    }

    @Override
    public void onDeviceOfflineNotice(DTDeviceState deviceState) {
        deviceStateChanged(deviceState);
    }

    /**
     * 设备状态改变
     *
     * @param deviceState 设备状态
     */
    private void deviceStateChanged(DTDeviceState deviceState) {
        // An unseen MAC gets a new DeviceInfo registered before the flag is set. This is what lets
        // later messages for that device pass the cache check in the handlers.
        DeviceInfo deviceInfo = getDeviceInfo(deviceState.getMac());
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setMac(deviceState.getMac());
            putDeviceInfo(deviceState.getMac(), deviceInfo);
        }
        deviceInfo.setOnline(deviceState.isOnline());
    }

    @Override
    public void onMessageReceive(String mac, byte[] data) {
        try {
            // The first byte is compared with a lowercase 'k' only. An empty array throws here,
            // and the catch below drops the message.
            if (data[0] == 'k') {
                // K 开头的数据，格式类似 k0$xxx&k1$General&k2$1 的字符串拼接，k2 表示在线状态
                DeviceKData deviceKData = DeviceKData.obtainDeviceResult(new String(data));
                handleKData(mac, deviceKData);
            } else {
                // 16进制数据
                DeviceUartData deviceUartData = new DeviceUartData(data);
                // handleUartData reads msgTypeHex and msgBodyHex from the parsed object, so
                // parsing comes first.
                deviceUartData.parseData();
                handleUartData(mac, deviceUartData);
            }
        } catch (Throwable e) {
            // Any failure in parsing or handling, including bad substrings, is only printed and
            // the message is dropped.
            e.printStackTrace();
        }
    }

    /**
     * 处理 K 开头的数据
     *
     * @param mac         设备 mac
     * @param deviceKData 设备数据
     */
    private void handleKData(String mac, DeviceKData deviceKData) {
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
        //未知设备或未绑定的设备不处理
        if (deviceInfo == null) {
            return;
        }
        // The device must also be bound to the current user, looked up by uid and MAC.
        String uid = ApplicationManager.getInstance().getCurrentUser().getUid();
        DeviceTable deviceTable = DeviceTable.getDeviceByMac(uid, mac);
        if (deviceTable == null) {
            return;
        }
        // Both k0 and k2 must be present and non-empty, or the packet is ignored.
        String type = deviceKData.get("k0");
        if (StringUtils.isEmpty(type)) {
            return;
        }
        String state = deviceKData.get("k2");
        if (StringUtils.isEmpty(state)) {
            return;
        }

        DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
        DeviceTable currentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
        //无webview、无当前控制设备或者不是当前控制设备时不处理
        if (dtWebView == null || currentDevice == null || !mac.equals(currentDevice.getMac())) {
            return;
        }

        JSONObject data = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            // Only the exact value "1" counts as online; "0", "2" or any other text is sent as 0.
            // For example, k0$x&k1$General&k2$1 produces
            // {"action":"ACTION_STATE_UPDATE","result":{"online":1}}.
            if (state.equals("1")) {
                data.put("online", 1);
            } else {
                data.put("online", 0);
            }
            result.put("action", "ACTION_STATE_UPDATE");
            result.put("result",data);
            // This path only informs the page; the cached DeviceInfo online flag is left as is.
            dtWebView.dtNativeCallJs(result.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理 16进制数据
     *
     * @param mac            设备 mac
     * @param deviceUartData 设备数据
     */
    private void handleUartData(String mac, DeviceUartData deviceUartData) {
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(mac);
        //未知设备或未绑定的设备不处理
        if (deviceInfo == null) {
            return;
        }
        String uid = ApplicationManager.getInstance().getCurrentUser().getUid();
        DeviceTable deviceTable = DeviceTable.getDeviceByMac(uid, mac);
        if (deviceTable == null) {
            return;
        }
        // Hex text, two characters per byte.
        String msgData = deviceUartData.msgBodyHex;
        if ("1808".equals(deviceUartData.msgTypeHex)) {
            /*
            0x18 0x08 是查询子项定时数据的返回
            1个字节表示定时器个数
            -----
            之后每个定时器依次为：开关、星期、时、分、ID、总开关，各1个字节
             */
            DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
            DeviceTable currentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
            //无webview 或者 无当前控制设备时不处理
            if (dtWebView == null || currentDevice == null) {
                return;
            }
            TimerBean timer = new TimerBean();
            List<TimerBean.ResultBean> resultBeenList = new ArrayList<>();
            // The count takes the first two characters. Each timer then takes six bytes, or 12
            // characters, so timer i starts at i*12+2. For i=1 the fields sit at characters 14-15
            // (switch), 16-17 (day), 18-21 (hour then minute), 22-23 (ID) and 24-25 (main switch).
            // A body shorter than 2+12*count characters throws, and the catch in onMessageReceive
            // handles it.
            int count = MyUtils.string2int(msgData.substring(0, 2));
            timer.setAction("GET_TIMER");
            timer.setState("200");
            for (int i = 0; i < count; i++) {
                TimerBean.ResultBean resultBean = new TimerBean.ResultBean();
                resultBean.setSwitchX(MyUtils.str2int2str(msgData.substring(i * 12 + 2, i * 12 + 4)));
                resultBean.setDay(MyUtils.getWeekFromByte(msgData.substring(i * 12 + 4, i * 12 + 6)));
                resultBean.setTime(MyUtils.formatTime(msgData.substring(i * 12 + 6, i * 12 + 8)) + MyUtils.formatTime(msgData.substring(i * 12 + 8, i * 12 + 10)));
                resultBean.setId(MyUtils.str2int2str(msgData.substring(i * 12 + 10, i * 12 + 12)));
                resultBean.setMainSwitch(MyUtils.str2int2str(msgData.substring(i * 12 + 12, i * 12 + 14)));
                resultBeenList.add(resultBean);
            }
            // The parsed list is stored app-wide as well as sent to the page.
            ApplicationManager.getInstance().setmCurrentTimerList(resultBeenList);
            timer.setResult(resultBeenList);

            String restltString = gson.toJson(timer);
            // Gson names the field switchX, and the page expects "switch". replace changes every
            // occurrence, which is one per timer.
            if (restltString.contains("switchX")) {
                restltString = restltString.replace("switchX", "switch");
            }
            dtWebView.dtCallBackJs(restltString);
        } else if ("1807".equals(deviceUartData.msgTypeHex)
                || "1803".equals(deviceUartData.msgTypeHex)) {
            /*
            0x18 0x07 作为 GET_DELAY_TIMER 返回
            0x18 0x03 作为 SAVE_DELAY_TIMER 返回
             */
            JSONObject jsonData = new JSONObject();
            // The config file is the product pack directory for the device type joined with the
            // device config file path.
            String filePath = ProductInfoBusiness.getInstance().getProductPackDir(deviceTable.getType()) + ProductInfoBusiness.getInstance().getDeviceConfigFilePath();
            HashMap<String, JSONObject> resultJson = DeviceJsonHelper.getResultDataForGeneralDevice(filePath, deviceUartData.msgTypeHex, deviceUartData.msgBodyHex);
            DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
            if (resultJson == null) {
                Debugger.logD("GeneralDeviceDataFilter", "resultJson null");
                return;
            } else {
                Debugger.logD("GeneralDeviceDataFilter", "resultJson : " + resultJson);
            }
            // A non-null result map always holds exactly one entry, so index 0 is that entry's
            // parameter object.
            JSONObject data = (JSONObject) resultJson.values().toArray()[0];
            try {
                if ("1807".equals(deviceUartData.msgTypeHex)) {
                    jsonData.put("action", GET_DELAY_TIMER);
                } else if ("1803".equals(deviceUartData.msgTypeHex)) {
                    jsonData.put("action", "SAVE_DELAY_TIMER");
                }
                jsonData.put("state", 200);
                jsonData.put("result", data);
                dtWebView.dtCallBackJs(jsonData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("1806".equals(deviceUartData.msgTypeHex)
                || "1805".equals(deviceUartData.msgTypeHex)) {
            /*
            0x18 0x06 是子项定时删除时返回的数据
            0x18 0x05 是子项定时编辑时返回的数据
             */
            JSONObject jsonData = new JSONObject();
            DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
            // Delete replies carry no result body. Edit replies are decoded through the config
            // like 0x1807 and 0x1803.
            if ("1806".equals(deviceUartData.msgTypeHex)) {
                try {
                    jsonData.put("action", "DELETE_TIMER");
                    jsonData.put("state", 200);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                String filePath = ProductInfoBusiness.getInstance().getProductPackDir(deviceTable.getType()) + ProductInfoBusiness.getInstance().getDeviceConfigFilePath();
                HashMap<String, JSONObject> resultJson = DeviceJsonHelper.getResultDataForGeneralDevice(filePath, deviceUartData.msgTypeHex, deviceUartData.msgBodyHex);
                if (resultJson == null) {
                    Debugger.logD("GeneralDeviceDataFilter", "resultJson null");
                    return;
                } else {
                    Debugger.logD("GeneralDeviceDataFilter", "resultJson : " + resultJson);
                }
                try {
                    JSONObject data = (JSONObject) resultJson.values().toArray()[0];
                    jsonData.put("action", "EDIT_TIMER");
                    jsonData.put("state", 200);
                    jsonData.put("result", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sends the delete or edit reply built above. If building it failed, the page still
            // gets whatever fields were put before the failure.
            dtWebView.dtCallBackJs(jsonData.toString());
        } else {
            // Any other type is decoded generically from the config's result_type and param
            // tables.
            HashMap<String, JSONObject> resultJson = DeviceJsonHelper.getResultDataForGeneralDevice(
                    ProductInfoBusiness.getInstance().getProductPackDir(deviceTable.getType())
                            + ProductInfoBusiness.getInstance().getDeviceConfigFilePath(),
                    deviceUartData.msgTypeHex, deviceUartData.msgBodyHex);
            if (resultJson == null) {
                Debugger.logD("GeneralDeviceDataFilter", "resultJson null");
                return;
            } else {
                Debugger.logD("GeneralDeviceDataFilter", "resultJson : " + resultJson);
            }

            // Name from the config's result_type mapping, such as the "type1" key shown in the
            // helper's return example.
            String resultName = (String) resultJson.keySet().toArray()[0];
            JSONObject data = (JSONObject) resultJson.values().toArray()[0];

            JSONObject resultdata = new JSONObject();
            try {
                // Every generic update marks the device online, since a frame has just arrived
                // from it.
                resultdata.put("online", 1);
                // The hex type string is parsed as decimal, e.g. "1808" becomes the number
                // 1808; a type with letters a-f throws and is caught here.
                resultdata.put("type", Integer.parseInt(deviceUartData.msgTypeHex));
                resultdata.put("value", data);
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
            if (deviceInfo != null) {
                // Cached on DeviceInfo under the result name, whether or not a page is open.
                deviceInfo.addGeneralDeviceData(resultName, resultdata);
            }
            // 如果正在显示该设备页面，则通知页面刷新
            DtWebView dtWebView = DtWebViewManager.getInstance().getCurrentWebView();
            DeviceTable currentDevice = ApplicationManager.getInstance().getCurrentControlDevice();
            // Pushed only when the page currently controls this MAC. Other devices are updated in
            // the cache silently.
            if (dtWebView != null && currentDevice != null && mac.equals(currentDevice.getMac())) {
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("action", "ACTION_STATE_UPDATE");
                    jsonData.put("result", resultdata);

                    dtWebView.dtNativeCallJs(jsonData.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
