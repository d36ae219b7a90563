/*
 * Sends a Volley request with form-encoded parameters and parses the reply body as a JSON object
 * for a listener. The constructor picks GET when no parameter map is given and POST otherwise.
 * Volley reads the encoding, content type and parameters from the overrides below, then passes the
 * raw reply to parseNetworkResponse before the parsed result reaches deliverResponse.
 */
package com.bradavan.dtcloud.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：封装的一个请求类
 */
public class DtJsonRequest extends Request<JSONObject> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);
    private Response.Listener<JSONObject> mListener;
    private Map<String, String> mParamsMap;

    public DtJsonRequest(String url, Map<String, String> paramsMap, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null map means GET, but an empty, non-null map still gives POST.
        super(paramsMap == null ? Method.GET : Method.POST, url, errorListener);
        mListener = listener;
        mParamsMap = paramsMap;
    }

    @Override
    protected String getParamsEncoding() {
        return PROTOCOL_CHARSET;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParamsMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // The charset comes from the Content-Type header, and Volley's default is used when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A reply that is not a JSON object, such as a top-level array, ends up as a
            // ParseError for the error listener.
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener is allowed, and the parsed object is then dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
