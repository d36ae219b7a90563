/*
 * Requests the product list from product/getList. getParams sends only the common fields (product
 * id, MAC, version, a fresh timestamp and platform), signed together over those five keys.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostGetProductList extends BasePostRequest
{

    private String mUid;
    private String mToken;

    /**
     * 获取产品列表
     *
     * @param uid
     * @param token
     */
    public PostGetProductList(String uid, String token) {
        mUid = uid;
        mToken = token;
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "product/getList";
    }

    @Override
    protected Map<String, String> getParams() {

        Map<String, String> paramsMap = new HashMap<>();
        // An exception here is printed and the map is returned as filled so far.
        try{
            String mMac = getMac();
            String mVersion = getVersion();
            String mRtime = System.currentTimeMillis() + "";

            paramsMap.put("productId", Constants.PRODUCT_ID);
            paramsMap.put("mac", mMac);
            paramsMap.put("version", mVersion);
            paramsMap.put("rtime", mRtime);
            paramsMap.put("platform", "1");

            String mSign = getSign(paramsMap);
            paramsMap.put("sign", mSign);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return paramsMap;
    }

}
