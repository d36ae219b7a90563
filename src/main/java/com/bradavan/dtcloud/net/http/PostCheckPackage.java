/*
 * Builds the signed request that checks a package name against product/check_package_name.
 * getParams gathers the common fields, a fresh timestamp and the package name given at
 * construction, then signs them all.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostCheckPackage extends BasePostRequest
{

    private String mPackageName = null;

    /**
     * 包名校验
     *
     * @param packageName：包名
     */
    public PostCheckPackage(String packageName)
    {
        try
        {
            mPackageName = packageName;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "product/check_package_name";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        // Taken on every getParams call, so each execute signs a new rtime.
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("package_name", mPackageName);
        // Signed over all six entries; sign is added afterwards, so it is not part of its own
        // input.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }


}
