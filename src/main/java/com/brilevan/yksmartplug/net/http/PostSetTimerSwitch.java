package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置定时总开关
 */
public class PostSetTimerSwitch extends BasePostRequest
{
    /**
     * Turns one timer's main switch on (1) or off (0).
     */
    private String mUid;
    private String mToken;
    private String mTimerId;
    private String mTimerSwitch;

    /**
     * 设置定时总开关
     *
     * @param uid
     * @param token
     * @param timerId：定时ID
     * @param timerSwitch：1开 0关
     */
    public PostSetTimerSwitch(String uid, String token, String timerId, String timerSwitch)
    {
        mUid = uid;
        mToken = token;
        mTimerId = timerId;
        mTimerSwitch = timerSwitch;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/set_timer_switch";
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
        // "1" for on and "0" for off, as a string, under the key "switch".
        paramsMap.put("switch", mTimerSwitch);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
