package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * Receives the scan results of AndroidBluetoothAdapterWrapperImpl.
 * The callback is only executed if the advertisement contains one of the whitelisted service UUIDs.
 */
public interface AndroidBluetoothScanCallbackListener {
    /**
     * Called for each whitelisted advertisement, so one device may be reported many times.
     */
    void onScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord);
}
