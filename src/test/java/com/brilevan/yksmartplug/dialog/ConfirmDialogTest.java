/*
 * Checks that a confirm dialog built with one listener for both buttons reports which button was
 * clicked. Each pass of the loop shows a new dialog, clicks one button and records the value the
 * listener receives; the final assertion compares the recorded order with the order of the clicks.
 */
package com.brilevan.yksmartplug.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import com.brilevan.yksmartplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The confirm dialog, built with one listener for both buttons, as the gesture screen's "forget" builds it. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void eachButtonTellsTheListenerOnlyItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> heard = new ArrayList<>();
        // The order here sets the expected order: ok maps to BUTTON_POSITIVE, cancel to
        // BUTTON_NEGATIVE.
        for (int id : new int[]{R.id.ok, R.id.cancel}) {
            ConfirmDialog dialog = new ConfirmDialog(activity, 0, 0, "?", 0, (d, which) -> heard.add(which));
            dialog.show();
            dialog.findViewById(id).performClick();
        }
        // Exactly two entries show that each click called the listener once.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), heard);
    }
}
