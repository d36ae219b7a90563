/*
 * Asks device/get_device_bind_user for the users bound to one device id. The constructor only
 * stores uid, token and device id. getParams adds the common fields with a fresh timestamp and
 * signs the resulting map.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取绑定列表
 */

public class PostGetDeviceBindUser extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mDeviceId;

    /**
     * 获取当前绑定用户列表
     *
     * @param uid
     * @param token
     * @param deviceId：设备ID
     */
    public PostGetDeviceBindUser(String uid, String token, String deviceId)
    {
        mUid        = uid;
        mToken    = token;
        mDeviceId = deviceId;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/get_device_bind_user";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // Failures are printed, and whatever entries were already put are returned, possibly
        // without sign.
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


            // Signed over the eight entries present; sign is added last.
            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return paramsMap;
    }

}
