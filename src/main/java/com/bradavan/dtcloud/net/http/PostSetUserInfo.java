/*
 * Updates the user's profile through new/user/set_user_info. uid and token always go with the
 * common fields and a fresh timestamp, while nickname, sex, birthday, height and weight are put
 * only when non-null. The signature covers exactly the keys present, so it varies with which
 * optional fields were supplied.
 */
package com.bradavan.dtcloud.net.http;

import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置用户信息
 */

public class PostSetUserInfo extends BasePostRequest
{
    private String mUid;
    private String mToken;
    private String mNickname;
    private String mSex;
    private String mBirthday;
    private String mHeight;
    private String mWeight;

    /**
     * 设置用户信息，为null的项不提交
     *
     * @param uid
     * @param token
     */
    public PostSetUserInfo(String uid, String token, String nickName, String sex, String birthday, String height, String weight) {
        try {
            mUid = uid;
            mToken = token;
            mNickname = nickName;
            mSex = sex;
            mBirthday = birthday;
            mHeight = height;
            mWeight = weight;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getUrl() {
        return getUrlBase() + "new/user/set_user_info";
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
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        // Each optional field is skipped when null, so the server receives only what the caller
        // set. With only a nickname set, for example, the map holds eight entries before sign and
        // nine after.
        if (mNickname != null) {
            paramsMap.put("nickname", mNickname);
        }

        if (mSex != null) {
            paramsMap.put("sex", mSex);
        }

        // Sent under the key birth, not birthday.
        if (mBirthday != null) {
            paramsMap.put("birth", mBirthday);
        }

        if (mHeight != null) {
            paramsMap.put("height", mHeight);
        }

        if (mWeight != null) {
            paramsMap.put("weight", mWeight);
        }

        // Signed after all optional puts, so any optional key present is included in the signed
        // text.
        String mSign = getSign(paramsMap);
        paramsMap.put("sign", mSign);
        return paramsMap;
    }

}
