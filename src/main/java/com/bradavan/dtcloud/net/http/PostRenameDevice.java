/*
 * Renames a device through device/rename. The device id and new name are sent with uid, token, the
 * common fields and a fresh timestamp, and all nine entries are signed.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 重命名设备
 */

public class PostRenameDevice extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mId;
    private String mName;

    /**
     * 重命名设备
     *
     * @param uid
     * @param token
     * @param id
     * @param name
     */
    public PostRenameDevice(String uid, String token, String id, String name)
    {
        mUid        = uid;
        mToken    = token;
        mId = id;
        mName = name;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/rename";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // A failure is printed and the map is returned as filled so far, possibly without sign.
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
            paramsMap.put("id", mId);
            // A null name is still put; the signature text then contains name=null.
            paramsMap.put("name", mName);

            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
