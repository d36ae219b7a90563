/*
 * Logs in through a third-party account via new/user/third_login. The openid given at construction
 * is sent with the common fields, a fresh timestamp and a fixed type of 4, and every entry is
 * signed.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方登录
 */

public class PostOtherLogin extends BasePostRequest
{
    /**
     * Starts as an empty string; the constructor replaces it with the caller's openid, which may
     * be null.
     */
    private String mOpenid = "";

    /**
     * 第三方登录
     *
     * @param openid：第三方平台的openid
     */
    public PostOtherLogin(String openid)
    {
        try
        {
            mOpenid = openid;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/third_login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("openid", mOpenid);
        // Constant type value; it is part of the signed text like every other entry.
        paramsMap.put("type", "4");
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
