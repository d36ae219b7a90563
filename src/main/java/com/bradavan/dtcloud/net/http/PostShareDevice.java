/*
 * Builds the signed POST form for sharing a bound device with another user by mobile number. It
 * uses BasePostRequest's URL base, MAC, version and signing helpers.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享设备
 */

public class PostShareDevice extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mDataId;
    private String mMobile;

    /**
     * 分享设备给其他用户
     *
     * @param uid
     * @param token
     * @param dataId 绑定数据ID
     * @param mobile 被分享用户的手机号
     */
    public PostShareDevice(String uid, String token, String dataId, String mobile) {
        mUid = uid;
        mToken = token;
        mDataId = dataId;
        mMobile = mobile;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/share";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        // rtime is the current epoch milliseconds as text, so each getParams call gives a new
        // value and with it a different sign.
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        paramsMap.put("id", mDataId);
        paramsMap.put("mobile", mMobile);

        // The sign is computed over every other field and added last, so it never covers itself. A
        // field put into the map after this line would not be covered by the sign.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
