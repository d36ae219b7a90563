package com.brilevan.yksmartplug.net.http;

import com.bradavan.dtcloud.net.http.BasePostRequest;
import com.bradavan.dtcloud.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class PostFeedback extends BasePostRequest
{
    /**
     * Sends the user's feedback text.
     */
    private String mUid;
    private String mToken;
    private String mContent;
    private String mType;

    /**
     * 意见反馈
     *
     * @param uid
     * @param token
     * @param content：反馈内容
     * @param type：反馈类型
     */
    public PostFeedback(String uid, String token, String content, String type)
    {
        mUid = uid;
        mToken = token;
        mContent = content;
        mType = type;
    }

    @Override
    protected String getUrl() {
        // This path has a "new/" prefix, unlike the other requests in this package.
        return getUrlBase() + "new/user/feedback";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> paramsMap = new HashMap<>();

        // The same five common keys as the other requests here, then this request's own.
        paramsMap.put("productId", Constants.PRODUCT_ID);
        paramsMap.put("mac", getMac());
        paramsMap.put("version", getVersion());
        paramsMap.put("rtime", System.currentTimeMillis() + "");
        paramsMap.put("platform", "1");
        paramsMap.put("uid", mUid);
        paramsMap.put("token", mToken);
        // User text is signed as is, together with the other values.
        paramsMap.put("content", mContent);
        paramsMap.put("type", mType);

        // Signed after every put; errors reach execute(), which prints them and sends nothing.
        paramsMap.put("sign", getSign(paramsMap));
        return paramsMap;
    }
}
