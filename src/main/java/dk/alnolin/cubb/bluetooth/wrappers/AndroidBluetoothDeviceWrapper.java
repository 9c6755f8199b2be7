/*
 * Describes one remote BLE device: its identity, opening and closing its GATT connection,
 * collecting characteristics after service discovery, and giving out writable characteristics and
 * the throttler used for sends.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;

import java.util.UUID;

public interface AndroidBluetoothDeviceWrapper {

    BluetoothDevice getDevice();

    SendThrottler getSendThrottler();

    void closeGatt();

    String getName();

    String getAddress();

    BluetoothGattHelper getBluetoothGattHelper();

    void connectGatt(Context context, ConnectionOptions options, SerializingBluetoothGattCallback serializingBluetoothGattCallback);

    /**
     * In the implementation shown, this depends on connectGatt having run first, because
     * descriptor writes go through the throttler that connectGatt creates.
     */
    void handleServicesDiscovered();

    BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceUuid, UUID characteristicUuid);
}
