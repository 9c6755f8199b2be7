/*
 * Runs Bluetooth LE scans on the device's adapter and reports adapter state, scan start and stop,
 * and each scan result to an optional listener. The constructor gets the adapter from the system
 * BluetoothManager, gives the listener the current adapter state (or BluetoothAdapter.ERROR when
 * there is no adapter), and then registers a receiver for adapter state-change broadcasts.
 * startScan asks the adapter for a fresh LE scanner on each call and tells the listener
 * aboutToStartScanning and then discoveryModeChanged(true) before it starts an unfiltered
 * low-latency scan. Results come through a ScanCallback wrapped in a SerializingScanCallback that
 * is given the main handler. Stopping, a failed scan and the adapter turning off are each reported
 * as discoveryModeChanged(false).
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import dk.alnolin.cubb.bluetooth.SerializingScanCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.List;

public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    private static final String TAG = "ABTAW";

    /**
     * Null when the device has no Bluetooth adapter; startScan and stopScan check this before they
     * ask for a scanner.
     */
    private final BluetoothAdapter adapter;
    private final Context applicationContext;

    /**
     * Optional; each call into it from this class is guarded by a null check.
     */
    @Nullable
    private final AndroidBluetoothScanCallbackListener listener;
    /**
     * Written by startScan once a scanner was obtained, even if the adapter then proves disabled;
     * stopScan asks the adapter for its own scanner instead of reading this field.
     */
    private volatile BluetoothLeScanner theScanner;

    public AndroidBluetoothAdapterWrapperImpl(@NonNull Context context, @Nullable AndroidBluetoothScanCallbackListener listener)
            throws IllegalStateException {
        // The application context is kept so that the service lookup and receiver registration are
        // not tied to the lifetime of the passed context, such as an Activity.
        this.applicationContext = context.getApplicationContext();
        this.listener = listener;

        BluetoothManager manager = (BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager is fatal, but a missing adapter is tolerated and reported as
        // ERROR below.
        if (manager == null) {
            throw new IllegalStateException("getSystemService() returned null");
        }
        this.adapter = manager.getAdapter();
        Log.i(TAG, "ctor: adapter=" + adapter);

        // Seeds the listener with the state as it is now, because later changes only arrive
        // through the broadcast registered next.
        if (listener != null) {
            if (adapter != null) {
                listener.initScanState(adapter.getState(), /*isRefreshing*/false);
            } else {
                listener.initScanState(BluetoothAdapter.ERROR, false);
            }
        }

        // Safe to pass here because field initializers such as broadcastReceiver run before the
        // constructor body.
        applicationContext.registerReceiver(broadcastReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Forwards each adapter state broadcast to the listener. When the state is STATE_OFF or
     * STATE_TURNING_OFF it also reports that discovery has stopped, so the listener's scanning
     * flag does not outlive the adapter.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // -1 is the default when the extra is absent; it is not a real adapter
                        // state, so it is not forwarded.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        Log.i(TAG, "broadcastReceiver: new state: " + state + " / " + adapter.getState());
                        if (state != -1) {
                            listener.adapterStateChanged(state);
                        }
                        // Example: STATE_TURNING_OFF gives adapterStateChanged(STATE_TURNING_OFF)
                        // followed by discoveryModeChanged(false), while STATE_ON gives only the
                        // first call.
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                if (listener != null) {
                                    listener.discoveryModeChanged(false);
                                }
                                break;
                        }
                        break;
                    default:
                        Log.w(TAG, "Unexpected broadcast: " + action);
                }
            }
        }
    };

    private void subscribeToIntent(BroadcastReceiver broadcastReceiver, String intentName) {
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(intentName);
        applicationContext.registerReceiver(broadcastReceiver, intent_filter);
    }

    /**
     * A single instance is used for every scan, so stopScan can hand the platform the same
     * callback that startScan registered.
     */
    private final SerializingScanCallback scanCallback = new SerializingScanCallback(HandlerHelper.getMainHandler(), new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            assert listener != null;

            ScanRecord scanRecord = scanResult.getScanRecord();

            if (scanResult.getDevice() != null && scanRecord != null) {
                BluetoothDevice device = scanResult.getDevice();
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();
            }
            if (listener != null) {
                listener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanRecord);
            } else {
                Log.i(TAG, "onScanResult: No listener.");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            String error = "Bluetooth scanning failed: errorCode=" + errorCode;
            Log.e(TAG, error);
            if (listener != null) {
                listener.discoveryModeChanged(false);
            }
        }
    });

    @Override
    public void startScan() {
        BluetoothLeScanner scanner = (this.adapter != null) ? this.adapter.getBluetoothLeScanner() : null;
        // The object can be null if bluetooth disappears while we're running, or if the device
        // has no adapter.

        if (scanner != null) {
            // With an empty filter list, every advertising device in range is reported.
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L) // 0 ==> report results immediately
                    .build();

            // aboutToStartScanning comes before the enabled check, so on a disabled adapter the
            // listener sees aboutToStartScanning and then discoveryModeChanged(false), and no scan
            // is started.
            theScanner = scanner;
            if (listener != null) {
                listener.aboutToStartScanning();
            }

            if (!adapter.isEnabled()) {
                if (listener != null) {
                    listener.discoveryModeChanged(false);
                }
                return;
            }

            // A failure to cancel classic discovery is only logged, and the LE scan still goes
            // ahead.
            if (adapter.isDiscovering()) {
                LDSDKLogger.i("Cancelling classic BT discovery");
                try {
                    adapter.cancelDiscovery();
                } catch (Exception e) {
                    LDSDKLogger.e("Cancelling classic BT discovery failed", e);
                }
            }

            // Reported before startScan is called; if the start fails, onScanFailed later reports
            // false.
            if (listener != null) {
                listener.discoveryModeChanged(true);
            }

            scanner.startScan(filters, scanSettings, scanCallback);
        }
    }

    @Override
    public void stopScan() {
        // When no scanner is returned (no adapter, or Bluetooth off), nothing is stopped and
        // nothing is reported here; the broadcast receiver reports the adapter going off.
        BluetoothLeScanner scanner = (this.adapter != null) ? this.adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            // An IllegalStateException from the platform is logged and swallowed, so the listener
            // is still told that discovery stopped.
            try {
                scanner.stopScan(scanCallback);
            }
            catch (IllegalStateException e) {
                Log.w(TAG, "[cubb][adapterWrapper] exception in stopScan", e);
            }

            if (listener != null) {
                listener.discoveryModeChanged(false);
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true; from API 23 on
     * it checks ACCESS_COARSE_LOCATION at runtime.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // For API >= 23 we now need to ask for specific permission to access coarse location.

            return ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;

        }
    }

    /**
     * Requires a non-null adapter.
     */
    private boolean isBluetoothEnabledOnDevice() {
        return adapter.isEnabled();
    }
}
