/*
 * Drives the device control page end to end under Robolectric. Each test logs in a fresh user,
 * binds plug MACs in the cloud, and taps a device list row or the trial button to start a
 * DeviceWebViewActivity. It then plays the page by handing dt_jscall URLs to the bridge's
 * WebViewClient. Replies and pushes are collected by recording each URL the watched WebView loads
 * while the main looper runs task by task, and await picks out the first one that starts with a
 * given head and holds a given part. watch must run for each new page before any call, since it
 * resets web, seen and js.
 */
package com.brilevan.yksmartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.net.http.PostDeviceBinding;
import com.bradavan.dtcloud.net.http.PostRemoveBinding;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.device.DeviceInfoManager;
import com.brilevan.yksmartplug.device.DeviceJsonHelper;
import com.brilevan.yksmartplug.ui.DeviceWebViewActivity;
import com.brilevan.yksmartplug.ui.ExperienceActivity_;
import com.brilevan.yksmartplug.view.webview.DtWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.PlugStandIn;

/**
 * The device control page. Robolectric's WebView runs no JavaScript, so a test plays the page: it hands
 * the bridge dt_jscall URLs through the WebViewClient, as a page navigation would, and reads back the javascript:
 * calls the bridge loads (replies dtCallBackJs, pushes dtNativeCallJs), against the plug and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePageTest.UiHandlerWebView.class)
public class DevicePageTest {

    /**
     * MAC is the plug login starts and binds under the PLUG name; every extra MAC passed to login
     * is bound under OFF and has no plug running unless a test starts one.
     */
    private static final String MAC = "ACCF23E00001", PLUG = "插座", OFF = "离线插座";
    /**
     * Counter for fresh phone numbers; static, so it keeps counting across the per-test instances
     * and each login gets a number not used before.
     */
    private static int phones;
    /** The URLs the watched bridge loaded, javascript: ones without that prefix. */
    private final List<String> js = new ArrayList<>();
    /**
     * The user login registers; its uid and token sign the cloud requests, and replies are
     * compared with its uid.
     */
    private UserTable user;
    /**
     * The main activity from AppDriver.start, whose RecyclerView row() searches.
     */
    private Activity main;
    /**
     * Controller of the page in view, kept so back() can drive that page through pause, stop and
     * destroy.
     */
    private ActivityController<DeviceWebViewActivity> shown;
    private DeviceWebViewActivity page;
    /**
     * The page's WebView: go() calls its shadow's WebViewClient and record() reads its last loaded
     * URL.
     */
    private DtWebView web;
    /**
     * The last URL record() took; null after watch so the first load of a new page counts.
     */
    private String seen;

    @Test
    public void switchCallsReachThePlugAndPushItsState() throws Exception {
        // The extra MAC is bound under OFF and opened at the end to see the reply for a device
        // that nothing answers.
        PlugStandIn plug = listPage("ACCF23E00002");
        // Each switch call first gets a 200 reply; online() then takes the next state push, whose
        // online field reads 1 after on and 0 after off here.
        assertEquals(200, state(call("turn_on")));
        assertTrue(plug.switchState());
        assertEquals(1, online());
        assertEquals(200, state(call("turn_off")));
        assertFalse(plug.switchState());
        assertEquals(0, online());
        assertEquals(200, state(call("dt_plug_start_up", "1")));
        assertTrue(plug.switchState());
        assertEquals(1, online());
        assertEquals(200, state(call("query")));
        assertEquals(1, online());
        assertEquals(200, state(call("dt_plug_query")));
        assertEquals(1, online());
        // The page must be destroyed before the OFF row is opened from the same list.
        back();
        open(OFF);
        // The call is still accepted with 200, while the push reports online -1 for the unanswered
        // device.
        assertEquals(200, state(call("turn_on")));
        assertEquals(-1, online());
    }

    @Test
    public void lightCallSetsThePlugLight() throws Exception {
        PlugStandIn plug = listPage();
        // dt_plug_light takes "1" or "0" as its one argument, and the plug's light follows it.
        assertEquals(200, state(call("dt_plug_light", "1")));
        assertTrue(plug.lightState());
        assertEquals(200, state(call("dt_plug_light", "0")));
        assertFalse(plug.lightState());
    }

    @Test
    public void templateCommandsReachThePlugAndItsAnswersAreDecoded() throws Exception {
        listPage();
        // cmd sends send_command with the template command as action; the four arguments are r, g,
        // b and w.
        assertEquals(200, state(cmd("DT_RGBW", "255", "0", "128", "7")));
        // The part "\"type\"" with quotes picks the state push that carries the decoded answer,
        // whose type is 1801, rather than a bare online push.
        JSONObject s = push("ACTION_STATE_UPDATE", "\"type\"");
        assertEquals(Arrays.asList(1, 1801), Arrays.asList(s.getInt("online"), s.getInt("type")));
        assertEquals(Arrays.asList(255, 0, 128, 7), rgbw(s));
        assertEquals(200, state(cmd("DT_QUERY")));
        // DT_QUERY reads back the colour set just before, so b is still 128.
        assertEquals(128, push("ACTION_STATE_UPDATE", "\"type\"").getJSONObject("value").getInt("b"));
        // get_device_data answers from the decoded value already held, so r is the 255 sent
        // earlier.
        JSONObject data = call("get_device_data");
        assertEquals(200, state(data));
        assertEquals(255, data.getJSONObject("result").getJSONObject("value").getInt("r"));
    }

    @Test
    public void deviceTimersGoThroughSendCommandAndTheAnswersComeBack() throws Exception {
        listPage();
        // EDIT_TIMER without an id creates a timer; days "1,3" become week 5, because day n sets
        // bit n-1 (1 + 4).
        JSONObject t = device("EDIT_TIMER", "0830", "1", "1", "1,3", "0").getJSONObject("result");
        assertEquals(Arrays.asList(1, 5, 8, 30, 1, 0), Arrays.asList(t.getInt("switch"), t.getInt("week"), t.getInt("hour"),
                t.getInt("minute"), t.getInt("mainSwitch"), t.getInt("x")));
        // The id the plug gave is reused to find, edit and delete the same timer.
        String id = "" + t.getInt("id");
        JSONObject got = device("GET_TIMER");
        assertEquals("200", got.getString("state"));
        t = timer(got, id);
        // GET_TIMER gives fields as strings, with days back in list form and time as the four
        // digits sent.
        assertEquals(Arrays.asList("1", "1,3", "0830", "1"), Arrays.asList(t.getString("switch"), t.getString("day"), t.getString("time"),
                t.getString("mainSwitch")));
        // Editing with the id first: time 2145, switch 0, day 7, which becomes week 64 (bit 6).
        t = device("EDIT_TIMER", id, "2145", "0", "1", "7", "0").getJSONObject("result");
        assertEquals(Arrays.asList(0, 64, 21, 45), Arrays.asList(t.getInt("switch"), t.getInt("week"), t.getInt("hour"), t.getInt("minute")));
        // DELETE_TIMER's answer has no result key, which device() allows for.
        assertEquals(200, state(device("DELETE_TIMER", id)));
        assertNull(timer(device("GET_TIMER"), id));
        // SAVE_DELAY_TIMER takes enable, switch and minutes; the JSON text must match exactly, key
        // order included, and GET_DELAY_TIMER must return the same.
        assertEquals("{\"enable\":1,\"switch\":0,\"minute\":300}", device("SAVE_DELAY_TIMER", "1", "0", "300").getJSONObject("result").toString());
        assertEquals("{\"enable\":1,\"switch\":0,\"minute\":300}", device("GET_DELAY_TIMER").getJSONObject("result").toString());
    }

    @Test
    public void cloudTimersAreEditedSwitchedAndDeleted() throws Exception {
        listPage();
        // An empty first argument means a new cloud timer; the rest are open time, open switch,
        // close time, close switch and days.
        assertEquals(200, state(call("edit_timer", "", "0800", "1", "2230", "0", "1,2,3,4,5")));
        JSONArray all = call("get_timer").getJSONArray("result");
        assertEquals(1, all.length());
        JSONObject t = all.getJSONObject(0);
        String id = t.getString("id");
        // A new cloud timer comes back with mainSwitch 1 and type 1.
        assertEquals(Arrays.asList("0800", "1", "2230", "0", "1,2,3,4,5", "1", "1"), Arrays.asList(t.getString("openTime"),
                t.getString("openSwitch"), t.getString("closeTime"), t.getString("closeSwitch"), t.getString("days"),
                t.getString("mainSwitch"), t.getString("type")));
        // switch_timer changes only mainSwitch, seen both through query_timer and through
        // get_timer.
        assertEquals(200, state(call("switch_timer", id, "0")));
        assertEquals("0", call("query_timer", id).getJSONObject("result").getString("mainSwitch"));
        assertEquals("0", call("get_timer").getJSONArray("result").getJSONObject(0).getString("mainSwitch"));
        assertEquals(200, state(call("delete_timer", id)));
        assertEquals(0, call("get_timer").getJSONArray("result").length());
        // After delete, a query reply carries no result key at all.
        assertFalse(call("query_timer", id).has("result"));
    }

    @Test
    public void deviceIsSharedAndItsUsersListedAndRemoved() throws Exception {
        // The friend is registered first so a share by phone number can find a user; its uid is
        // kept for comparison.
        String friendPhone = phone(), friend = AppDriver.loggedInUser(friendPhone).getUid();
        login("ACCF23E00004");
        open(OFF);
        assertEquals(200, state(call("user_share", friendPhone)));
        JSONObject users = call("user_get").getJSONObject("result");
        assertEquals(user.getUid(), users.getString("admin_uid"));
        assertEquals(user.getUid(), users.getString("muid"));
        // The admin comes first, then the shared user, in the order of the data array.
        assertEquals(Arrays.asList(user.getUid(), friend), uids(users));
        // A number with no registered user is refused with 400; generated numbers all start
        // 1370808, so this one never matches them.
        assertEquals(400, state(call("user_share", "13000000000")));
        assertEquals(200, state(call("user_delete", friend)));
        assertEquals(Collections.singletonList(user.getUid()), uids(call("user_get").getJSONObject("result")));
    }

    @Test
    public void plugAccountsAreListedAndDeletingMyOwnLeavesNoAccess() throws Exception {
        // Deleting the user's own plug account cuts the app off: online turns -2 and the plug no
        // longer lists the uid.
        PlugStandIn plug = listPage();
        JSONObject accounts = call("get_accounts");
        assertEquals(200, state(accounts));
        assertTrue(accounts.getJSONObject("result").getJSONArray("accounts").toString().contains("\"" + user.getUid() + "\""));
        // Deleting an account the plug does not hold gives 400.
        assertEquals(400, state(call("delete_account", "nobody")));
        assertEquals(200, state(call("delete_account", user.getUid())));
        assertEquals(-2, online());
        assertFalse(plug.accounts().contains(user.getUid()));
        assertEquals(-2, call("get_online").getJSONObject("result").getInt("online"));
        // send, not call: once access is lost, get_accounts is checked only through the state push
        // it causes, which reports -2.
        send("get_accounts", "get_accounts");
        assertEquals(-2, push("ACTION_STATE_UPDATE", "online").getInt("online"));
    }

    @Test
    public void accountCallsWithoutAccessEndWithAFailure() throws Exception {
        listPage();
        // With access already gone, every later account call fails with 400 and online stays -2.
        assertEquals(200, state(call("delete_account", user.getUid())));
        assertEquals(-2, online());
        assertEquals(400, state(call("delete_account", "nobody")));
        assertEquals(-2, online());
        assertEquals(400, state(call("get_accounts")));
    }

    @Test
    public void bindingIsReportedAndBindDeviceBindsItInTheCloud() throws Exception {
        listPage();
        // is_bind reports the binding login made, while show_bind reads 0.
        assertEquals(1, call("is_bind").getJSONObject("result").getInt("bind"));
        assertEquals(0, call("show_bind").getJSONObject("result").getInt("bind"));
        // A one-slot array lets the listener lambda store its result; any result, success or
        // failure, ends the wait.
        Object[] r = new Object[1];
        // The binding is removed directly in the cloud, outside the page, using the data id of the
        // device the page controls.
        PostRemoveBinding remove = new PostRemoveBinding(user.getUid(), user.getToken(),
                ApplicationManager.getInstance().getCurrentControlDevice().getDataId());
        remove.setListener(o -> r[0] = o);
        remove.execute();
        AppDriver.waitFor("binding removed", () -> r[0] != null);
        assertFalse(boundInCloud());
        // No reply is awaited for bind_device; the test instead polls the cloud list until the MAC
        // is bound again.
        send("bind_device", "bind_device");
        AppDriver.waitFor("bound again", this::boundInCloud);
    }

    @Test
    public void firmwareIsUpgradedWithProgressPushes() throws Exception {
        listPage();
        JSONObject up = call("firmware_upgrade");
        assertEquals(200, state(up));
        // The reply carries firmware 5, then two download progress pushes follow, 1 then 0, after
        // which firmware_check reports 0.
        assertEquals(5, up.getJSONObject("result").getInt("firmware"));
        assertEquals(1, push("ACTION_FIRMWARE_UPGRADE", "download").getInt("download"));
        assertEquals(0, push("ACTION_FIRMWARE_UPGRADE", "download").getInt("download"));
        assertEquals(0, call("firmware_check").getJSONObject("result").getInt("firmware"));
    }

    @Test
    public void lockUsersRemoteOpenStatusAndHistoryGoThroughTheCloud() throws Exception {
        login("ACCF23E00005");
        open(OFF);
        // lock_add_user takes user id, start and end; leaving out the end gives 102, the
        // missing-argument state.
        assertEquals(200, state(call("lock_add_user", "123456", "1700000000", "1900000000")));
        assertEquals(102, state(call("lock_add_user", "123456", "1700000000")));
        assertEquals(200, state(call("lock_delete_user", "123456")));
        // A second delete of the same user fails with 400.
        assertEquals(400, state(call("lock_delete_user", "123456")));
        assertEquals(200, state(call("lock_add_user", "654321", "1700000000", "1900000000")));
        // Clearing removes every lock user, so 654321 can no longer be deleted.
        assertEquals(200, state(call("lock_clear_user")));
        assertEquals(400, state(call("lock_delete_user", "654321")));
        assertEquals(200, state(call("lock_remote_open")));
        assertEquals(1, call("lock_query_status").getJSONObject("result").getInt("status"));
        // The range 0 to 9999999999 covers every time, and the last entry is the remote open made
        // above.
        JSONArray log = call("lock_query_history", "0", "9999999999").getJSONArray("result");
        assertEquals("remote", log.getJSONObject(log.length() - 1).getString("way"));
    }

    @Test
    public void microphoneSendsLevelsAndColoursUntilClosed() throws Exception {
        // Each audio read fills its samples with 1000, a constant level, so the pushed level and
        // colour are fixed values.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                Arrays.fill(a, off, off + n, (short) 1000);
                return n;
            }
        });
        listPage();
        assertEquals(200, state(call("open_microphone")));
        // open_microphone first asks for RECORD_AUDIO; the test grants it and delivers the result
        // with request code 2, as the system would.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(ApplicationManager.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // At that constant level the page pushes music 130 and the colour (0, 0, 255, 25).
        assertEquals(130, push("ACTION_MICROPHONE", "music").getInt("music"));
        assertEquals(Arrays.asList(0, 0, 255, 25), rgbw(push("ACTION_STATE_UPDATE", "\"type\"")));
        push("ACTION_MICROPHONE", "music");
        assertEquals(200, state(call("close_microphone")));
        // Half a second lets any pass already running land; after clearing js, a further second
        // must bring no microphone push.
        pause(500);
        js.clear();
        pause(1000);
        assertFalse(js.toString(), js.toString().contains("ACTION_MICROPHONE"));
    }

    @Test
    public void shakeIsPushedWhileOpen() throws Exception {
        // A shadow accelerometer is added to SensorManager so the page has a sensor to listen to.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) ApplicationManager.getInstance().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(acc);
        trialPage();
        send("open_shake", "open_shake");
        // This round trip runs the looper, so open_shake has been handled before the event
        // arrives.
        call("get_online");
        // An x value of 30 counts as a shake: the page pushes a bare ACTION_STATE_UPDATE and
        // vibrates for 500 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 0}).build());
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_STATE_UPDATE\"})", await("dtNativeCallJs({\"action\":\"ACTION_STATE_UPDATE\"", ""));
        assertEquals(500, shadowOf((Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        send("close_shake", "close_shake");
        call("get_online");
        // The clock moves 2 s on so the second event does not come at the same instant as the
        // first; after close_shake it must bring no push.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 0}).build());
        pause(1500);
        assertFalse(js.toString(), js.toString().contains("ACTION_STATE_UPDATE"));
    }

    @Test
    public void titleBarFollowsItsConfigAndThePageAndPagesOpenAndReturn() throws Exception {
        trialPage();
        TextView title = (TextView) page.findViewById(R.id.title), backText = (TextView) page.findViewById(R.id.backText);
        View bar = page.findViewById(R.id.titleRoot), right = page.findViewById(R.id.right_top_button_root);
        // The trial page's title, back text and bar colour come from the trial pack before any
        // call.
        assertEquals("Smart plug trial", title.getText().toString());
        assertEquals("Back", backText.getText().toString());
        assertEquals(Color.parseColor("#00c6b2"), ((ColorDrawable) bar.getBackground()).getColor());
        // set_title takes URL-encoded text, since go() appends arguments as given, and a hex
        // colour without '#'.
        assertEquals(200, state(call("set_title", URLEncoder.encode("智能插座", "UTF-8"), "ff0000")));
        assertEquals("智能插座", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        // show_right_top_button takes a type, the text and a colour pair written as two colours
        // joined by '-'.
        assertEquals(200, state(call("show_right_top_button", "2", "Edit", "#ffffff-#000000")));
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Edit", ((TextView) page.findViewById(R.id.right_top_button_text)).getText().toString());
        assertEquals(200, state(call("hide_right_top_button")));
        assertEquals(View.GONE, right.getVisibility());
        // A small PNG is written to the files dir; set_back_icon takes its absolute path and puts
        // a bitmap into the back icon's first state.
        File png = new File(page.getFilesDir(), "back.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(200, state(call("set_back_icon", png.getAbsolutePath())));
        StateListDrawable icon = (StateListDrawable) ((ImageView) page.findViewById(R.id.backIcon)).getDrawable();
        assertTrue(icon.getStateDrawable(0) instanceof BitmapDrawable);
        // Of the pair "00ff00-000000", the first colour becomes the back text's default colour.
        assertEquals(200, state(call("set_back_text", "Done", "00ff00-000000")));
        assertEquals("Done", backText.getText().toString());
        assertEquals(Color.GREEN, backText.getTextColors().getDefaultColor());
        assertEquals(200, state(call("set_title_bar_background", "1", "0000ff")));
        assertEquals(Color.BLUE, ((ColorDrawable) bar.getBackground()).getColor());
        // With a last argument "0", open_webview loads the path from the trial pack in this same
        // WebView, so its file URL appears among the loads.
        assertEquals(200, state(call("open_webview", "view_zh-cn/index.html", "1", "1", "0")));
        assertTrue(js.contains("file:///android_asset/trial_1008/view_zh-cn/index.html"));
        // set_back_anim 2 makes the next page open with ui_enter_right_to_left, while this page's
        // own back click later sets ui_enter_fade_in.
        assertEquals(200, state(call("set_back_anim", "2")));
        // Without the fourth argument, open_webview starts a second DeviceWebViewActivity for the
        // same file URL.
        assertEquals(200, state(call("open_webview", "view_zh-cn/index.html", "1", "1")));
        DeviceWebViewActivity first = page;
        assertEquals(R.anim.ui_enter_right_to_left, shadowOf(first).getPendingTransitionEnterAnimationResourceId());
        // Watching the new page points send() at it, so return_page closes only the second page
        // and leaves the first open.
        watch(next());
        assertEquals("file:///android_asset/trial_1008/view_zh-cn/index.html", page.getIntent().getStringExtra(DeviceWebViewActivity.EXTRA_WEB_URL));
        send("return_page", "return_page", "");
        AppDriver.waitFor("second page closed", page::isFinishing);
        assertFalse(first.isFinishing());
        first.findViewById(R.id.back).performClick();
        assertTrue(first.isFinishing());
        assertEquals(R.anim.ui_enter_fade_in, shadowOf(first).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void statusCallsAndResumeAndOnlinePushes() throws Exception {
        // ACCF23E00003 is bound under OFF with no plug running for it yet.
        PlugStandIn plug = login("ACCF23E00003");
        open(PLUG);
        // The page is closed first, so the button press reaches only the app's held state.
        back();
        // The held DT_STATE object is compared by reference; the wait ends when the app replaces
        // it.
        Object before = cached();
        plug.pressButton();
        AppDriver.waitFor("button pressed while away", () -> cached() != before);
        open(PLUG);
        // Reopening pushes a state update whose switch matches the plug's real state after the
        // press.
        JSONObject refresh = push("ACTION_STATE_UPDATE", "");
        assertEquals(plug.switchState() ? 1 : 0, refresh.getJSONObject("value").getInt("switch"));
        assertEquals("dtNativeCallJs({\"action\":\"ACTION_WEBVIEW_RESUME\"})", await("dtNativeCallJs({\"action\":\"ACTION_WEBVIEW_RESUME\"", ""));
        assertEquals(PLUG, call("get_device_name").getJSONObject("result").getString("text"));
        assertEquals(user.getUid(), call("get_username").getJSONObject("result").getString("username"));
        assertEquals(1, call("get_online").getJSONObject("result").getInt("online"));
        back();
        open(OFF);
        assertEquals(-1, online());
        assertEquals(-1, call("get_online").getJSONObject("result").getInt("online"));
        // Starting a plug for the OFF device makes the open page get an ACTION_DEVICE_ONLINE push
        // without any call.
        PlugStandIn.start("ACCF23E00003", 1);
        await("dtNativeCallJs({\"action\":\"ACTION_DEVICE_ONLINE\"", "");
        assertTrue(call("get_online").getJSONObject("result").getInt("online") > 0);
    }

    @Test
    public void unknownMethodsMissingArgumentsAndUnknownCommandsAreRefused() throws Exception {
        trialPage();
        // go, not send: both navigations are handed over before the looper runs, so each reply is
        // found by its action, not by order.
        go("get_online", "get_online");
        go("no_such_method", "no_such_method");
        // The trial device reports online -1; an unknown method gets state 101.
        assertEquals(-1, json(await("dtCallBackJs({\"action\":\"get_online\"", "")).getJSONObject("result").getInt("online"));
        assertEquals(101, state(json(await("dtCallBackJs({\"action\":\"no_such_method\"", ""))));
        // Missing arguments give 102 and an unknown template command gives 105.
        assertEquals(102, state(call("dt_plug_light")));
        assertEquals(102, state(call("set_title", "T")));
        assertEquals(105, state(cmd("NO_SUCH_COMMAND", "1")));
    }

    /** The rules of device.json: params packed MSB-first at their bit widths, front-padded, checksummed; answers unpacked by result_type. */
    @Test
    public void commandFramesPackBitWidthsAndAnswersUnpackByResultType() throws Exception {
        // A device.json in a temp file: command X with its code list and param widths 4, 3, 1 and
        // 6; result type 1801 maps to S, whose fields are 3, 5 and 8 bits.
        File f = File.createTempFile("device", ".json");
        Files.write(f.toPath(), ("{\"command\":{\"X\":{\"code\":[\"AA\",\"20\",\"00\",\"00000000\",\"00000000\",\"1002\",\"0000\",\"00\"],"
                + "\"param_site\":[4,3,1,6]}},\"result_type\":{\"1801\":\"S\"},\"S\":{\"param_name\":[\"a\",\"b\",\"c\"],\"param_site\":[3,5,8]}}").getBytes("UTF-8"));
        // Params 5, 3, 1 and 255 packed MSB-first give 0101 011 1 111111 (255 keeps its low six
        // bits), 14 bits front-padded to 16, which is 0x15ff; the pattern leaves two other bytes
        // open.
        String frame = DeviceJsonHelper.getCmdDataForGeneralDevice(f.getPath(), "X", new ArrayList<>(Arrays.asList("5", "3", "1", "255")));
        assertTrue(frame, frame.matches("AA2001[0-9a-f]{2}00000000000000001002000015ff[0-9a-f]{2}"));
        int sum = 0;
        // The last byte must be the low 8 bits of the sum of every byte before it.
        for (int i = 0; i < frame.length() - 2; i += 2) sum += Integer.parseInt(frame.substring(i, i + 2), 16);
        assertEquals(sum & 255, Integer.parseInt(frame.substring(frame.length() - 2), 16));
        // A command not in the file gives an empty string.
        assertEquals("", DeviceJsonHelper.getCmdDataForGeneralDevice(f.getPath(), "Y", new ArrayList<>()));
        // Answer a5ff read with widths 3, 5 and 8: 0xa5 is 10100101, so a is 101 = 5 and b is
        // 00101 = 5, then c is 0xff = 255.
        JSONObject s = DeviceJsonHelper.getResultDataForGeneralDevice(f.getPath(), "1801", "a5ff").get("S");
        assertEquals(Arrays.asList(5, 5, 255), Arrays.asList(s.getInt("a"), s.getInt("b"), s.getInt("c")));
        // A result type missing from the file gives null, and so does data too short for S's 16
        // bits.
        assertNull(DeviceJsonHelper.getResultDataForGeneralDevice(f.getPath(), "1802", "a5ff"));
        assertNull(DeviceJsonHelper.getResultDataForGeneralDevice(f.getPath(), "1801", "a5"));
    }

    // ---- the app around the page ----

    /** login, then the plug's page opened from the list, the plug near online. */
    private PlugStandIn listPage(String... others) throws Exception {
        // After the page is open, waits until the cloud library reports MAC as near online, so
        // calls reach the plug.
        PlugStandIn plug = login(others);
        open(PLUG);
        nearOnline(MAC);
        return plug;
    }

    /** The plug on; a new user (as RegisterActivity makes one) with the plug (named PLUG) and others (named OFF) bound; the app on its list. */
    private PlugStandIn login(String... others) throws Exception {
        // The plug is started before the user exists and is returned for the test's own checks.
        PlugStandIn plug = PlugStandIn.start(MAC, 1);
        user = AppDriver.loggedInUser(phone());
        // The product list is loaded and awaited before the main activity starts.
        ProductInfoBusiness.getInstance().updateProductList();
        AppDriver.waitFor("product list", () -> !ProductInfoBusiness.getInstance().getProductList().isEmpty());
        List<String> macs = new ArrayList<>(Arrays.asList(others));
        // MAC goes first and alone gets the PLUG name; each binding is posted and awaited before
        // the next.
        macs.add(0, MAC);
        for (String mac : macs) {
            Object[] r = new Object[1];
            PostDeviceBinding p = new PostDeviceBinding(user.getUid(), user.getToken(), "1", mac, mac.equals(MAC) ? PLUG : OFF, "1");
            p.setListener(o -> r[0] = o);
            p.execute();
            AppDriver.waitFor("bind " + mac, () -> r[0] != null);
        }
        // The main activity starts only after every binding, so its list can show every row.
        main = AppDriver.start();
        return plug;
    }

    /** ExperienceActivity's "try now": the trial pack from the assets, for a stand-in device. */
    private void trialPage() {
        // setup runs the activity's lifecycle; the click then starts a DeviceWebViewActivity,
        // which next() finds.
        Activity trial = Robolectric.buildActivity(ExperienceActivity_.class).setup().get();
        trial.findViewById(R.id.tv_try_now).performClick();
        watch(next());
    }

    /** Taps the device list row with this name and goes on to the device page (the packs downloaded first if missing). */
    private void open(String name) {
        row(name).performClick();
        watch(next());
    }

    /** The device list row with this name, once shown (its clickable view). */
    private View row(String name) {
        View[] row = new View[1];
        // Polls the RecyclerView, which may be absent or empty at first; the wait ends once a
        // child's name matches.
        AppDriver.waitFor("row " + name, () -> {
            RecyclerView list = main.findViewById(R.id.recyclerView);
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        View v = row[0].findViewById(R.id.name);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** The back button, and the finished page destroyed as Android would. */
    private void back() {
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
        // Finishing alone does not destroy the activity here, so the controller drives it to
        // destroyed.
        shown.pause().stop().destroy();
    }

    /** Shows the device page the app started last (other started intents passed over), without idling it. */
    private ActivityController<DeviceWebViewActivity> next() {
        Intent[] i = new Intent[1];
        // Started intents for other activities are skipped until one targets
        // DeviceWebViewActivity; setup then creates, starts and resumes it.
        AppDriver.waitFor("device page", () -> {
            i[0] = shadowOf(ApplicationManager.getInstance()).getNextStartedActivity();
            return i[0] != null && i[0].getComponent() != null && i[0].getComponent().getClassName().equals(DeviceWebViewActivity.class.getName());
        });
        return Robolectric.buildActivity(DeviceWebViewActivity.class, i[0]).setup();
    }

    private void watch(ActivityController<DeviceWebViewActivity> c) {
        // Points every page helper at this page; the record at the end takes any URL already
        // loaded during setup.
        shown = c;
        page = c.get();
        web = page.getDtWebPage().getWebView();
        seen = null;
        js.clear();
        record();
    }

    private void nearOnline(String mac) {
        AppDriver.waitFor("plug near online", () -> {
            DTDeviceState s = DeviceManager.getDevicesState(mac);
            return s != null && s.isNearOnline();
        });
    }

    private Object cached() {
        // The object the app holds under DT_STATE for MAC, compared by reference in the resume
        // test.
        return DeviceInfoManager.getInstance().getDeviceInfo(MAC).getGeneralDeviceDataMap().get("DT_STATE");
    }

    private boolean boundInCloud() {
        Object[] r = new Object[1];
        // Both callbacks fill the slot; a failure stores an empty string, so the cast below throws
        // and the test fails.
        DeviceManager.getBindDevices(new DTIOperateCallback() {
            @Override
            public void onSuccess(Object o, int i) {
                r[0] = o;
            }

            @Override
            public void onFail(Object o, int i, String s) {
                r[0] = "";
            }
        });
        AppDriver.waitFor("bound devices", () -> r[0] != null);
        DTBindingDeviceList list = (DTBindingDeviceList) r[0];
        // A list with null data counts as no bound devices.
        for (DTBindingDevice d : list.data == null ? new DTBindingDevice[0] : list.data) if (d.getMac().equals(MAC)) return true;
        return false;
    }

    private static String phone() {
        // Four zero-padded digits of the counter, so the first call gives 13708080001.
        return "1370808" + String.format("%04d", ++phones);
    }

    // ---- the page ----

    /** Calls the bridge as the page does, the callback action named after the method, and returns the reply. */
    private JSONObject call(String method, String... args) throws Exception {
        // The action equals the method, which is how the reply is matched; cmd instead uses
        // send_command with the command as action.
        return reply(method, method, args);
    }

    private JSONObject cmd(String command, String... args) throws Exception {
        return reply("send_command", command, args);
    }

    /**
     * The reply is the first dtCallBackJs for this action, whatever it holds, parsed from inside
     * its parentheses.
     */
    private JSONObject reply(String method, String action, String... args) throws Exception {
        send(method, action, args);
        return json(await("dtCallBackJs({\"action\":\"" + action + "\"", ""));
    }

    private void send(String method, String action, String... args) {
        // Pending tasks run and js is cleared first, so an older load cannot be taken as this
        // call's reply.
        run();
        js.clear();
        go(method, action, args);
    }

    /** A page navigation to http://dt_jscall:..., handed to the bridge's WebViewClient. */
    private void go(String method, String action, String... args) {
        StringBuilder u = new StringBuilder("http://dt_jscall:method=" + method + "&action=" + action);
        // Arguments become p0, p1 and so on in order, appended without encoding.
        for (int i = 0; i < args.length; i++) u.append("&p").append(i).append('=').append(args[i]);
        // The bridge must claim the URL by returning true; otherwise the call fails the test.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, u.toString()));
    }

    /** send_command with a command the device answers: returns the device's answer, after the send's own reply 200. */
    private JSONObject device(String command, String... args) throws Exception {
        send("send_command", command, args);
        String head = "dtCallBackJs({\"action\":\"" + command + "\"";
        // The device's answer is the callback holding a result key (any callback for DELETE_TIMER,
        // which has none); the send's own 200 reply is then taken too, so it is not left in js.
        JSONObject answer = json(await(head, command.equals("DELETE_TIMER") ? "" : "\"result\""));
        await(head, "\"state\":200}");
        return answer;
    }

    private JSONObject push(String action, String part) throws Exception {
        // Returns the result object of the first native push for this action that holds part.
        return json(await("dtNativeCallJs({\"action\":\"" + action + "\"", part)).getJSONObject("result");
    }

    private int online() throws Exception {
        // The part "online" makes sure the push has an online field.
        return push("ACTION_STATE_UPDATE", "online").getInt("online");
    }

    private static int state(JSONObject reply) throws Exception {
        return reply.getInt("state");
    }

    /** Waits (the main looper run task by task, its clock moving) for a loaded call starting with head and holding part; takes it. */
    private String await(String head, String part) throws InterruptedException {
        // Capped at 20 s of wall time; each round runs the looper, scans, then sleeps 20 ms and
        // moves the shadow clock 20 ms so delayed tasks fall due.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            for (String s : js)
                if (s.startsWith(head) && s.contains(part)) {
                    // The match is removed, so a second await with the same head takes the next
                    // such call.
                    js.remove(s);
                    return s;
                }
            assertTrue("no " + head + " in " + js, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    private void pause(long ms) throws InterruptedException {
        // Same stepping as await without looking at js, letting delayed tasks and background work
        // come through.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ShadowSystemClock.advanceBy(Duration.ofMillis(20))) {
            run();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper's due tasks one at a time, recording each URL the watched bridge loads. */
    private void run() {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (!l.isIdle()) {
            // One task at a time with a record after each, since a later load replaces the last
            // loaded URL and an earlier one would be missed.
            l.runOneTask();
            record();
        }
    }

    /** The bridge's last load, if new (showing a page idles its looper, so of those loads only the last is kept). */
    private void record() {
        String u = shadowOf(web).getLastLoadedUrl();
        // Compared by reference to seen; the 11-character javascript: prefix is stripped, so
        // entries start with the function name.
        if (u != seen && (seen = u) != null) js.add(u.startsWith("javascript:") ? u.substring(11) : u);
    }

    /** Robolectric's WebView has no provider, so its getHandler() is null; a device's WebView gives the UI thread's. */
    @Implements(WebView.class)
    public static class UiHandlerWebView extends ShadowWebView {
        @Implementation
        protected Handler getHandler() {
            // A handler on the main looper makes posts land on the looper that run() drains.
            return new Handler(Looper.getMainLooper());
        }
    }

    private static JSONObject json(String call) throws Exception {
        // Takes the text between the first '(' and the last character, the closing ')' of the
        // call.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    private static List<Integer> rgbw(JSONObject state) throws Exception {
        JSONObject v = state.getJSONObject("value");
        return Arrays.asList(v.getInt("r"), v.getInt("g"), v.getInt("b"), v.getInt("w"));
    }

    private static JSONObject timer(JSONObject got, String id) throws Exception {
        JSONArray a = got.getJSONArray("result");
        // Null when no timer has this id, which is how the deletion is checked.
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static List<String> uids(JSONObject users) throws Exception {
        List<String> out = new ArrayList<>();
        // Uids in the order of the data array, so the admin-first order is checked too.
        for (int i = 0; i < users.getJSONArray("data").length(); i++) out.add(users.getJSONArray("data").getJSONObject(i).getString("uid"));
        return out;
    }
}
