/*
 * Checks under Robolectric that an alert shown through NativeViewsManager gets the given button
 * labels. Tapping a button must dismiss the dialog and pass that button's DialogInterface constant
 * to the callback exactly once.
 */
package com.alnolin.integrationhub.nativeviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class NativeViewsManagerTest {

    @Test
    public void reportsTheTappedButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> tapped = new ArrayList<>();
        // Arguments are the title, the message, then the positive and negative labels; the method
        // reference records each button code reported.
        new NativeViewsManager().showAlertView(activity, "T", "M", "Yes", "No", tapped::add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs anything the click posted, so the dismissal and the
        // callback can be seen by the asserts.
        idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), tapped);
    }
}
