/*
 * Drives PermissionsFragment under Robolectric and checks the "OnPermissionChanged|type|result"
 * and "OnFeatureChanged|type|result" strings it sends to Unity, in order. Tests call the status
 * and request methods with numeric types and answer any screen started for a result the way
 * Android would. The request codes seen are the bare permission type for the system dialog, 1500
 * plus the type for the settings screen, and 2500 plus the feature type for feature screens.
 */
package com.obnefen.verne.permissions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsFragmentTest {
    private static final String LOC = "android.permission.ACCESS_COARSE_LOCATION", MIC = "android.permission.RECORD_AUDIO",
            READ = "android.permission.READ_EXTERNAL_STORAGE", WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Activity activity;
    private PermissionsFragment f;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is handed to the stub before initialize, and the main looper is idled
        // before instance is read, so anything initialize posted has run.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        PermissionsFragment.initialize();
        idleMainLooper();
        f = PermissionsFragment.instance;
    }

    /**
     * Returns the payloads sent since the last call and checks that each one went to the same
     * receiver and method. Clearing the record afterwards means the next call sees only new
     * messages.
     */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            assertEquals("NativeCallbackReceiver OnNativeMessageReceived", m[0] + " " + m[1]);
            out.add(m[2]);
        }
        UnityPlayer.messages.clear();
        return out;
    }

    /** Answers the activity's last request for a result as Android would; returns its request code. */
    private int answer(String[] names, int... results) {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        // A null names array stands for a settings or enable screen that returns no permission
        // extras. Otherwise the extras carry the names and per-name results as the permission
        // dialog does, with 0 for granted and -1 for denied.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, names == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idleMainLooper();
        return r.requestCode;
    }

    @Test
    public void requestsAPermissionThroughTheSystemDialog() {
        // The status query reports false because nothing is granted yet. The grant happens before
        // the dialog is answered, so the answer with code 30 yields true.
        f.requestPermissionStatus(30);
        f.requestPermission(30);
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        assertEquals(30, answer(new String[]{MIC}, 0));
        assertEquals(List.of("OnPermissionChanged|30|false", "OnPermissionChanged|30|true"), sent());
    }

    @Test
    public void requestsBluetoothAndReportsLocation() {
        f.requestFeatureStatus(20);
        f.requestFeature(10);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feature 10 is answered with code 2510 and no extras; the adapter was enabled before the
        // answer, so the report is true.
        assertEquals(2510, answer(null));
        assertEquals(List.of("OnFeatureChanged|20|true", "OnFeatureChanged|10|true"), sent());
    }

    @Test
    public void permissionTypes() {
        shadowOf(activity.getApplication()).grantPermissions(LOC, READ);
        // With only LOC and READ granted, type 10 reports true while 20, 30 and the unknown 99
        // report false. This shows that type 20 needs WRITE as well as READ.
        for (int type : new int[]{10, 20, 30, 99}) {
            f.requestPermissionStatus(type);
        }
        f.requestPermission(10);
        f.requestPermission(99);
        f.requestFeatureStatus(99);
        // Permission 10 is already granted and 99 is unknown, so both answer straight away and no
        // screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("OnPermissionChanged|10|true", "OnPermissionChanged|20|false", "OnPermissionChanged|30|false",
                "OnPermissionChanged|99|false", "OnPermissionChanged|10|true", "OnPermissionChanged|99|false"), sent());
    }

    @Test
    public void settingsScreensAnswerThroughOnActivityResult() {
        // Marking WRITE as shown, with no rationale pending, counts as never-ask-again. Request 20
        // therefore opens the app details settings screen instead of the dialog.
        PermissionUtil.setPermissionShown(activity, WRITE);
        f.requestPermission(20);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
        // The settings screen comes back with code 1500 plus 20, and the fragment rechecks the
        // permissions, which are now granted.
        assertEquals(1520, answer(null));
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both location providers off, feature 20 opens a screen answered with 2520; turning
        // on the network provider alone makes the report true.
        f.requestFeature(20);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(2520, answer(null));
        assertEquals(List.of("OnPermissionChanged|20|true", "OnFeatureChanged|20|true"), sent());
    }

    @Test
    public void deniedOrEmptyGrantResultsReportFalse() {
        // The pending rationale keeps LOC out of never-ask-again, so both requests use the dialog;
        // a denied result and an empty result both report false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOC, true);
        f.requestPermission(10);
        answer(new String[]{LOC}, -1);
        f.requestPermission(10);
        answer(new String[0]);
        assertEquals(List.of("OnPermissionChanged|10|false", "OnPermissionChanged|10|false"), sent());
    }
}
