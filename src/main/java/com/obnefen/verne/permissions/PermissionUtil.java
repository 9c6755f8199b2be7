/*
 * Keeps a per-permission flag in private preferences, set by setPermissionShown and compared with
 * the platform's rationale answer in isNerverAskAgainSelected.
 */
package com.obnefen.verne.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class PermissionUtil {

    /**
     * Name of the preferences file; each permission string is a key in it.
     */
    private static final String PERMISSIONS_SHOWN = "PERMISSIONS_SHOWN";

    @RequiresApi (api = Build.VERSION_CODES.M)
    public static boolean isNerverAskAgainSelected(Activity activity, final String permission) {
        boolean permissionShown = getPermissionShown(activity, permission);
        boolean showReasonNeeded = activity.shouldShowRequestPermissionRationale(permission);
        // True when exactly one of the two is true: a stored flag of true with a rationale of
        // false gives true, and both false gives false.
        return permissionShown != showReasonNeeded;
    }

    public static void setPermissionShown(Context context, final String permission) {
        SharedPreferences preferences = context.getSharedPreferences(PERMISSIONS_SHOWN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permission, true);
        // commit writes synchronously, so a read that follows already sees true.
        editor.commit();
    }

    private static boolean getPermissionShown(Context context, final String permission) {
        SharedPreferences preferences = context.getSharedPreferences(PERMISSIONS_SHOWN, Context.MODE_PRIVATE);
        return preferences.getBoolean(permission, false);
    }

}
