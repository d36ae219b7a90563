/*
 * Robolectric tests that run the plug app's device jobs end to end, each starting from the welcome
 * screen and walking the app's own screens. A test usually calls login first, which registers a
 * new cloud user through AppDriver and binds MAC/name pairs, then start, which sets main. After
 * that the helpers row, swipe, connect, refresh, next and resume find views and follow started
 * activities. The fields user and main are shared by most helpers, so login must come before
 * start, and start before any row or screen helper. Waiting goes through until, which idles the
 * main looper while other threads deliver the SDK's answers. SDK calls go through call, into and
 * answer, which turn a DTIOperateCallback into a blocking result or a thrown AssertionError.
 */
package com.brilevan.yksmartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.device.link.lexin.EsptouchManipulator;
import com.bradavan.dtcloud.device.link.smartlink.HfLinkManipulator;
import com.bradavan.dtcloud.net.http.PostGetUserBindDevice;
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.brilevan.yksmartplug.business.ProductInfoBusiness;
import com.brilevan.yksmartplug.db.DeviceTable;
import com.brilevan.yksmartplug.db.ProductInfoTable;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.ui.ClipActivity;
import com.brilevan.yksmartplug.ui.DeviceAddActivity;
import com.brilevan.yksmartplug.ui.DeviceConnectionActivity;
import com.brilevan.yksmartplug.ui.DeviceEditActivity;
import com.brilevan.yksmartplug.ui.DeviceNameActivity;
import com.brilevan.yksmartplug.ui.DeviceWebViewActivity;
import com.brilevan.yksmartplug.ui.EditDeviceActivity;
import com.brilevan.yksmartplug.ui.ExperienceActivity;
import com.brilevan.yksmartplug.ui.PhotoSingleSelectionActivity;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudStandIn;
import standin.PlugStandIn;

