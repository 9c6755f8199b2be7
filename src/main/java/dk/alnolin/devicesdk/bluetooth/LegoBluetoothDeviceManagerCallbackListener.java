/*
 * Receives device manager events: scan state changes, firmware flash progress and results, devices
 * and bootloader devices appearing and disappearing, and each stage of connecting, interrogating
 * and disconnecting a device.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDeviceManager;

public interface LegoBluetoothDeviceManagerCallbackListener {
    void onDidChangeState(LegoDeviceManager.DeviceManagerState state);

    void onDidUpdateFlashProgress(int totalProgress);

    void onDidUpdateFlashState(LegoDeviceManager.FlashFirmwareState state, @Nullable LDSDKError error);

    void onWillStartConnectingToDevice(LegoBluetoothDevice device);

    void onBootLoaderDeviceDidAppear(LegoBluetoothDevice device);

    void onDeviceDidAppear(LegoBluetoothDevice device);

    void onBootLoaderDidDisappear(LegoBluetoothDevice device);

    void onDeviceDidDisappear(LegoBluetoothDevice device);

    /**
     * userInitiated separates requested disconnects from lost links; error may be null.
     */
    void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean userInitiated, @Nullable LDSDKError error);

    /**
     * As for disconnects, the error may be null, and userInitiated tells whether the attempt was
     * cancelled on request.
     */
    void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean userInitiated, @Nullable LDSDKError error);

    void onDidStartInterrogatingDevice(LegoBluetoothDevice device);

    void onDidFinishInterrogatingDevice(LegoBluetoothDevice device);
}
