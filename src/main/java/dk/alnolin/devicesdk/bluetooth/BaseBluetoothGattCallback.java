package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCallback;

/**
 * Base of the callbacks the device manager hands to connectGatt. Subclasses override only the
 * events they handle and call super first.
 */
public class BaseBluetoothGattCallback extends BluetoothGattCallback {
}
