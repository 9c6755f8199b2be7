package dk.alnolin.devicesdk.unity;

import android.app.Application;

/** Wrapper of LEGO device manager for the Unity SDK. */
public interface LegoDeviceManagerWrapper {

    /**
     * Handler name that routes Unity messages to this wrapper. It is also the handler name on
     * every message sent back to Unity.
     */
    String LEGODeviceManagerCommandHandler = "LEGODeviceManager";

    // Incoming command names
    String BluetoothStateCommandName = "BluetoothState";
    /**
     * The string values, not the constant names, are what travel in messages. Changing a value
     * changes the protocol with Unity.
     */
    String ScanCommandName = "Scan";
    String StopScanningCommandName = "StopScanning";
    String ConnectToDeviceCommandName = "ConnectToDevice";
    String DisconnectDeviceCommandName = "DisconnectDevice";
    /**
     * Query for the current flash state. Changes are pushed without a query as
     * DidUpdateBootLoaderFlashState.
     */
    String FlashFirmwareStateCommandName = "FlashFirmwareState";
    /**
     * The value is "...TimeoutValue", not "...TimeoutInterval". Unity must send this string.
     */
    String ConnectionRequestTimeoutIntervalCommandName = "ConnectionRequestTimeoutValue";
    String ConnectionRequestTimeoutIntervalUpdateCommandName =
            "ConnectionRequestTimeoutValueUpdate";
    String AutomaticReconnectOnConnectionLostEnabledCommandName =
            "AutomaticReconnectOnConnectionLostEnabledValue";
    String AutomaticReconnectOnConnectionLostEnabledUpdateCommandName =
            "AutomaticReconnectOnConnectionLostEnabledValueUpdate";
    String SDKVersionInfoCommandName = "SDKVersionInfo";
    String AllDevicesCommandName = "AllDevices";
    String AllNonBootLoaderDevicesCommandName = "AllNonBootLoaderDevices";
    String AllBootLoaderDevicesCommandName = "AllBootLoaderDevices";

    /**
     * The wire name differs from the constant name. Match on the string.
     */
    String RequestDeviceToDisconnectCommandName = "RequestToDisconnectDeviceName";
    String RequestToSwitchOffDeviceCommandName = "RequestToSwitchOffDevice";
    String ClearPersistedModeInformationCacheCommandName = "ClearPersistedModeInformationCache";

    // Outgoing command names
    String DeviceDidAppear = "DeviceDidAppear";
    /**
     * Outgoing names become the command name of messages sent to Unity, so their strings must stay
     * exactly as written.
     */
    String BootLoaderDeviceDidAppear = "BootLoaderDeviceDidAppear";
    String DeviceDidDisappear = "DeviceDidDisappear";
    String BootLoaderDeviceDidDisappear = "BootLoaderDeviceDidDisappear";
    String WillStartConnectingToDevice = "WillStartConnectingToDevice";
    String DidFlashFirmwareWithPercentage = "DidFlashFirmwareWithPercentage";
    String DidUpdateBootLoaderFlashState = "DidUpdateBootLoaderFlashState";
    String DidChangeState = "DidChangeState";
    String DidFailToConnectToDevice = "DidFailToConnectToDevice";
    String DidFailPermissionCheck = "DidFailPermissionCheck";
    String DidDisconnectFromDevice = "DidDisconnectFromDevice";
    String DidLooseConnectionToDevice = "DidLooseConnectionToDevice";
    String DidStartInterrogatingDevice = "DidStartInterrogatingDevice";
    String DidFinishInterrogatingDevice = "DidFinishInterrogatingDevice";

    /**
     * Gets the Android application
     *
     * @return The Android application.
     */
    Application getApplication();

    /** Sets the application. This is needed before any scanning is done. */
    void setApplication(Application application);

    /**
     * Sends an instruction to flash a given bytes (`base64data`) to a device.
     *
     * @param deviceID ID of the device to flash
     * @param action What to do after completion of flashing. Use
     *     `LegoDeviceManager.FlashCompletionActions`
     * @param base64data Base 64 representation of the bytes to flash to the device
     */
    void flashFirmwareToDevice(String deviceID, int action, String base64data);
}
