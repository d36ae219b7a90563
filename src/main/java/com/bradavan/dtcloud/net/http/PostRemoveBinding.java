/*
 * Deletes a user's device binding through device/del_user_device. The record id passed as dataId
 * is sent under the key id, with uid, token, the common fields and a fresh timestamp, all signed
 * together.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 删除绑定设备
 */

public class PostRemoveBinding extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mDataId;

    /**
     * 删除绑定关系
     *
     * @param uid
     * @param token
     * @param dataId
     */
    public PostRemoveBinding(String uid, String token, String dataId) {
        try {
            mUid = uid;
            mToken = token;
            mDataId = dataId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/del_user_device";
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        // Fresh per call; this method does not catch exceptions, so execute prints any failure and
        // does not queue.
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        // The constructor's dataId goes out under the key id; this key name must match between the
        // map and the sign.
        paramsMap.put("id", mDataId);

        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
