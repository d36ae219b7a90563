/*
 * Fetches the devices bound to a user, filtered by device type, from device/get_user_device. The
 * signed map carries product id, MAC, version, a fresh timestamp, uid, token and type.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取绑定列表
 */

public class PostGetUserBindDevice extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mType;

    /**
     * 获取绑定设备列表
     *
     * @param uid
     * @param token
     * @param type：设备类型
     */
    public PostGetUserBindDevice(String uid, String token, String type)
    {
        mUid        = uid;
        mToken    = token;
        mType = type;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/get_user_device";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        try{
            String mMac = getMac();
            String mVersion = getVersion();
            String mRtime = System.currentTimeMillis() + "";

            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mMac);
            paramsMap.put("version", mVersion);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("type", mType);

            // The signature depends on exactly this key set, so any field added above must be put
            // before this call to be covered.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
