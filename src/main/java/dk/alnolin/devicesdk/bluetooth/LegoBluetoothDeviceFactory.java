/*
 * Chooses and builds the hub implementation that matches an advertised service UUID.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.V2.LegoBluetoothDeviceV2Impl;
import dk.alnolin.devicesdk.bluetooth.V3.LegoBluetoothDeviceV3Impl;
import dk.alnolin.devicesdk.bluetooth.V3.LegoBootLoaderV3Impl;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.UUID;

/**
 * Factory class for creating a LegoDevice type object
 */
class LegoBluetoothDeviceFactory {

    /**
     * The UUID is tested against the V2, V3 and boot-loader checks in that order, and the first
     * match wins. Each branch wraps the Android device in a new AndroidBluetoothDeviceWrapperImpl
     * with its own BluetoothGattHelper, then passes the scan record and RSSI on.
     */
    static LegoBluetoothDevice createBluetoothDevice(@NonNull UUID hubServiceUuid, BluetoothDevice bluetoothDevice, @NonNull final ScanRecord scanRecord, int rssi) {
        LegoBluetoothDeviceImpl device = null;
        if (BluetoothHelper.discoveredBluetoothDeviceV2FromUUID(hubServiceUuid)) {
            AndroidBluetoothDeviceWrapperImpl wrapper = new AndroidBluetoothDeviceWrapperImpl(
                    bluetoothDevice,
                    new BluetoothGattHelper()
            );
            device = LegoBluetoothDeviceV2Impl.deviceWithWrapper(wrapper, scanRecord, rssi);
        } else if (BluetoothHelper.discoveredBluetoothDeviceV3FromUUID(hubServiceUuid)) {
            AndroidBluetoothDeviceWrapperImpl wrapper = new AndroidBluetoothDeviceWrapperImpl(
                     bluetoothDevice,
                     new BluetoothGattHelper()
            );
            device = LegoBluetoothDeviceV3Impl.deviceWithWrapper(wrapper, scanRecord, rssi);
        } else if (BluetoothHelper.discoveredBootLoaderServiceFromUUID(hubServiceUuid)) {
            AndroidBluetoothDeviceWrapperImpl wrapper = new AndroidBluetoothDeviceWrapperImpl(
                    bluetoothDevice,
                    new BluetoothGattHelper()
            );
            device = LegoBootLoaderV3Impl.deviceWithWrapper(wrapper,scanRecord,rssi);
        }
        else {
            // An unrecognized UUID is only logged. device stays null and is returned as null, so
            // callers must handle a null result.
            LDSDKLogger.e(String.format("No specific device could be created for the provided UUID: %s", hubServiceUuid));
        }
        return device;
    }
}
