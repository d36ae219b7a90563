package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取设备定时
 */
public class PostGetTimer extends BasePostRequest
{
    /**
     * Lists the timers of one device, found by its MAC.
     */
    private String mUid;
    private String mToken;
    private String mDeviceMac;

    /**
     * 获取设备定时
     *
     * @param uid
     * @param token
     * @param deviceMac：设备MAC
     */
    public PostGetTimer(String uid, String token, String deviceMac)
    {
        mUid = uid;
        mToken = token;
        mDeviceMac = deviceMac;
    }

    @Override
    protected String getUrl() {
        // Returns the timers for device_mac only.
        return getUrlBase() + "device/get_timer";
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
        // device_mac picks the device. "mac" above comes from getMac() and is a separate key.
        paramsMap.put("device_mac", mDeviceMac);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
