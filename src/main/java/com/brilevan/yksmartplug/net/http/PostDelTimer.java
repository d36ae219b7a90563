/*
 * Sends a signed POST to device/del_timer that deletes one timer on the server. The common fields
 * (product id, getMac(), getVersion(), request time and platform "1") go in first, then uid, token
 * and the timer id, and the sign is computed last over all of them.
 */
package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 删除设备定时
 */
public class PostDelTimer extends BasePostRequest
{
    /**
     * Deletes one timer.
     */
    private String mUid;
    private String mToken;
    private String mTimerId;

    /**
     * 删除设备定时
     *
     * @param uid
     * @param token
     * @param timerId：定时ID
     */
    public PostDelTimer(String uid, String token, String timerId)
    {
        mUid = uid;
        mToken = token;
        mTimerId = timerId;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/del_timer";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", getMac());
        paramsMap.put("version", getVersion());
        // rtime is the current time in ms, so each request's parameter set, and with it the sign,
        // differs.
        paramsMap.put("rtime", System.currentTimeMillis() + "");
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        // The server takes the timer id under the plain key "id".
        paramsMap.put("id", mTimerId);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
