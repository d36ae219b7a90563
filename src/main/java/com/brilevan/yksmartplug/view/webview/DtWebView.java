package com.brilevan.yksmartplug.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The device page's web view and its JS bridge. The page calls native by navigating to
 * http://dt_jscall:method=<m>&action=<callback>&k1=v1&... ; native answers through the page's
 * global functions dtCallBackJs(obj) (replies) and dtNativeCallJs(obj) (pushes).
 */
@SuppressLint("SetJavaScriptEnabled")
public class DtWebView extends WebView {

    private DtJsCallNativeExecutor mExecutor;
    private DtWebPageCallback mDtWebPageCallback;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public DtWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return isJsCallNative(url);
            }
        });
        mExecutor = new DtJsCallNativeExecutor(this);
    }

    public void setDtWebPageCallback(DtWebPageCallback callback) {
        mDtWebPageCallback = callback;
    }

    public DtWebPageCallback getDtWebPageCallback() {
        return mDtWebPageCallback;
    }

    /**
     * If url is a bridge call, hands method, action and the other values (in URL order, key names
     * ignored, as sent: a handler decodes what it needs) to the executor and returns true;
     * otherwise returns false. Any thread.
     */
    public synchronized boolean isJsCallNative(String url) {
        if (url == null || !url.startsWith(DtJsCallNativeExecutor.JS_CALL_MARK)) {
            return false;
        }
        String method = "", action = "";
        ArrayList<String> params = new ArrayList<String>();
        for (String pair : url.substring(DtJsCallNativeExecutor.JS_CALL_MARK.length()).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (key.equals(DtJsCallNativeExecutor.JS_CALL_METHOD)) {
                method = value;
            } else if (key.equals(DtJsCallNativeExecutor.JS_CALL_ACTION)) {
                action = value;
            } else {
                params.add(value);
            }
        }
        mExecutor.execute(method, action, params);
        return true;
    }

    private void callJs(final String script) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + script);
            }
        });
    }

    /** Reply to a bridge call: {"action":..,"state":..[,"result":..]}. */
    public void dtCallBackJs(String json) {
        callJs("dtCallBackJs(" + json + ")");
    }

    /** Push from native: {"action":..,"result":..}. */
    public void dtNativeCallJs(String json) {
        callJs("dtNativeCallJs(" + json + ")");
    }

    /** Push without data: {"action":action}. */
    public void dtNativeCallJsForEmptyData(String action) {
        callJs("dtNativeCallJs({\"" + DtJsCallNativeExecutor.JS_CALL_ACTION + "\":"
                + JSONObject.quote(action) + "})");
    }

    /** Loads a page of the product pack by its path inside the pack. */
    public void dtLoadLocalUrl(String pagePath) {
        String dir = mDtWebPageCallback.getProductFilesDir();
        if (dir.startsWith("file:///android_asset")) {
            loadUrl(dir + "/" + pagePath);
        } else {
            loadUrl("file://" + dir + "/" + pagePath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DtWebViewManager.getInstance().onWebViewResume(this);
    }

    public void onDestroy() {
        mExecutor.destroy();
        DtWebViewManager.getInstance().onWebViewDestroy(this);
        destroy();
    }
}
