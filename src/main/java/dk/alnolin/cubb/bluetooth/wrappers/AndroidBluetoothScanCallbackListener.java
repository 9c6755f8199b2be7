/*
 * Callbacks an adapter wrapper uses to report adapter state, scan start and stop, and each scan
 * result with its device, signal strength and advertisement record.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public interface AndroidBluetoothScanCallbackListener {
    void adapterStateChanged(int state);
    void discoveryModeChanged(boolean starting);
    void initScanState(int adapterState, boolean isRefreshing);
    void onScanResult(BluetoothDevice device, @SuppressWarnings("unused") int rssi, ScanRecord scanRecord);
    void aboutToStartScanning();
}
