package com.brilevan.yksmartplug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.net.http.PostDeviceBinding;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.utils.AES256Cipher;
import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.ui.WelcomeActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CloudStandIn;

/** Drives the app as a person would, through its own screens: start, follow started activities, wait. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Idles the main looper until the condition holds (answers from the stand-ins arrive there). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The limit is on the wall clock because answers arrive from other threads. The condition
        // is checked first, so one that already holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                // Idling runs what was posted to the main looper, and the sleep gives the other
                // threads time to post more.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A timeout or an exception from the condition is rethrown carrying the wait's name.
            throw new AssertionError(what, e);
        }
    }

    /**
     * The welcome screen, then, past the splash, the main screen it starts, showing its first tab
     * (a phone's TabHost selects the first tab it is given; Robolectric's doesn't).
     */
    public static Activity start() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Advances the looper clock 4 s so the splash's delayed posts run. A longer splash leaves
        // nothing started, and follow fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Any activity type is accepted here, so whatever the splash started is taken.
        Activity main = follow(Activity.class);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // A main screen without a TabHost is returned as it is.
        if (tabs != null) {
            tabs.setCurrentTab(0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** Builds and shows the activity the app started last, which must be of the given type. */
    public static <T extends Activity> T follow(Class<T> type) {
        // Taking the intent removes it, so each started activity can be followed once.
        Intent intent = shadowOf(ApplicationManager.getInstance()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return open(type, intent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        try {
            // The class comes from the intent's component, so an intent without one throws
            // NullPointerException here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // Throws ClassCastException if the started screen is of another type.
            return type.cast(controller.get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A user registered in the cloud through the SDK (the code the stand-in recorded, password "abc123"),
     * saved as the app's login saves it (type 1) and made the current user.
     */
    public static UserTable loggedInUser(String phone) {
        // A one-element array lets the callback hand back its reply. Both outcomes fill it, so the
        // waits end either way.
        final Object[] reply = new Object[1];
        DTIOperateCallback cb = new DTIOperateCallback() {
            public void onSuccess(Object body, int code) {
                reply[0] = body;
            }

            public void onFail(Object body, int code, String msg) {
                // A failure becomes a String, so the JSONObject cast below throws and the catch
                // reports that text.
                reply[0] = "failed: " + body;
            }
        };
        try {
            UserManager.getRegisterVcode(phone, cb);
            waitFor("code for " + phone, () -> reply[0] != null);
            // Cleared so the second wait sees only the register reply.
            reply[0] = null;
            // CloudStandIn keys the code by the phone as AES256Cipher encodes it.
            UserManager.registerUser(phone, "abc123", CloudStandIn.start().lastCode(AES256Cipher.AES_Encode(phone)), cb);
            waitFor("register " + phone, () -> reply[0] != null);
            JSONObject data = ((JSONObject) reply[0]).getJSONObject("data");
            UserTable user = new UserTable();
            user.setUid(data.getString("uid"));
            user.setUserName(phone);
            user.setType(1);
            user.setPassword(AES256Cipher.AES_Encode("abc123"));
            user.setToken(data.getString("token"));
            user.save();
            ApplicationManager.getInstance().setCurrentUser(user);
            return user;
        } catch (Exception e) {
            throw new AssertionError("register " + phone + ": " + reply[0], e);
        }
    }

    /** Binds the plug of this MAC to the user in the cloud, under this name, as the app's binding does (type 1). */
    public static void bind(UserTable user, String mac, String name) {
        final Object[] reply = new Object[1];
        PostDeviceBinding post = new PostDeviceBinding(user.getUid(), user.getToken(), "1", mac, name, "1");
        // Any reply ends the wait, and its content is not checked.
        post.setListener(o -> reply[0] = o);
        post.execute();
        waitFor("binding " + mac, () -> reply[0] != null);
    }

    /** The texts a person sees on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
