/*
 * Declares the six GATT event callbacks a listener implements, each receiving the BluetoothGatt
 * that raised it plus the event's status code, the new MTU, or the written characteristic or
 * descriptor.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callback interface for GATT events in which changed characteristic values are passed as byte[].
 */
public interface BluetoothGattCallbackWithData {
    void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState);
    void onServicesDiscovered(final BluetoothGatt gatt, final int status);
    /**
     * The changed value arrives in data as its own argument, next to the characteristic it belongs
     * to.
     */
    void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] data);
    void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status);
    void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status);
    void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status);
}