/**
 * The device jobs, each run from the app's start and screens against the cloud, plug and broker
 * stand-ins; the SDK's device methods are called as the device page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** The general query frame of device.json (msgType 1001), as the page sends it: hex text. */
    private static final String QUERY = "AA20000100000000000000001001000000";
    /**
     * Counts the numbers phone() has handed out. It is static, so it keeps counting across tests
     * in one run and each test gets a distinct phone number to register.
     */
    private static int phones;
    /**
     * The application context. Its shadow records started activities, popup windows and granted
     * permissions, and next, intent and the album steps read all three.
     */
    private final ApplicationManager app = ApplicationManager.getInstance();
    /**
     * A CopyOnWriteArrayList because the SDK's message callback adds entries from its own threads
     * while the test thread iterates over it in heard(mac, ms) and calls contains.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Stores each message as "MAC text". heard(mac, ms) matches the prefix mac + " ", so one MAC's
     * messages are told apart from every other MAC's.
     */
    private final DTIDeviceMessageCallback listener = (mac, data) -> heard.add(mac + " " + new String(data));
    /**
     * Set by login. It stays null in tests that never log in, such as the trial page test.
     */
    private UserTable user;
    /**
     * Set by start. Every row, refresh, resume and tab helper reads it.
     */
    private FragmentActivity main;

    // 1. device list
    @Test
    public void listLoadsRefreshesAndFollowsTheDevicesState() throws Exception {
        // home and away are bound at login. more is bound only later, so it can show up only after
        // a refresh.
        String home = "ACCF23D00011", away = "ACCF23D00012", more = "ACCF23D00013";
        // Only home gets a plug at first, so its row is expected online and away's offline.
        PlugStandIn.start(home, 1);
        login(home, "客厅插座", away, "卧室插座");
        start();
        until("first load", () -> rows() == 2 && row("客厅插座") != null);
        assertTrue(mark("客厅插座", R.drawable.is_online));
        assertTrue(mark("卧室插座", R.drawable.is_offline));
        assertEquals("http://files.example/icons/1.png", DeviceTable.getDeviceByMac(user.getUid(), home).getImage());
        // Waits until the row's icon is a downloaded bitmap rather than the default resource
        // drawable.
        until("icon", () -> picture(row("客厅插座"), R.id.device_icon));
        // Binds in the cloud directly, not through the app, so the list can show the new row only
        // after a refresh.
        AppDriver.bind(user, more, "书房插座");
        refresh();
        until("refreshed", () -> rows() == 3 && row("书房插座") != null);
        // The device's state turns near-online once the plug is found on the local network,
        // allowed 15 s here.
        until("LAN discovery", 15000, () -> {
            DTDeviceState s = DeviceManager.getDevicesState(home);
            return s != null && s.isNearOnline();
        });
        // PlugStandIn.far brings away online without a refresh, which shows the row's mark follows
        // state notices. Stopping it must turn the mark back, and home's mark must not change.
        PlugStandIn plug = PlugStandIn.far(away, 1);
        until("online notice", () -> mark("卧室插座", R.drawable.is_online));
        plug.stop();
        until("offline notice", () -> mark("卧室插座", R.drawable.is_offline));
        assertTrue(mark("客厅插座", R.drawable.is_online));
    }

    // 2. add a device, by each provisioning library a product can name (connect types 2, 1, 3)
    @Test
    public void addProvisionsThePlugAndBindsIt() throws Exception {
        // Adds two products with connect types 2 and 3, so each provisioning library has a
        // product. The type 1 product named in adds comes from CloudStandIn's own list.
        CloudStandIn.start().addProduct(2, "HF插座", 1, 1);
        CloudStandIn.start().addProduct(3, "庆科插座", 3, 1);
        login();
        start();
        // Each entry holds the product name as listed, its connect type as text, and the MAC of
        // the plug that answers provisioning.
        String[][] adds = {{"智能插座", "1", "ACCF23D00021"}, {"HF插座", "2", "ACCF23D00022"}, {"庆科插座", "3", "ACCF23D00023"}};
        for (String[] a : adds) {
            // A plug of the same connect type as the product, so the library chosen for that type
            // finds it.
            PlugStandIn plug = PlugStandIn.start(a[2], Integer.parseInt(a[1]), false, true);
            DeviceConnectionActivity c = connect(a[0], Integer.parseInt(a[1]));
            ((EditText) c.findViewById(R.id.et_password)).setText("pw" + a[1]);
            c.findViewById(R.id.start).performClick();
            // The connection screen finishing marks the end of provisioning and binding.
            until("bound " + a[0], c::isFinishing);
            // The plug recorded the SSID typed in connect and the password typed here, so both
            // reached it.
            assertEquals("HomeWiFi", plug.ssid());
            assertEquals("pw" + a[1], plug.pwd());
            // Pausing and resuming the main screen makes the device list load again.
            resume();
            until("row " + a[0], () -> row(a[0]) != null);
        }
        // The cloud lists the bindings in the order the three adds ran.
        assertEquals(Arrays.asList("ACCF23D00021", "ACCF23D00022", "ACCF23D00023"), macs(bound()));
    }

    /** The SDK's provisioning timer is a 45 s thread on the wall clock, so this one test waits it out. */
    @Test
    public void addWithOnlyAPlugOfAnotherTypeTimesOut() throws Exception {
        // A plug of connect type 9, which none of the listed products uses. Provisioning for the
        // type 1 product gets no answer, so the attempt runs into its timeout.
        PlugStandIn plug = PlugStandIn.start("ACCF23D00024", 9, false, true);
        login();
        start();
        DeviceConnectionActivity c = connect("智能插座", 1);
        c.findViewById(R.id.start).performClick();
        // A 60 s budget covers the 45 s timer plus slack. The timeout toast is the only success
        // condition.
        until("timeout", 60000, () -> "连接超时，请确认设备处于配网状态并检查Wi-Fi密码".equals(ShadowToast.getTextOfLatestToast()));
        // The SSID still reaches the plug, yet the screen stays open and nothing is bound.
        assertEquals("HomeWiFi", plug.ssid());
        assertFalse(c.isFinishing());
        assertEquals(0, bound().length);
    }

    /** Stopped at once after the start, before the ESP-Touch worker runs: the worker keeps its own task. */
    @Test
    public void addStoppedAtOnceLeavesTheEsptouchWorkerItsTask() throws Exception {
        login();
        start();
        DeviceConnectionActivity c = connect("智能插座", 1);
        // Collects uncaught exceptions from any thread, including the provisioning worker.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Saved so the finally block can restore it and later tests keep the normal handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        // An array so the anonymous class can set it. It also keeps the stop to a single call,
        // even if more threads are created during the attempt.
        boolean[] stopped = {false};
        // Called on this thread as the worker thread is made, after the task and before the worker starts.
        InheritableThreadLocal<Object> stopBeforeTheWorker = new InheritableThreadLocal<Object>() {
            @Override
            protected Object childValue(Object value) {
                // childValue runs on the creating thread whenever a thread is made while a value
                // is set. The isConnecting check makes the stop fire at the first thread created
                // once provisioning is under way.
                if (!stopped[0] && EsptouchManipulator.getInstance().isConnecting()) {
                    stopped[0] = true;
                    DeviceManager.stopDeviceMatchingNetwork();
                }
                return value;
            }
        };
        try {
            // Set before the click so threads made during the click inherit it and trigger
            // childValue.
            stopBeforeTheWorker.set(this);
            c.findViewById(R.id.start).performClick();
            // Removed right after the click so threads created later do not trigger the stop.
            stopBeforeTheWorker.remove();
            assertTrue(stopped[0]);
            // One second gives the worker time to run. Had it lost its task, the exception would
            // land in thrown.
            Thread.sleep(1000);
            assertEquals(Collections.emptyList(), thrown);
        } finally {
            stopBeforeTheWorker.remove();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** The HF library reports a connect twice in one attempt: stopping the attempt stops its only timer. */
    @Test
    public void addReportedTwiceByTheHfLibraryLeavesNoTimerBehindTheStop() throws Exception {
        // The type 9 plug gives no answer, so the attempt stays open and its timer stays alive.
        CloudStandIn.start().addProduct(2, "HF插座", 1, 1);
        PlugStandIn.start("ACCF23D00172", 9, false, true);
        login();
        start();
        DeviceConnectionActivity c = connect("HF插座", 2);
        c.findViewById(R.id.start).performClick();
        // After the library's first report, exactly one timer thread is alive.
        until("the first report", () -> hfTimers() == 1);
        // Reads the library's private connect callback by reflection to deliver a second onConnect
        // in the same attempt, as the library itself can do.
        Field callback = HfLinkManipulator.class.getDeclaredField("mConnectCallBack");
        callback.setAccessible(true);
        ((SmartLinkManipulator.ConnectCallBack) callback.get(HfLinkManipulator.getInstance())).onConnect(new ModuleInfo());
        // Back stops the attempt. Within 8 s no timer thread may remain, so a timer started by the
        // second report would fail the wait.
        c.onBackPressed();
        until("the timers end", 8000, () -> hfTimers() == 0);
    }

    /**
     * Counts live threads in the whole JVM whose class name ends with the library's nested
     * TimeOutThread.
     */
    private static long hfTimers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().endsWith("HfLinkManipulator$TimeOutThread")).count();
    }

    // 3. edit a device
    @Test
    public void editRenamesAndChangesTheImage() throws Exception {
        String mac = "ACCF23D00031";
        login(mac, "台灯插座");
        start();
        until("row", () -> row("台灯插座") != null);
        // Menu item 0 is edit.
        swipe("台灯插座", 0);
        EditDeviceActivity edit = next(EditDeviceActivity.class);
        assertEquals("台灯插座", text(edit, R.id.nickNameTv));
        edit.findViewById(R.id.editname_rl).performClick();
        DeviceNameActivity name = next(DeviceNameActivity.class);
        ((EditText) name.findViewById(R.id.device_name)).setText("阳台插座");
        name.findViewById(R.id.save).performClick();
        until("renamed", name::isFinishing);
        // Hands the name screen's result to the editor, which then shows the new nickname.
        back(edit, name);
        assertEquals("阳台插座", text(edit, R.id.nickNameTv));

        // Writes a JPEG and registers Album as the media store before the album screen queries it.
        photoInTheAlbum();
        edit.findViewById(R.id.device_more_icon_rl).performClick();
        // The album item in the popup the more-icon row opens.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.album).performClick();
        // The permission request the editor made. The test grants it and delivers the result to
        // the editor itself.
        ShadowActivity.PermissionsRequest ask = shadowOf(edit).getLastRequestedPermission();
        shadowOf(app).grantPermissions(ask.requestedPermissions); // the user allows storage in the system's dialog
        edit.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        PhotoSingleSelectionActivity album = next(PhotoSingleSelectionActivity.class);
        // Drains the remaining started intents. Ones without a component are allowed, while any
        // with a component means a second album screen was started.
        for (Intent more; (more = shadowOf(app).getNextStartedActivity()) != null; )
            assertNull("the album opened twice", more.getComponent());
        GridView grid = (GridView) album.findViewById(R.id.photo_grid);
        // Taps the first cell, the single photo Album returns.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        back(edit, album);
        ClipActivity clip = next(ClipActivity.class);
        // The clip layout becomes visible once the picture has loaded.
        until("picture", () -> clip.findViewById(R.id.id_clipImageLayout).getVisibility() == View.VISIBLE);
        clip.findViewById(R.id.use).performClick();
        back(edit, clip);
        // The toast marks the end of the upload.
        until("uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String image = DeviceTable.getDeviceByMac(user.getUid(), mac).getImage();
        assertTrue("the row holds the cloud's image URL, not the deleted clip: " + image, image.matches("http://files.example/device_\\d+\\.jpg"));

        resume();
        // After resume the list row carries the new name and a bitmap image.
        until("new name and picture in the list", () -> picture(row("阳台插座"), R.id.device_icon));
        DeviceTable stored = DeviceTable.getDeviceByMac(user.getUid(), mac);
        stored.setImage(""); // the row already holds the cloud's URL: blank it, so what follows waits for the reload
        stored.save();
        refresh();
        // The refresh reloads from the cloud, which puts the URL back into the blanked row.
        until("the cloud's image", () -> DeviceTable.getDeviceByMac(user.getUid(), mac).getImage().matches("http://files.example/device_\\d+\\.jpg"));
        until("the cloud's name and image in the list", () -> picture(row("阳台插座"), R.id.device_icon));
    }

    // 4. delete a device
    @Test
    public void deleteUnbindsAndStopsListeningToThePlug() throws Exception {
        String gone = "ACCF23D00041", kept = "ACCF23D00042";
        // A plug reachable only over MQTT, so its messages test the subscription.
        PlugStandIn plug = PlugStandIn.far(gone, 1);
        login(gone, "厨房插座", kept, "门厅插座");
        DeviceManager.registerDeviceMessageCallback(listener);
        try {
            start();
            until("rows", () -> rows() == 2 && row("厨房插座") != null);
            // Presses again on each pass and listens 300 ms, because the subscription may not be
            // ready at the first press.
            until("the plug heard over MQTT", () -> {
                plug.pressButton();
                return heard(gone, 300);
            });
            // Menu item 1 is delete.
            swipe("厨房插座", 1);
            until("row gone", () -> rows() == 1 && row("厨房插座") == null);
            // Both the cloud binding and the local row for gone are removed, while kept stays.
            assertEquals(Collections.singletonList(kept), macs(bound()));
            assertNull(DeviceTable.getDeviceByMac(user.getUid(), gone));
            // Lets any message already in flight arrive before clearing. After that, a press must
            // go unheard for 1.5 s.
            Thread.sleep(500);
            heard.clear();
            plug.pressButton();
            assertFalse("still subscribed", heard(gone, 1500));
        } finally {
            DeviceManager.unregisterDeviceMessageCallback(listener);
        }
    }

    // 5. DeviceEditActivity with DeviceEditAdapter
    @Test
    public void deviceEditListEditsAndDeletes() throws Exception {
        String fridge = "ACCF23D00051", air = "ACCF23D00052";
        login(fridge, "冰箱插座", air, "空调插座");
        start();
        until("rows", () -> rows() == 2);
        // Opens the edit list screen directly by intent rather than through a tap.
        DeviceEditActivity screen = AppDriver.open(DeviceEditActivity.class, new Intent(app, DeviceEditActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.listView);
        until("list", () -> item(list, "冰箱插座") != null && item(list, "空调插座") != null);
        // Tapping the row's front view opens the editor, which receives the row's data id as
        // edit_id.
        item(list, "冰箱插座").findViewById(R.id.front).performClick();
        EditDeviceActivity edit = next(EditDeviceActivity.class);
        assertEquals(DeviceTable.getDeviceByMac(user.getUid(), fridge).getDataId(), edit.getIntent().getStringExtra("edit_id"));
        assertEquals("冰箱插座", text(edit, R.id.nickNameTv));
        View row = item(list, "空调插座");
        // deleteSlide reveals the delete button, and delete removes the row.
        row.findViewById(R.id.deleteSlide).performClick();
        row.findViewById(R.id.delete).performClick();
        until("deleted", () -> list.getAdapter().getCount() == 1 && item(list, "空调插座") == null);
        assertNull(DeviceTable.getDeviceByMac(user.getUid(), air));
        assertEquals(Collections.singletonList(fridge), macs(bound()));
    }

    // 6. experience
    @Test
    public void tryNowOpensTheTrialPageForTheDemoDevice() throws Exception {
        // No login here: the trial path is run without a user.
        start();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1); // Robolectric's TabHost keeps no tab views to tap
        idle();
        main.findViewById(R.id.rl_exp).performClick();
        ExperienceActivity experience = next(ExperienceActivity.class);
        experience.findViewById(R.id.tv_try_now).performClick();
        // Only created, so the URL loaded during onCreate can be read before start and resume run.
        ActivityController<DeviceWebViewActivity> page = Robolectric.buildActivity(DeviceWebViewActivity.class, intent(DeviceWebViewActivity.class)).create();
        assertEquals("file:///android_asset/trial_1008/view_zh-cn/index.html", shadowOf(page.get().getDtWebPage().getWebView()).getLastLoadedUrl());
        page.start().resume().visible();
        // Resuming the page sets the current control device, checked by its MAC.
        assertEquals("000000000000", app.getCurrentControlDevice().getMac());
        // Opening and closing the asset proves the page exists in the app's assets, since the load
        // above is only recorded.
        page.get().getAssets().open("trial_1008/view_zh-cn/index.html").close();
    }

    // 6b. the discovery tab's scan item
    @Test
    public void scanOnTheDiscoveryTabOpensTheDeviceAddPage() throws Exception {
        // The scan item on the discovery tab must open the add-device screen and leave it running.
        login();
        start();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        main.findViewById(R.id.rl_scan).performClick();
        assertFalse(next(DeviceAddActivity.class).isFinishing());
    }

    // 7. the SDK's device calls: a nearby plug over TCP, with notices on UDP 8091
    @Test
    public void sdkCallsANearbyPlug() throws Exception {
        String mac = "ACCF23D00071";
        PlugStandIn plug = PlugStandIn.start(mac, 1);
        login(mac, "近场插座");
        String uid = user.getUid();
        DeviceManager.registerDeviceMessageCallback(listener);
        // Firmware notices arrive from SDK threads. Only those for this MAC are kept, in order.
        List<Integer> progress = new CopyOnWriteArrayList<>();
        DTIFirmwareUpgradeCallback firmware = r -> {
            if (mac.equals(r.getMac())) progress.add(r.getResult());
        };
        DeviceManager.registerFirmwareUpgradeCallback(firmware);
        try {
            until("LAN discovery", 15000, () -> {
                DTDeviceState s = DeviceManager.getDevicesState(mac);
                return s != null && s.isNearOnline();
            });
            // The old-format switch command. The reply text carries the plug's MAC in its k1
            // field, and the plug's switch ends up on.
            assertEquals("k0$1&k1$" + mac + "&k2$1", call(cb -> DeviceManager.sendOldMessage(mac, uid, 2, ("k0$1&k2$1&k6$" + uid).getBytes(), cb)));
            assertTrue(plug.switchState());
            // The same reply is also handed to the registered message callback.
            until("the reply handed to the message callback", () -> heard.contains(mac + " k0$1&k1$" + mac + "&k2$1"));
            // The general query's reply as text, where characters 4 to 15 (substring(4, 16), 12
            // characters) hold the MAC.
            String reply = (String) call(cb -> DeviceManager.sendMessage(mac, uid, QUERY.getBytes(), cb));
            assertEquals(mac, reply.substring(4, 16));

            // Asking as guest adds guest to the plug's list, as the next listing shows with both
            // accounts.
            call(cb -> DeviceManager.getAccounts(mac, "guest", cb));
            DTAccountListResult accounts = (DTAccountListResult) call(cb -> DeviceManager.getAccounts(mac, uid, cb));
            assertEquals("1", accounts.getResult());
            assertEquals(Arrays.asList(uid, "guest"), Arrays.asList(accounts.getAccounts()));
            // After deleting guest the plug holds only the owner, and listing as guest answers "2"
            // instead of "1".
            assertEquals("1", ((DTAccountDeleteResult) call(cb -> DeviceManager.deleteAccounts(mac, uid, "guest", cb))).getResult());
            assertEquals(Collections.singletonList(uid), plug.accounts());
            assertEquals("2", ((DTAccountListResult) call(cb -> DeviceManager.getAccounts(mac, "guest", cb))).getResult());

            // The firmware results are checked in sequence: 1 for the first type 1 request and 5
            // for type 2. Notices 5 and 6 then arrive, and a second type 1 request gives 0.
            assertEquals(1, ((DTFirmwareUpgradeResult) call(cb -> DeviceManager.firmwareUpgrade(mac, uid, 1, cb))).getResult());
            assertEquals(5, ((DTFirmwareUpgradeResult) call(cb -> DeviceManager.firmwareUpgrade(mac, uid, 2, cb))).getResult());
            until("upgrade notices", () -> progress.equals(Arrays.asList(5, 6)));
            assertEquals(0, ((DTFirmwareUpgradeResult) call(cb -> DeviceManager.firmwareUpgrade(mac, uid, 1, cb))).getResult());

            // A button press must reach the callback within 5 s as a notice.
            heard.clear();
            plug.pressButton();
            assertTrue("button notice", heard(mac, 5000));
        } finally {
            DeviceManager.unregisterDeviceMessageCallback(listener);
            DeviceManager.unregisterFirmwareUpgradeCallback(firmware);
        }
    }

    // 7. the SDK's device calls: a plug elsewhere over MQTT, and sharing it
    @Test
    public void sdkCallsARemotePlugAndSharesIt() throws Exception {
        String mac = "ACCF23D00072";
        // A plug reachable only remotely, so every call below goes over MQTT.
        PlugStandIn plug = PlugStandIn.far(mac, 1);
        // The friend registers first, because loggedInUser makes its user current. The login that
        // follows makes the owner current again.
        UserTable friend = AppDriver.loggedInUser(phone());
        login(mac, "远程插座");
        String uid = user.getUid();
        DeviceManager.registerDeviceMessageCallback(listener);
        try {
            // The owner's single binding. Its id is used to share the device.
            DTBindingDevice device = bound()[0];
            until("remote online", () -> DeviceManager.getDevicesState(mac).isRemoteOnline());
            // The callback's result is thrown away. Success is judged by the plug's switch and the
            // message callback instead.
            DeviceManager.sendOldMessage(mac, uid, 2, ("k0$1&k2$1&k6$" + uid).getBytes(), into(new Object[1]));
            until("switched over MQTT", () -> plug.switchState() && heard.contains(mac + " k0$1&k1$" + mac + "&k2$1"));
            heard.clear();
            DeviceManager.sendMessage(mac, uid, QUERY.getBytes(), into(new Object[1]));
            assertTrue("general reply over MQTT", heard(mac, 5000));

            // Shares by the binding's id as text and the friend's phone number, which is their
            // user name.
            JSONObject shared = (JSONObject) call(cb -> DeviceManager.shareDevice(device.getId() + "", friend.getUserName(), cb));
            assertEquals(0, shared.getInt("errcode"));
            Object[] r = new Object[1];
            // The friend's bound list, fetched with the friend's own token, must begin with the
            // shared MAC.
            PostGetUserBindDevice list = new PostGetUserBindDevice(friend.getUid(), friend.getToken(), "0");
            list.setListener(o -> r[0] = o);
            list.execute();
            assertEquals(mac, ((JSONObject) answer(r)).getJSONArray("data").getJSONObject(0).getString("mac"));
        } finally {
            DeviceManager.unregisterDeviceMessageCallback(listener);
        }
    }

    // 7. the SDK's device calls for a plug whose state is not known yet (before the bound list came)
    @Test
    public void sdkCallsAPlugWithNoStateAnswerNotOnline() throws Exception {
        // No login, no plug and no bound list, so the SDK has no state for this MAC.
        String mac = "ACCF23D00073", uid = "100";
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Records 0 for each success and the code for each failure, in call order.
        DTIOperateCallback cb = new DTIOperateCallback() {
            public void onSuccess(Object o, int code) {
                codes.add(0);
            }

            public void onFail(Object o, int code, String msg) {
                codes.add(code);
            }
        };
        // The codes are read right after the calls without waiting, so each call answers before
        // returning. The two sends fail with -1, and the account and firmware calls with -2.
        DeviceManager.sendOldMessage(mac, uid, 2, ("k0$1&k2$1&k6$" + uid).getBytes(), cb);
        DeviceManager.sendMessage(mac, uid, QUERY.getBytes(), cb);
        DeviceManager.getAccounts(mac, uid, cb);
        DeviceManager.deleteAccounts(mac, uid, "guest", cb);
        DeviceManager.firmwareUpgrade(mac, uid, 1, cb);
        assertEquals(Arrays.asList(-1, -1, -2, -2, -2), codes);
    }

    // ---- the app around the jobs ----

    private static String phone() {
        // Zero-pads the counter to four digits, e.g. the first call gives 13907070001.
        return "1390707" + String.format("%04d", ++phones);
    }

    /** A new logged-in user with these (mac, name) pairs bound in the cloud. */
    private void login(String... macNames) throws Exception {
        // A fresh user each time. The varargs are read as pairs in order, so the list holds an
        // even count.
        user = AppDriver.loggedInUser(phone());
        for (int i = 0; i < macNames.length; i += 2) AppDriver.bind(user, macNames[i], macNames[i + 1]);
    }

    /** The app's start. */
    private void start() throws Exception {
        // Cast to FragmentActivity so refresh can reach the devices tab's fragment.
        main = (FragmentActivity) AppDriver.start();
    }

    /** Back on the main screen from another one. */
    private void resume() {
        // Pauses then resumes main through instrumentation, the same as returning to it from
        // another screen, so its onResume runs again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        idle();
    }

    /** Pull-to-refresh: the listener the devices tab registers on its SwipeRefreshLayout. */
    private void refresh() {
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag("Bradavan")).onRefresh();
    }

    /** + → the product list → tap the product (downloading its packs) → the Wi-Fi screen, SSID typed. */
    private DeviceConnectionActivity connect(String product, int type) throws Exception {
        // The product table must be filled before the add screen can list products.
        until("product list", () -> !ProductInfoTable.getAll().isEmpty());
        main.findViewById(R.id.iv_add).performClick();
        DeviceAddActivity add = next(DeviceAddActivity.class);
        RecyclerView types = (RecyclerView) add.findViewById(R.id.recyclerView);
        // Waits until every product row is laid out and the chosen one shows its plus icon as a
        // loaded bitmap.
        until("products", () -> types.getChildCount() == ProductInfoBusiness.getInstance().getProductList().size()
                && child(types, R.id.typetv, product) != null && picture(child(types, R.id.typetv, product), R.id.plusiv));
        View row = child(types, R.id.typetv, product);
        // The row's centre in list coordinates, e.g. a row at top 100 and height 80 gives y = 140.
        // A down then an up 50 ms later at that point make a tap the list's touch handling sees.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        types.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        types.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // A dialog may appear after the tap. If one is showing, its ok button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && confirm.isShowing()) confirm.findViewById(R.id.ok).performClick();
        DeviceConnectionActivity c = next(DeviceConnectionActivity.class);
        // By now both the global pack and this connect type's pack are present.
        assertTrue(ProductInfoBusiness.getInstance().hasGlobalPack() && ProductInfoBusiness.getInstance().hasProductPack(type));
        ((EditText) c.findViewById(R.id.et_ssid)).setText("HomeWiFi");
        return c;
    }

    /** Follows the next screen the app starts, passing over the system's permission requests. */
    private <T extends Activity> T next(Class<T> type) throws Exception {
        return AppDriver.open(type, intent(type));
    }

    private Intent intent(Class<?> type) throws Exception {
        // Intents with no component are removed from the queue so the wait moves on. The first
        // intent with a component is left in place, then taken below.
        until(type.getSimpleName(), () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            if (i != null && i.getComponent() == null) shadowOf(app).getNextStartedActivity();
            return i != null && i.getComponent() != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the row's swipe menu and taps its item (0 edit, 1 delete). */
    private void swipe(String name, int item) throws Exception {
        // The menu opens by animation. Each pass calls computeScroll to move the row on until it
        // counts as open.
        SwipeMenuRecyclerView list = main.findViewById(R.id.recyclerView);
        SwipeMenuLayout row = (SwipeMenuLayout) row(name);
        list.smoothOpenRightMenu(list.getChildAdapterPosition(row));
        until("menu open", () -> {
            row.computeScroll();
            return row.isRightMenuOpen();
        });
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(item).performClick();
        idle();
    }

    /**
     * The adapter's count, which also includes rows not laid out.
     */
    private int rows() {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return list.getAdapter().getItemCount();
    }

    /**
     * Only laid-out rows are searched, so it returns null for a row not yet shown.
     */
    private View row(String name) {
        return child(main.findViewById(R.id.recyclerView), R.id.name, name);
    }

    /**
     * True only if the row exists and its Wi-Fi state image was created from this resource.
     */
    private boolean mark(String name, int res) {
        View row = row(name);
        Drawable d = row == null ? null : ((ImageView) row.findViewById(R.id.wifistateiv)).getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() == res;
    }

    /** The row's image view shows a picture (a bitmap, not a drawable resource such as the default plug). */
    private static boolean picture(View row, int id) {
        Drawable d = row == null ? null : ((ImageView) row.findViewById(id)).getDrawable();
        // A resource id of zero or less means the bitmap did not come from a resource, so it is a
        // loaded picture.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() <= 0;
    }

    /** The child of the list holding a TextView with this id and text. */
    private static View child(ViewGroup list, int id, String text) {
        // A null list, or no matching child, gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static View item(ListView list, String name) {
        return child(list, R.id.name, name);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void back(Activity to, Activity from) {
        // Passes the finished screen's starting intent, result code and result data to the screen
        // that started it, then runs the looper so it handles them.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** A picture in the phone's media store, where the album screen looks. */
    private void photoInTheAlbum() throws Exception {
        // Public DCIM directory, created if missing.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "plug.jpg");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A plain 640×480 JPEG at quality 90.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // Static, because Robolectric creates the provider instance that reads it.
        Album.path = f.getAbsolutePath();
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
    }

    /** The phone's media store, as the album screen reads it: one picture. */
    public static class Album extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // One row, whatever the uri and filters, whose single value is the file path, so the
            // album shows exactly one picture.
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public boolean onCreate() {
            // The provider needs no setup, so creation always succeeds.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The album only reads, so the other operations answer null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The user's bindings in the cloud, through the SDK. */
    private static DTBindingDevice[] bound() throws Exception {
        // A null data array becomes an empty one, so callers can take its length and loop over it.
        DTBindingDevice[] d = ((DTBindingDeviceList) call(DeviceManager::getBindDevices)).data;
        return d == null ? new DTBindingDevice[0] : d;
    }

    private static List<String> macs(DTBindingDevice[] devices) {
        List<String> out = new ArrayList<>();
        for (DTBindingDevice d : devices) out.add(d.getMac());
        return out;
    }

    /** Whether a message from this MAC reaches the registered callback within ms. */
    private boolean heard(String mac, long ms) throws InterruptedException {
        // A wall-clock limit. Each pass runs the main looper so callbacks posted there also land
        // in heard.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (String h : heard) if (h.startsWith(mac + " ")) return true;
            idle();
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Lets call() take a lambda that starts an SDK request with the callback it is given.
     */
    private interface Call {
        void run(DTIOperateCallback cb);
    }

    /**
     * Starts the request and blocks until into's callback fills r, through answer.
     */
    private static Object call(Call c) throws Exception {
        Object[] r = new Object[1];
        c.run(into(r));
        return answer(r);
    }

    /**
     * On failure it stores an AssertionError carrying the code, message and body, so answer throws
     * it on the test thread.
     */
    private static DTIOperateCallback into(Object[] r) {
        return new DTIOperateCallback() {
            @Override
            public void onSuccess(Object o, int code) {
                r[0] = o;
            }

            @Override
            public void onFail(Object o, int code, String msg) {
                r[0] = new AssertionError(code + " " + msg + " " + o);
            }
        };
    }

    /**
     * Waits up to 20 s for a result. A failure is thrown, and anything else is returned as it
     * came.
     */
    private static Object answer(Object[] r) throws Exception {
        until("answer", () -> r[0] != null);
        if (r[0] instanceof AssertionError) throw (AssertionError) r[0];
        return r[0];
    }

    /**
     * Runs only what is due now, without moving the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 20 s default limit.
     */
    private static void until(String what, Callable<Boolean> c) throws Exception {
        until(what, 20000, c);
    }

    /** Runs the main looper, its clock moving with the wall clock, until the condition holds. */
    private static void until(String what, long ms, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Moving the looper clock 20 ms per pass lets delayed main-thread tasks come due, and
            // the sleep gives other threads time to deliver results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
