/*
 * Declares a one-method listener; implementers receive onEmptyQueue with no arguments and return
 * nothing.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

public interface BluetoothGattHelperListener {
    void onEmptyQueue();
}
