package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加/修改设备定时
 */
public class PostEditTimer extends BasePostRequest
{
    /**
     * Adds or edits a timer; the reply's id names the timer.
     */
    private String mUid;
    private String mToken;
    private String mTimerId;
    private String mDeviceType;
    private String mDeviceMac;
    private String mOpenTime;
    private String mOpenSwitch;
    private String mCloseTime;
    private String mCloseSwitch;
    private String mDays;

    /**
     * 添加/修改设备定时
     *
     * @param uid
     * @param token
     * @param timerId：定时ID
     * @param deviceType：产品类型
     * @param deviceMac：设备MAC
     * @param openTime
     * @param openSwitch
     * @param closeTime
     * @param closeSwitch
     * @param days：重复的星期
     */
    public PostEditTimer(String uid, String token, String timerId, String deviceType, String deviceMac, String openTime, String openSwitch, String closeTime, String closeSwitch, String days)
    {
        // All ten arguments are Strings, so swapped open and close values compile without
        // complaint. Keep the order.
        mUid = uid;
        mToken = token;
        mTimerId = timerId;
        mDeviceType = deviceType;
        mDeviceMac = deviceMac;
        mOpenTime = openTime;
        mOpenSwitch = openSwitch;
        mCloseTime = closeTime;
        mCloseSwitch = closeSwitch;
        mDays = days;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/edit_timer";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        // The same five common keys as the other requests here, then this request's own.
        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", getMac());
        paramsMap.put("version", getVersion());
        paramsMap.put("rtime", System.currentTimeMillis() + "");
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        // The server's timer id, kept locally as timingId.
        paramsMap.put("id", mTimerId);
        paramsMap.put("type", mDeviceType);
        // device_mac names the plug. It is a separate key from "mac" above, which comes from
        // getMac().
        paramsMap.put("device_mac", mDeviceMac);
        paramsMap.put("openTime", mOpenTime);
        paramsMap.put("openSwitch", mOpenSwitch);
        paramsMap.put("closeTime", mCloseTime);
        paramsMap.put("closeSwitch", mCloseSwitch);
        // The repeat weekdays, with the same meaning as DeviceTimerTable.timingDate.
        paramsMap.put("days", mDays);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
