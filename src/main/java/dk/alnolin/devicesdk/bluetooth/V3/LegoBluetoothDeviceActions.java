/*
 * Callbacks through which a Bluetooth device reports flash completion and progress.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import dk.alnolin.devicesdk.LDSDKError;

public interface LegoBluetoothDeviceActions {

    void onFlashComplete(LDSDKError status);
    void onFlashProgress(int progress);
}
