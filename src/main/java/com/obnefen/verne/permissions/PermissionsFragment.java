/*
 * A headless fragment attached to the Unity activity checks and requests runtime permissions and
 * device features by integer type, and reports results back to Unity as "type|status" messages.
 * Permission types 10, 20 and 30 map to permission arrays; feature types 10 and 20 map to
 * Bluetooth and location services. Requests that leave the app go through requestPermissions or
 * startActivityForResult, and the result callbacks recover the type from the request code.
 * initialize must run before any request, because the request paths call through the static
 * instance.
 */
package com.obnefen.verne.permissions;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionsFragment extends Fragment implements INativeRequester {
	/**
	 * Added to the type to form request codes for the app settings screen; for example, type 20
	 * becomes 1520.
	 */
	private final static int REQUEST_PERMISSION = 1500;
	/**
	 * Offset for feature request codes: type 10 becomes 2510, and onActivityResult separates the
	 * two kinds by comparing against this value.
	 */
	private final static int REQUEST_FEATURE = 2500;

	/**
	 * Set by initialize; the request paths start dialogs and activities through this reference, so
	 * it must be set first.
	 */
	public static PermissionsFragment instance;

	public static void initialize() {
		instance = new PermissionsFragment();

		android.app.FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
		android.app.FragmentTransaction ft = fm.beginTransaction();
		ft.add(instance, "PermissionsFragment");
		ft.commit();
	}

	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Keeps this fragment object across configuration changes instead of recreating it, so
		// instance still refers to the attached fragment.
		setRetainInstance(true);
	}

	/**
	 * Reports the current state without prompting; an unknown type is reported as false.
	 */
	public void requestPermissionStatus(int type) {
		String[] permission = getPermissionString(type);
		if(permission == null) {
			sendPermissionChanged(type, false);
		} else {
			boolean status = getPermissionStatus(permission);
			sendPermissionChanged(type, status);
		}
	}

	/**
	 * Reports true at once if the whole group is granted; otherwise it prompts, and the answer
	 * comes back through onRequestPermissionsResult or onActivityResult.
	 */
	public void requestPermission(int type) {
		String[] permission = getPermissionString(type);
		if(permission == null) {
			sendPermissionChanged(type, false);
		} else {
			boolean status = getPermissionStatus(permission);
			if(status) {
				sendPermissionChanged(type, status);
			} else {
				triggerRequestPermission(permission, type);
			}
		}
	}

	/**
	 * Returns null for unknown types, which callers report as denied; type 20 needs both storage
	 * permissions.
	 */
	private String[] getPermissionString(int type) {
		String[] permissionString = null;
		switch(type) {
			case 10:
				permissionString = new String[] { "android.permission.ACCESS_COARSE_LOCATION" };
			break;
			case 20:
				permissionString = new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
			break;
			case 30:
				permissionString = new String[] { "android.permission.RECORD_AUDIO" };
			break;
			default:
				Log.d("Unity", "Trying to check for unsupported permission type. Aborting");
		}

		return permissionString;
	}

	/**
	 * True only if no entry is denied, so an empty array yields true.
	 */
	private boolean getPermissionStatus(String[] permissionType) {
		boolean permissionStatus = true;
		for(String permission : permissionType) {
			int permissionGranted = UnityPlayer.currentActivity.checkPermission(permission, Process.myPid(), Process.myUid());
			if(permissionGranted == PackageManager.PERMISSION_DENIED) {
				permissionStatus = false;
				break;
			}
		}

		return permissionStatus;
	}

	/**
	 * Does nothing below API level 23, and no message is sent then.
	 */
	private void triggerRequestPermission(String[] permission, int type) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && UnityPlayer.currentActivity != null && permission != null) {
			boolean isNeverAskedAgain = false;
			for(String p : permission) {
				// A rationale means the permission was denied before: remember it. If a permission
				// was denied before and has no rationale now ("never ask again"), the app details
				// settings screen opens instead of the system dialog.
				if(shouldShowRequestPermissionRationale(p)) {
					PermissionUtil.setPermissionShown(UnityPlayer.currentActivity, p);
				} else if(PermissionUtil.isNerverAskAgainSelected(UnityPlayer.currentActivity, p)) {
					isNeverAskedAgain = true;
					break;
				}
			}

			if(isNeverAskedAgain) {
				Uri uri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
				Intent permissionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
				// Request code is type plus 1500, e.g. 1530 for audio; the settings screen returns
				// no grant result, so onActivityResult rechecks the permissions itself.
				instance.startActivityForResult(permissionsIntent, type + REQUEST_PERMISSION);
			} else {
				// The bare type is the request code here, so onRequestPermissionsResult can report
				// it as is.
				instance.requestPermissions(permission, type);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result, as when the request is interrupted, counts as denied.
		if(grantResults.length == 0) {
			sendPermissionChanged(requestCode, false);
			return;
		}

		// A single denied permission denies the whole type.
		for(int grantResult : grantResults) {
			if(grantResult == PackageManager.PERMISSION_DENIED) {
				sendPermissionChanged(requestCode, false);
				return;
			}
		}

		sendPermissionChanged(requestCode, true);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Codes above 2500 come from feature requests and all others from the settings screen; for
		// example, 2520 becomes 20 and checks location services.
		if(requestCode > REQUEST_FEATURE) {
			requestCode -= REQUEST_FEATURE;

			boolean isOn = false;
			// Any feature type other than 10 is checked as location services.
			if(requestCode == 10) {
				isOn = isBluetoothEnabled();
			} else {
				isOn = isLocationServiceEnabled();
			}

			sendFeatureChanged(requestCode, isOn);
		} else {
			requestCode -= REQUEST_PERMISSION;

			// Reads the actual state after the settings screen closes, e.g. 1510 becomes 10,
			// coarse location.
			String[] permission = getPermissionString(requestCode);
			boolean permissionGranted = getPermissionStatus(permission);

			sendPermissionChanged(requestCode, permissionGranted);
		}
	}

	private void sendPermissionChanged(int type, boolean status) {
		// Payload such as "10|true"; UnityMessage prefixes the method name.
		String message = type + "|" + status;

		UnityMessage nativeMessage = new UnityMessage.Builder()
			.setMethod("OnPermissionChanged")
			.setData(message)
			.build();

		nativeMessage.send();
	}

	private void sendFeatureChanged(int type, boolean status) {
		String message = type + "|" + status;

		UnityMessage nativeMessage = new UnityMessage.Builder()
			.setMethod("OnFeatureChanged")
			.setData(message)
			.build();


		nativeMessage.send();
	}

	/**
	 * An unknown type logs and returns without sending a message.
	 */
	public void requestFeatureStatus(int type) {
		boolean status = false;

		switch(type) {
			case 10:
				status = isBluetoothEnabled();
			break;
			case 20:
				status = isLocationServiceEnabled();
			break;
			default:
				Log.d("Unity", "Trying to check for unsupported feature type. Aborting");
			return;
		}

		sendFeatureChanged(type, status);
	}

	/**
	 * Opens the Bluetooth enable dialog or the location settings screen only when the feature is
	 * off, and the result arrives in onActivityResult; when it is already on, no message is sent.
	 */
	public void requestFeature(int type) {
		switch(type) {
			case 10:
				boolean enabled = isBluetoothEnabled();
				if (!enabled) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					instance.startActivityForResult(enableBtIntent, type + REQUEST_FEATURE);
				}
			break;
			case 20:
				// Reuses the variable declared under case 10, since all cases of a switch share
				// one scope.
				enabled = isLocationServiceEnabled();
				if (!enabled) {
					Intent acIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					instance.startActivityForResult(acIntent, type + REQUEST_FEATURE);
				}
			break;
			default:
				Log.d("Unity", "Requesting unsupported feature type. Aborting");
		}
	}

	/**
	 * A device with no Bluetooth adapter reports disabled.
	 */
	private boolean isBluetoothEnabled() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		} else {
			return mBluetoothAdapter.isEnabled();
		}
	}

	/**
	 * Counts as enabled when either the network or the GPS provider is on.
	 */
	private boolean isLocationServiceEnabled() {
		LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (networkEnabled || gpsEnabled) {
				return true;
			}
		}

		return false;
	}


}
