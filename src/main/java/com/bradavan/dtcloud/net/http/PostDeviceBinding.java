/*
 * Binds a device to a user through device/bind. It sends the caller's uid and token together with
 * the device's type, MAC, display name and binding way. Unlike most sibling requests, rtime is
 * taken once in the constructor, so executing the same object twice sends the same rtime; the sign
 * is recomputed on each getParams call and also kept in a field.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;
import com.bradavan.dtcloud.volley.DtJsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PostDeviceBinding extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mName;
    private String mDeviceMac;
    private String mType;
    private String mBindWay;

    private String mRtime;
    private String mSign;
    private DtJsonRequest mRequest;

    public PostDeviceBinding(String uid, String token, String deviceType, String deviceMac, String deviceName, String bindWay)
    {
        try {
            mType = deviceType;
            mUid = uid;
            mToken = token;
            mDeviceMac = deviceMac;
            mName = deviceName;
            mBindWay=bindWay;
            mRtime = System.currentTimeMillis() + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "device/bind";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();
        try {
            String mVersion = getVersion();
            String mac = getMac();
            paramsMap.put("productId", Constants.PRODUCT_ID);
            // mac is the local value from getMac; device_mac is the device being bound, passed to
            // the constructor.
            paramsMap.put("mac", mac);
            paramsMap.put("platform", "1");
            paramsMap.put("version", mVersion);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("uid", mUid);
            paramsMap.put("token", mToken);
            paramsMap.put("name", mName);
            paramsMap.put("device_mac", mDeviceMac);
            paramsMap.put("type", mType);
            paramsMap.put("way", mBindWay);
            // The sign covers every entry put above, including the rtime fixed at construction.
            mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }
}
