/*
 * Declares the two calls a caller uses to start and stop a Bluetooth LE scan.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

public interface AndroidBluetoothAdapterWrapper {
    void startScan();
    void stopScan();
}
