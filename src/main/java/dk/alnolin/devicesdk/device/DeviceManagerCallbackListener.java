package dk.alnolin.devicesdk.device;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;

/**
 * Listener for device manager events. When delivered through DeviceManagerCallbackHelper, every
 * method is called from a Runnable posted via HandlerHelper.
 */
public interface DeviceManagerCallbackListener {
    /**
     * Tells the callback function that the permissions checks failed when enabling the LegoDeviceManager
     *
     * @param requiredPermissions The required permissions which has failed the permission check
     */
    void onDidFailPermissionsCheck(String[] requiredPermissions);

    /**
     * Tells the callback function that a device has appeared.
     *
     * @param legoDevice The LegoDevice that has appeared.
     */
    void onDeviceAppeared(LegoDevice legoDevice);

    /**
     * Tells the callback function that a boot loader device has appeared.
     *
     * @param legoDevice The LegoDevice that has appeared.
     */
    void onBootLoaderDeviceAppeared(LegoDevice legoDevice);

    /**
     * Tells the callback function that a device has disappeared.
     *
     * @param legoDevice The LegoDevice that has disappeared.
     */
    void onDeviceDisappeared(LegoDevice legoDevice);

    /**
     * Tells the callback function that a boot loader device has disappeared.
     *
     * @param legoDevice The LegoDevice that has disappeared.
     */
    void onBootLoaderDeviceDisappeared(LegoDevice legoDevice);

    /**
     * Tells the callback function that the DeviceManager in about to connect a LegoDevice.
     *
     * @param legoDevice The LegoDevice that is will connect to.
     */
    void onWillStartConnectingToDevice(LegoDevice legoDevice);

    /**
     * Tells the callback function that the callback listener didStartInterrogatingDevice.
     *
     * @param legoDevice The LegoDevice that started interrogating.
     */
    void onDidStartInterrogatingDevice(LegoDevice legoDevice);

    /**
     * Tells the callback function that a LegoDevice  has did finish interrogatingDevice.
     *
     * @param legoDevice The LegoDevice that finished interrogating.
     */
    void onDidFinishInterrogatingDevice(LegoDevice legoDevice);

    /**
     * Tells the callback function that the callback listener did disconnect from the LegoDevice.
     *
     * @param legoDevice        The LegoDevice disconnected.
     * @param willAutoReconnect True if the SDK will automatically attempt to reconnect.
     * @param error             The error describing the cause of the disconnection. null if
     *                          no error occurred (clean disconnection).
     */
    void onDidDisconnectFromDevice(LegoDevice legoDevice, boolean willAutoReconnect, @Nullable LDSDKError error);

    /**
     * Tells the callback function that the callback listener did fail to connect the LegoDevice.
     *
     * @param legoDevice The LegoDevice that failed to connect.
     * @param willAutoReconnect True if the SDK will automatically attempt to reconnect.
     * @param error The error describing the cause of the failed connection.
     */
    void onDidFailToConnectToDevice(LegoDevice legoDevice, boolean willAutoReconnect, @Nullable LDSDKError error);

    /**
     * Reports a change in the firmware flashing state. status may be null.
     */
    void onDidUpdateFlashState(LegoDeviceManager.FlashFirmwareState state, @Nullable LDSDKError status);

    /**
     * percentage is passed through exactly as the helper received it. Nothing here clamps it to 0
     * to 100.
     */
    void onDidUpdateFlashProgress(int percentage);

    /**
     * Called whenever the manager moves to a new DeviceManagerState.
     */
    void onDidChangeState(LegoDeviceManager.DeviceManagerState state);
}
