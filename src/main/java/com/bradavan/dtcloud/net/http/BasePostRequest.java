/*
 * Base for signed form POSTs to the cloud API. A subclass supplies the endpoint and the parameter
 * map, and execute wraps them with the stored listeners in a DtJsonRequest and queues it on the
 * shared Volley queue. Helpers give the test or formal base URL, the local MAC, the app version
 * code and an MD5 signature over the parameters. Listeners must be set before execute, because
 * they are read when the request is built.
 */
package com.bradavan.dtcloud.net.http;

import com.android.volley.Response;
import com.bradavan.dtcloud.DtCloudManager;
import com.bradavan.dtcloud.utils.MD5Utils;
import com.bradavan.dtcloud.utils.VersionUtil;
import com.bradavan.dtcloud.utils.WifiUtils;
import com.bradavan.dtcloud.volley.DtJsonRequest;
import com.brilevan.yksmartplug.volley.DtVolley;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

public abstract  class BasePostRequest
{
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;
    public DtJsonRequest mRequest;
    /**
     * Plain String.compareTo ordering; this fixes the key order the signature text is built in.
     */
    protected Comparator myComparator = new Comparator<String>() {
        @Override
        public int compare(String cmp1, String cmp2) {
            return cmp1.compareTo(cmp2);
        }
    };

    protected abstract String getUrl();
    protected abstract Map<String, String> getParams();

    public void execute()
    {
        // Any exception from getUrl, getParams or queuing is printed and swallowed; the request is
        // then not queued and execute returns normally.
        try {
            String mUrl = getUrl();
            Map<String,String> mParams = getParams();
            // Each execute builds and queues a new request and replaces the reference held in
            // mRequest.
            mRequest = new DtJsonRequest(mUrl,  mParams, mListener, mErrorListener);
            DtVolley.getInstance().getRequestQueue().add(mRequest);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected String getUrlBase()
    {
        if(DtCloudManager.isTestEnvironment())
        {
            return DtCloudManager.getUrlTest();
        }
        else
        {
            return DtCloudManager.getUrlFormal();
        }
    }

    public void setListener(Response.Listener<JSONObject> listener)
    {
        this.mListener = listener;
    }

    public void setErrorListener(Response.ErrorListener errorListener)
    {
        this.mErrorListener = errorListener;
    }

    /**
     * Joins every entry as key=value in sorted key order, separated by &, then appends &key= and
     * the app sign, and returns the MD5 of that text. For example, {b=2, a=1} hashes a=1&b=2&key=
     * followed by the app sign. A null value is appended as the text null. Callers must put sign
     * into the map only after this returns, or it would be signed over itself.
     */
    protected String getSign(Map<String, String> paramsMap)
    {
        StringBuilder sign = new StringBuilder();
        String[] keys = paramsMap.keySet().toArray(new String[]{});
        Arrays.sort(keys, myComparator);
        int number = 0;
        for(String key:keys)
        {
            if(number > 0){
                sign.append("&");
            }
            sign.append(key + "=" + paramsMap.get(key));
            number++;
        }
        sign.append("&" + "key" + "=" + DtCloudManager.getAppSign());
        return MD5Utils.stringToMD5(sign.toString());
    }

    protected String getMac()
    {
        return WifiUtils.getMacAddress(DtCloudManager.getApplicationContex());
    }

    protected String getVersion()
    {
        // Turns the version code into its decimal text by string concatenation.
        return "" + VersionUtil.getVersionCode(DtCloudManager.getApplicationContex());
    }
}
