/*
 * Sends a command string to a device identified by its MAC through device/notice. The caller's uid
 * and token go with it. getParams adds the common fields and a fresh timestamp and signs the whole
 * map.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 下发设备指令
 */

public class PostDeviceCmd extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mDeviceMac;        //设备mac
    private String mCmd;

    /**
     * 下发设备指令
     *
     * @param uid
     * @param token
     * @param deviceMac：设备mac
     * @param cmd：指令
     */
    public PostDeviceCmd(String uid, String token, String deviceMac, String cmd) {
        try {
            mUid = uid;
            mToken = token;
            mDeviceMac = deviceMac;
            mCmd = cmd;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/notice";
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        // Nothing in this method catches exceptions, so a failure in getMac, getVersion or signing
        // propagates to execute, which prints it and skips queuing.
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        paramsMap.put("device_mac", mDeviceMac);
        paramsMap.put("cmd", mCmd);

        // Computed over the nine entries before sign is put, so a change to any value, cmd
        // included, changes the sign.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
