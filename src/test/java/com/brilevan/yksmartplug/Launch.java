package com.brilevan.yksmartplug;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlugStandIn;

/**
 * The app's start: `mvn -q test -Dtest=Launch`. The host (standin.RobolectricHost) sets the SDK's
 * settings to this machine and starts the cloud and the broker; one plug is switched on; Robolectric
 * creates the application and the launcher screen; past the splash it prints the screen shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        PlugStandIn.start("ACCF23000001", 1);
        Activity main = AppDriver.start();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Texts: " + AppDriver.texts(main));
    }
}
