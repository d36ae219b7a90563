/*
 * Resets a password through new/user/reset_pwd. The constructor AES-encodes the username and new
 * password and keeps the verification code as plain text. getParams sends them with the common
 * fields and a fresh timestamp, and signs the encoded values.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 重设密码
 */

public class PostResetPassword extends BasePostRequest
{
    private String mUserName;
    private String mPassword;
    private String mVcode;

    /**
     * 重设密码
     *
     * @param username：用户名（邮箱或手机）
     * @param password：密码
     * @param vcode: 验证码
     */
    public PostResetPassword(String username, String password, String vcode)
    {
        try
        {
            // If either encoding throws, the exception is printed and the unset fields stay null,
            // so getParams then puts null for them.
            mUserName = AES256Cipher.AES_Encode(username);
            mPassword = AES256Cipher.AES_Encode(password);
            mVcode = vcode;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/reset_pwd";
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
        // The map holds the encoded text, so the signature covers ciphertext, not the plain
        // password.
        paramsMap.put("password", mPassword);
        paramsMap.put("vcode", mVcode);

        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
