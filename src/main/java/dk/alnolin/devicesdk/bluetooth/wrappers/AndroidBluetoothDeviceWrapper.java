package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import dk.alnolin.devicesdk.bluetooth.BluetoothGattHelper;

/**
 * This is an interface between a Bluetooth device and the Android Bluetooth implementation.
 * In this way if implementation is changed only the classes implementing this interface should be edited.
 */
public interface AndroidBluetoothDeviceWrapper {

    String getName();

    String getAddress();

    BluetoothDevice getDevice();

    BluetoothGattHelper getBluetoothGattHelper();

    /**
     * Opens the GATT connection; state changes and results arrive through the given callback.
     */
    void connectGatt(Context context,
                     boolean autoConnect,
                     BluetoothGattCallback callback);

    void forceCloseGatt();
}
