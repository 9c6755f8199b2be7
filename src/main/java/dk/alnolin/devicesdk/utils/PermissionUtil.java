/*
 * Checks, from an Activity, the runtime permissions and location-service state the SDK needs. On
 * API 23 (M) and later, coarse location must be granted at runtime. Below that level the
 * permission checks are skipped, because permissions are granted at install.
 */
package dk.alnolin.devicesdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static void checkPermissionsAndRequestMissing(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Requests storage write access together with coarse location, but only when
                // coarse location is missing; the outcome arrives at the activity's
                // onRequestPermissionsResult with request code 0.
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * Checks coarse location only, so the list holds at most that one entry and is empty below API
     * 23.
     */
    @NonNull
    public static List<String> retrieveMissingPermissions(@NonNull Activity activity) {
        List<String> missingPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        return missingPermissions;
    }

    public static boolean checkForLocationEnabled(@NonNull final Activity activity, String message, String buttonPositiveText, String buttonNegativeText) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // An exception from either provider query is swallowed and counts as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (gps_enabled || network_enabled) {
            return true;
        } else {
            // With both providers off, this shows a dialog and returns false at once, without
            // waiting for the user's choice. The positive button opens the system location
            // settings, and the negative one only closes the dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(message);
            dialog.setPositiveButton(buttonPositiveText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(buttonNegativeText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();
            return false;
        }
    }
}
