package com.brilevan.yksmartplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TabHost;

import com.brilevan.yksmartplug.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.CloudStandIn;
import standin.PlugStandIn;

/**
 * The app's start: `mvn -q test -Dtest=Launch`. The host (standin.RobolectricHost) sets the SDK's
 * settings to this machine and starts the cloud and the broker; one plug is switched on, and the cloud
 * offers the app's own version; Robolectric creates the application and the launcher screen; past the
 * splash it prints the main screen, tab by tab.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        PlugStandIn.start("ACCF23000001", 1);
        CloudStandIn.start().setUpdate(1, "2", "新版本"); // the version the app already has: no update dialog
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        System.out.println("Screen: " + welcome.getClass().getSimpleName() + " " + AppDriver.texts(welcome));
        // Robolectric's main looper is paused: the welcome screen's delayed start of the main
        // screen runs only when its clock is moved past the splash delay, so without this follow
        // finds no main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The screen the welcome screen started, whatever its class.
        Activity main = AppDriver.follow(Activity.class);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        for (String tab : new String[] {"Bradavan", "Discovery", "Profile"}) {
            tabs.setCurrentTabByTag(tab);
            // Runs the work the tab switch posted, so the printed texts are those of the tab just
            // shown.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab " + tab + " " + AppDriver.texts(main));
        }
    }
}
