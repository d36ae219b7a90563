/*
 * Builds the signed login form. Username and password are each stored as AES-encrypted Base64 text
 * from AES256Cipher.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录
 */

public class PostUserLogin extends BasePostRequest
{
    private String mUserName;
    private String mPassword;

    /**
     * 用户登录
     *
     * @param username：用户名（邮箱或手机）
     * @param password：密码
     */
    public PostUserLogin(String username, String password)
    {
        // If encoding throws, the stack trace is printed and the failing field, plus any field
        // after it, stays null. getParams then puts null for those fields.
        try
        {
            mUserName = AES256Cipher.AES_Encode(username);
            mPassword = AES256Cipher.AES_Encode(password);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/login";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        String mMac = getMac();
        String mVersion = getVersion();
        final String mRtime = System.currentTimeMillis() + "";

        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", mMac);
        paramsMap.put("version", mVersion);
        paramsMap.put("rtime", mRtime);
        paramsMap.put("platform", "1");
        paramsMap.put("username", mUserName);
        paramsMap.put("password", mPassword);

        // Signing sees the encoded values, not the plain ones, and runs after all fields are in
        // the map. Because rtime changes, each call's sign differs.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
