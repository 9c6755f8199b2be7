/*
 * Pins down PermissionUtil's never-ask-again check. It combines the stored flag set by
 * setPermissionShown with the system's rationale answer. The two tests show it is true when
 * exactly one of the two holds.
 */
package com.obnefen.verne.permissions;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String MIC = "android.permission.RECORD_AUDIO";
    /**
     * JUnit creates a new test instance for each test, so each test starts from its own freshly
     * built activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void neverAskAgainOnceShownWithoutRationale() {
        assertFalse(PermissionUtil.isNerverAskAgainSelected(activity, MIC));
        PermissionUtil.setPermissionShown(activity, MIC);
        assertTrue(PermissionUtil.isNerverAskAgainSelected(activity, MIC));
    }

    @Test
    public void flagAndRationaleMustDisagree() {
        // With a rationale pending and no stored flag, the mismatch alone makes the check true;
        // storing the flag then makes both agree, which turns it false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        assertTrue(PermissionUtil.isNerverAskAgainSelected(activity, MIC));
        PermissionUtil.setPermissionShown(activity, MIC);
        assertFalse(PermissionUtil.isNerverAskAgainSelected(activity, MIC));
    }
}
