/*
 * Adapts the platform Bluetooth adapter to the wrapper interface. It runs a low-latency BLE scan
 * and passes on only advertisements that name a whitelisted service. It reports whether location
 * permission and Bluetooth are available, and signals once when Bluetooth is switched off. Scan
 * results flow from the scanner into scanCallback, through scanRecordIsOfInterest, and on to the
 * listener set by connectCallbackListener, which must be set before startScan. The connectivity
 * listener and the broadcast receiver share state: registering sets both, and the receiver clears
 * both after the first switch-off.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.BatteryServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceInfoServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.IOServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    private final BluetoothAdapter adapter;

    /**
     * Used both for the permission check and for registering and unregistering the receiver, so
     * both happen on the same application-wide context.
     */
    private Context applicationContext;

    @Nullable
    private AndroidBluetoothScanCallbackListener listener = null;

    @Nullable
    private AndroidBluetoothConnectivityListener listenerBluetoothConnectivity = null;

    /*
     * Service whitelist is used to filter the devices to connect to.
     */
    private final HashSet<ParcelUuid> serviceWhitelist = new HashSet<>(Arrays.asList(

            ParcelUuid.fromString(String.valueOf(BootLoaderServiceV3Definition.getInstance().getShortServiceUUID())),
            ParcelUuid.fromString(String.valueOf(DeviceServiceV3Definition.getInstance().getShortServiceUUID())),

            ParcelUuid.fromString(String.valueOf(BatteryServiceV2Definition.getInstance().getShortServiceUUID())),
            ParcelUuid.fromString(String.valueOf(DeviceInfoServiceV2Definition.getInstance().getShortServiceUUID())),
            ParcelUuid.fromString(String.valueOf(DeviceServiceV2Definition.getInstance().getShortServiceUUID())),
            ParcelUuid.fromString(String.valueOf(IOServiceV2Definition.getInstance().getShortServiceUUID()))
    ));

    /**
     * Takes the application context first and gets the adapter from its BluetoothManager; if that
     * system service is missing, the constructor throws instead of leaving adapter unset. All
     * field initializers, including the whitelist that first touches each service singleton, have
     * already run when this body starts.
     */
    public AndroidBluetoothAdapterWrapperImpl(@NonNull Context context) throws IllegalStateException {
        this.applicationContext = context.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        } else {
            throw new IllegalStateException("getSystemService() returned null");
        }
    }

    /**
     * Kept in a field because stopScan must hand the scanner the same callback instance that
     * startScan registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);

            // The scanner is given no filters, so every advertisement arrives here and this check
            // is the only filtering.
            if (scanRecordIsOfInterest(result.getScanRecord())) {
                // connectCallbackListener must run before startScan; with assertions disabled, the
                // default on Android, a null listener fails with NullPointerException on the next
                // line instead.
                assert listener != null;
                listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Failures are only logged; the scan listener is not told.
            LDSDKLogger.e("Scanning failed: errorCode=" + errorCode);
        }
    };

    /**
     * Returns true at the first advertised service UUID found in the whitelist, and false when the
     * record lists no UUIDs. For example, a record listing an unknown UUID followed by the device
     * service UUID matches on the second entry. ParcelUuid equality compares the wrapped UUIDs.
     */
    private boolean scanRecordIsOfInterest(ScanRecord scanRecord) {
        boolean result = false;

        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
        if (serviceUuids != null) {
            for (ParcelUuid service : serviceUuids) {
                if (serviceWhitelist.contains(service)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /*
     * While scanning for Devices the scanCallback will report all whitelisted BluetoothDevices it finds.
     */
    @Override
    public void startScan() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A report delay of 0 delivers each result immediately through onScanResult instead of
        // batching them.
        ScanSettings scanSetting = new  ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY) // SCAN_MODE_BALANCED, SCAN_MODE_LOW_POWER or SCAN_MODE_LOW_LATENCY
                .setReportDelay(0L)
                .build();
        // The scanner is null while Bluetooth is off
        if (scanner != null) {
            // Null filters make the scanner report every advertisement, leaving
            // scanRecordIsOfInterest to pick out the whitelisted ones.
            scanner.startScan(null, scanSetting, scanCallback);
        }
    }
    @Override
    public void stopScan() {
        // The scanner is fetched again here and is null once Bluetooth is off, in which case
        // nothing is stopped.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    @NonNull
    public LegoBluetoothDeviceManager.BluetoothState getBluetoothState() {

        // Permission is checked before the adapter, so with permission missing and Bluetooth off
        // the result is the missing-permission state.
        if (!isPermissionGranted()) {
            return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_MISSING_LOCATION_PERMISSION;
        }
        else if (!isBluetoothEnabledOnDevice()) {
            return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_OFF;
        }
        else {
            return LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_ON;
        }
    }

    private boolean isPermissionGranted() {
        // Below API level 23 (M) location permission is granted at install time, so only newer
        // versions need the runtime check, and only coarse location is tested.
        return (VERSION.SDK_INT < VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isBluetoothEnabledOnDevice() {
        return adapter.isEnabled();
    }

    @Override
    public void connectCallbackListener(AndroidBluetoothScanCallbackListener listener) {
        // Replaces any earlier listener; only one scan listener is kept.
        this.listener = listener;
    }

    /*
        Notifies the connectivity listener when the Bluetooth adapter is turned off
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Once unregistering has cleared the listener, any late broadcast is ignored here.
            if (listenerBluetoothConnectivity != null) {
                final String action = intent.getAction();

                // Bluetooth turned off: report the lost connectivity and stop listening
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 used when the extra is absent never equals STATE_OFF, so
                    // such intents are ignored; intermediate states such as STATE_TURNING_OFF are
                    // ignored as well.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        listenerBluetoothConnectivity.onConnectionLost();
                        // Unregistering after the first report means each registration produces at
                        // most one onConnectionLost, and callers must register again to hear of
                        // the next switch-off.
                        unregisterConnectivityChangesCallbackListener();
                    }
                }
            }
        }
    };

    @Override
    public void registerConnectivityChangesCallbackListener(AndroidBluetoothConnectivityListener listener) {

        // The listener is set before the receiver is registered, so the first broadcast already
        // finds it.
        listenerBluetoothConnectivity = listener;
        if (applicationContext != null) {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            applicationContext.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Runs only from onReceive, that is while the receiver is still registered; the listener is
     * cleared before the receiver is removed.
     */
    private void unregisterConnectivityChangesCallbackListener() {

        listenerBluetoothConnectivity = null;
        if (applicationContext != null) {
            applicationContext.unregisterReceiver(broadcastReceiver);
        }
    }
}
