package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查App更新
 */
public class PostCheckUpdate extends BasePostRequest
{
    /**
     * Asks whether a newer app version exists. The reply has no errcode: result, update, news and
 * url_direct, all strings.
     */
    private String mLocalVersionCode;

    /**
     * 检查App更新
     *
     * @param localVersionCode：本地版本号
     */
    public PostCheckUpdate(String localVersionCode)
    {
        mLocalVersionCode = localVersionCode;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "product/check_update";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        // The same five common keys as the other requests here, then this request's own.
        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", getMac());
        paramsMap.put("version", getVersion());
        // rtime is milliseconds as a decimal string. It is part of the signed set, so every call's
        // sign differs.
        paramsMap.put("rtime", System.currentTimeMillis() + "");
        paramsMap.put("platform", "1");
        // Sent as given. A null here goes into the map and into the sign.
        paramsMap.put("version_code", mLocalVersionCode);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
