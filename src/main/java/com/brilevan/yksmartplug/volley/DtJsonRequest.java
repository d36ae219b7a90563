/*
 * Provides a Volley request that sends form-encoded UTF-8 parameters and turns the reply body into
 * a JSONObject. A null parameter map makes it a GET; otherwise it is a POST with the map as its
 * body. Decoding or JSON errors become ParseError, which Volley hands to the error listener.
 */
package com.brilevan.yksmartplug.volley;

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

public class DtJsonRequest extends Request<JSONObject> {
    private static final String PROTOCOL_CHARSET = "utf-8";

    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);

    private Response.Listener<JSONObject> mListener;

    private Map<String, String> mParamsMap;

    public DtJsonRequest(String url, Map<String, String> paramsMap, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        // The HTTP method follows the map: null gives GET, and any map, even an empty one, gives
        // POST.
        super(paramsMap == null ? Method.GET : Method.POST, url, errorListener);
        mListener = listener;
        mParamsMap = paramsMap;
    }

    @Override
    protected String getParamsEncoding() {
        return "utf-8";
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returns null for GET requests, so Volley builds no body.
        return mParamsMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            // The charset is taken from the reply's Content-Type header, and Volley's default is
            // used when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            // A body that is not a JSON object becomes a ParseError, which goes to the error
            // listener instead of mListener.
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // A null listener means successful replies are dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

}
