package com.brilevan.yksmartplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilevan.yksmartplug.db.UserTable;
import com.brilevan.yksmartplug.ui.MainActivity;
import com.brilevan.yksmartplug.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start as Launch does it: welcome, then the main screen with its three tabs, with and without a saved user;
 * the devices tab shows its list again after another tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loggedOutStartOffersLoginAndRegister() {
        Activity main = AppDriver.start();
        List<String> profile = profileTexts(main);
        assertTrue(profile.toString(), profile.contains("登录") && profile.contains("注册"));
        assertEquals(View.GONE, main.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void savedUserStartShowsTheUserAndTheDevicesTabComesBack() {
        AppDriver.bind(AppDriver.loggedInUser("13712340001"), "ACCF23000101", "客厅插座");
        // The database is new for each test and onCreate read it before this method: load the saved row as initCurrentUser does.
        ApplicationManager.getInstance().setCurrentUser(UserTable.getCurrentUser());
        // With no saved user, the profile tab offers login and register and hides the login
        // layout.
        Activity main = AppDriver.start();
        // The device list fills in after the screen is up, so the texts are polled rather than
        // read once.
        AppDriver.waitFor("device list", () -> AppDriver.texts(main).contains("客厅插座"));
        for (int other = 1; other <= 2; other++) { // another tab, then back to the devices tab, as taps on the tabs do
            show(main, other);
            List<String> devices = show(main, 0);
            // Each return to the devices tab must show its list again, with no texts left over
            // from the tab shown before.
            assertTrue(devices.toString(), devices.contains("客厅插座") && !devices.contains("扫一扫") && !devices.contains("系统设置"));
        }
        List<String> profile = profileTexts(main);
        assertFalse(profile.toString(), profile.contains("登录") || profile.contains("注册"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
    }

    /** Leaving the welcome screen before its delay ends opens no main screen afterwards. */
    @Test
    public void leavingTheWelcomeScreenEarlyOpensNothingLater() {
        // The whole lifecycle ends before the clock moves, so any start still pending can only
        // fire during the idle below.
        Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Drains every started intent until none is left; startsWith also catches nested classes
        // of MainActivity.
        for (Intent i; (i = shadowOf(ApplicationManager.getInstance()).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(i), i.getComponent() != null && i.getComponent().getClassName().startsWith(MainActivity.class.getName()));
    }

    /** Checks the main screen's tabs (built once: exactly three), opens the profile tab and returns the texts shown. */
    private static List<String> profileTexts(Activity main) {
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        TabHost host = main.findViewById(android.R.id.tabhost);
        List<String> labels = new ArrayList<>();
        tabLabels(host, labels);
        // Labels come in view-tree order; more than three would mean the tabs were added again.
        assertEquals(Arrays.asList("设备", "发现", "我的"), labels);
        return show(main, 2);
    }

    /** Shows the tab as a tap on it does and returns the texts shown. */
    private static List<String> show(Activity main, int tab) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // Lets the tab's posted work run before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppDriver.texts(main);
    }

    private static void tabLabels(View view, List<String> out) {
        // Depth-first, so the labels come out in the order the tabs sit in the widget.
        if (view.getId() == R.id.tab_text) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tabLabels(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
