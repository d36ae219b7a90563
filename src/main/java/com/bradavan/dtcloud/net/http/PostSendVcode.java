/*
 * Asks new/user/send_vcode to send a verification code. The username is AES-encoded in the
 * constructor and the purpose is stored as decimal text; getParams adds the common fields and a
 * fresh timestamp and signs everything.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.AES256Cipher;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class PostSendVcode extends BasePostRequest
{
    /**
     * Passed as the constructor's int type; TYPE_RESET_PASSWORD, for example, is sent as the text
     * 2. The constructor does not check that the value is one of these.
     */
    public static final int TYPE_REGISTER = 1;//注册
    public static final int TYPE_RESET_PASSWORD = 2;//重设密码
    private String mUserName;
    private String mType;

    /**
     * 获取验证码
     *
     * @param username：用户名（邮箱或手机）
     * @param type:1注册 2重设密码
     */
    public PostSendVcode(String username, int type)
    {
        try
        {
            // If encoding throws, the exception is printed and both fields stay null, because
            // mType is assigned after this line.
            mUserName = AES256Cipher.AES_Encode(username);
            mType = type + "";
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/send_vcode";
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
        // Sent as the decimal text made in the constructor.
        paramsMap.put("type", mType);

        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);

        return paramsMap;
    }

}
