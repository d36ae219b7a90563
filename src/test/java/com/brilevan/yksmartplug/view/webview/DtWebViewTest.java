/*
 * A Robolectric test of DtWebView's URL handling. Two timer rows are saved through ActiveAndroid,
 * and a proxy callback is attached that answers every boolean method with false and every other
 * method with null. URLs are then fed to the WebViewClient the shadow reports. Plain page URLs are
 * left for the WebView to load. dt_jscall URLs are taken and answered asynchronously by loading a
 * javascript:dtCallBackJs call, which the reply helper waits for and parses as JSON.
 */
package com.brilevan.yksmartplug.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.brilevan.yksmartplug.AppDriver;
import com.brilevan.yksmartplug.ApplicationManager;
import com.brilevan.yksmartplug.db.DeviceTimerTable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** The page-to-native bridge: a dt_jscall URL becomes method, action and ordered arguments; others pass through. */
@RunWith(RobolectricTestRunner.class)
public class DtWebViewTest {

    @Test
    public void bridgeUrlsReachTheExecutorInOrderAndOthersAreNotTaken() throws Exception {
        timer("t1", "0700");
        timer("t2", "0830");
        final DtWebView web = new DtWebView(ApplicationManager.getInstance());
        // the page's screen, still open (isFinished false)
        web.setDtWebPageCallback((DtWebPageCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DtWebPageCallback.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Plain http and file pages are not taken, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://files.example/index.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/trial_1008/view_zh-cn/index.html"));

        // query_timer answers for its first argument; method and action are found wherever they stand
        assertTrue(client.shouldOverrideUrlLoading(web, "http://dt_jscall:id=t2&action=cb1&method=query_timer&other=t1"));
        // The cb1 reply is for id=t2, the first argument; other=t1 comes later and is not used.
        JSONObject reply = reply(web, "cb1");
        assertEquals(200, reply.getInt("state"));
        assertEquals("t2", reply.getJSONObject("result").getString("id"));
        assertEquals("0830", reply.getJSONObject("result").getString("openTime"));

        // isJsCallNative is called directly here and still sends a reply; an unknown method gives
        // METHOD_NOT_FOUND and no result field.
        assertTrue(web.isJsCallNative("http://dt_jscall:method=no_such_method&action=cb2&x=1"));
        reply = reply(web, "cb2");
        assertEquals(DtWebViewState.NativeRequestError.METHOD_NOT_FOUND, reply.getInt("state"));
        assertFalse(reply.has("result"));
        web.onDestroy();
    }

    /** The reply the bridge loads back into the page: javascript:dtCallBackJs({...}). */
    private static JSONObject reply(DtWebView web, String action) throws Exception {
        // The action is part of the prefix, so the earlier cb1 reply, still the last loaded URL,
        // cannot satisfy the wait for cb2.
        final String start = "javascript:dtCallBackJs({\"action\":\"" + action + "\"";
        // String.valueOf turns a null last URL, before anything is loaded, into the text null,
        // which never matches.
        AppDriver.waitFor("the reply to " + action, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(start));
        String url = shadowOf(web).getLastLoadedUrl();
        // Cuts off the dtCallBackJs( prefix and the final closing parenthesis, leaving just the
        // JSON object.
        return new JSONObject(url.substring("javascript:dtCallBackJs(".length(), url.length() - 1));
    }

    private static void timer(String timingId, String openTime) {
        DeviceTimerTable timer = new DeviceTimerTable();
        timer.setTimingId(timingId);
        timer.setTimingOpenTime(openTime);
        timer.save();
    }
}
