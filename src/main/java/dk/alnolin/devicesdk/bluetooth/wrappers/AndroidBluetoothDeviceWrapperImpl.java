/*
 * Pairs one platform BluetoothDevice with a BluetoothGattHelper and keeps the GATT handle from the
 * latest connection attempt. connectGatt stores that handle and forceCloseGatt acts on it, so
 * forceCloseGatt does nothing until connectGatt has been called at least once.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import dk.alnolin.devicesdk.bluetooth.BluetoothGattHelper;

/**
 * Wraps an Android {@link BluetoothDevice} and its GATT connection.
 */
public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    private final BluetoothDevice bluetoothDevice;

    private final BluetoothGattHelper bluetoothGattHelper;

    /**
     * Null until connectGatt runs; each later connectGatt replaces it with the new handle.
     */
    private BluetoothGatt bluetoothGatt;

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice device, BluetoothGattHelper bluetoothGattHelper) {
        this.bluetoothDevice = device;
        this.bluetoothGattHelper = bluetoothGattHelper;
    }

    @Override
    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    @Override
    public String getName() {
        return bluetoothDevice.getName();
    }

    @Override
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    @Override
    public BluetoothGattHelper getBluetoothGattHelper() {
        return bluetoothGattHelper;
    }

    @Override
    public void connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        bluetoothGatt = bluetoothDevice.connectGatt(context, autoConnect, callback);
    }

    @Override
    public void forceCloseGatt() {
        if (bluetoothGatt != null) {
            // Asks the stored connection to disconnect, and the handle itself stays in the field
            // afterwards.
            bluetoothGatt.disconnect();
        }
    }
}
