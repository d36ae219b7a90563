/*
 * Reads the user's profile from new/user/get_user_info. uid and token are sent with the common
 * fields and a fresh timestamp, and all seven entries are signed.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取用户信息
 */

public class PostGetUserInfo extends BasePostRequest
{
    private String mUid;
    private String mToken;

    /**
     * 获取用户信息
     *
     * @param uid
     * @param token
     */
    public PostGetUserInfo(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/get_user_info";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // On an exception the map is returned unsigned, or partly filled, after the stack trace is
        // printed.
        try{
            String mMac = getMac();
            String mVersion = getVersion();
            String mRtime = System.currentTimeMillis() + "";

            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mMac);
            paramsMap.put("version", mVersion);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("platform", "1");

            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);

            // Sign is taken after uid and token are put, so both are covered.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
