/*
 * Drives PermissionUtil inside a Robolectric activity. With coarse location denied, it checks
 * which permissions get requested and which are reported missing. It then switches the location
 * providers off and on: the location check must return false, show a dialog whose positive button
 * opens the location settings, and return true again once a provider is on.
 */
package dk.alnolin.devicesdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    // D14
    @Test
    public void missingLocationIsRequestedAndDisabledLocationOpensTheSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only coarse location is denied, so the assertions expect it to be the one missing
        // permission while storage is still part of the request.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        PermissionUtil.checkPermissionsAndRequestMissing(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertEquals(0, request.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION), PermissionUtil.retrieveMissingPermissions(activity));

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off because the check is expected to fail only when neither
        // is enabled; turning on just the network provider later is enough for it to pass.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(PermissionUtil.checkForLocationEnabled(activity, "Turn on location", "Settings", "Cancel"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the click posted has run before the started activity
        // is read.
        idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(PermissionUtil.checkForLocationEnabled(activity, "Turn on location", "Settings", "Cancel"));
    }
}
