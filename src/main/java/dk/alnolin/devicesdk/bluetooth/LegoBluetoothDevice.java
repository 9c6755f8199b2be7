/*
 * Declares the Bluetooth-specific operations a hub object offers on top of LegoDevice. These cover
 * GATT connection and disconnection, characteristic discovery, reads, notifications and queued
 * writes, firmware flashing, boot-mode control, and access to the scan record and RSSI.
 * LegoBluetoothDeviceFactory returns implementations of this interface, each built around a
 * wrapped Android BluetoothDevice.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;

import dk.alnolin.devicesdk.bluetooth.V3.LegoBluetoothDeviceActions;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;

public interface LegoBluetoothDevice extends LegoDevice {

    void switchOff();
    void discoverCharacteristics(BluetoothGattService service);

    BluetoothDevice getAndroidBluetoothDevice();

    boolean isBootLoader();

    void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status);

    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    void handleReadOrUpdatedCharacteristic(BluetoothGattCharacteristic characteristic);

    void connectGatt(boolean autoconnect, BluetoothGattCallback bluetoothGattCallback);

    void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] data, int writeType);

    void disconnect();

    void disconnectGatt(boolean refreshCache);

    void startFlashing();

    void configureFlashOperation(byte[] firmwareData, LegoDeviceManager.FlashCompletionActions flashCompletionActions);

    boolean isWriteQueueEmpty();

    void configureDeviceActions(LegoBluetoothDeviceActions deviceActions);

    void restartInBootMode();

    /**
     * The factory passes the scan record and RSSI seen at discovery into each implementation it
     * creates.
     */
    ScanRecord getScanRecord();

    int getRSSIValue();
}
