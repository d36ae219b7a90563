package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取天气
 */
public class PostGetWeather extends BasePostRequest
{
    /**
     * Gets the weather at a location, given as "lng,lat".
     */
    private String mUid;
    private String mToken;
    private String mLocation;

    /**
     * 获取天气
     *
     * @param uid
     * @param token
     * @param location：经度,纬度
     */
    public PostGetWeather(String uid, String token, String location)
    {
        mUid = uid;
        mToken = token;
        mLocation = location;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "weather/get_weather";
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
        // Longitude first: longitude 10.5 and latitude 20.25 go as "10.5,20.25".
        paramsMap.put("location", mLocation);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
