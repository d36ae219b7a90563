/*
 * Removes another user's binding from a device. The caller's uid and token, the device id and the
 * uid to drop are stored at construction. getParams sends them to device/del_device_bind_user
 * together with the common device fields and a fresh timestamp. The map is signed over every field
 * before sign itself is added.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostDeleteDeviceBindUser extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mDeviceId;
    private String mDelId;

    /**
     * 删除设备的绑定用户
     *
     * @param uid
     * @param token
     * @param deviceId：设备ID
     * @param delUid：删除绑定的用户id
     */
    public PostDeleteDeviceBindUser(String uid, String token, String deviceId, String delUid)
    {
        mUid        = uid;
        mToken    = token;
        mDeviceId = deviceId;
        mDelId = delUid;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/del_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // If anything here throws, the exception is printed and the partly filled map, possibly
        // without sign, is still returned.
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
            paramsMap.put("device_id", mDeviceId);
            paramsMap.put("del_uid", mDelId);

            // Covers all nine entries above, including del_uid.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return paramsMap;
    }
}
