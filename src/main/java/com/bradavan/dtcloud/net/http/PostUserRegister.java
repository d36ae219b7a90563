/*
 * Builds the signed registration form: username and password go out AES-encrypted, and the
 * verification code goes out as given.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户注册
 */

public class PostUserRegister extends BasePostRequest
{
    private String mUserName;
    private String mPassword;
    private String mVcode;

    /**
     * 用户注册
     *
     * @param username：用户名（邮箱或手机）
     * @param password：密码
     * @param vcode: 验证码
     */
    public PostUserRegister(String username, String password, String vcode)
    {
        // An exception from either encoding skips the remaining assignments, vcode included. Those
        // fields then stay null in the form.
        try
        {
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
        return getUrlBase() + "new/user/register";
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
        paramsMap.put("vcode", mVcode);

        // The sign covers productId, mac, version, rtime, platform and the three user fields. It
        // is put last so it does not sign itself.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
