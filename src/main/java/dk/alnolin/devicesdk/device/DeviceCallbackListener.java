package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.messages.ErrorType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * Events for a single LegoDevice, from name and battery changes to services being added and
 * removed.
 */
public interface DeviceCallbackListener {
    /**
     * Tells the callback function that a device is about to disconnect.
     *
     * @param device The device which will disconnect.
     */
    void deviceWillDisconnect(LegoDevice device);

    /**
     * Tells the callback function that a device is about to switch off.
     *
     * @param device The device which will shut down.
     */
    void deviceWillSwitchOff(LegoDevice device);

    /**
     * Tells the callback function that a device is about to go into its boot mode (not operation).
     *
     * @param device The device which will go into boot mode.
     */
    void deviceWillGoIntoBootMode(LegoDevice device);

    /**
     * Tells the callback function that the name of the device has been changed.
     *
     * @param device  The device.
     * @param oldName The old device name.
     * @param newName The new device name.
     */
    void didChangeName(LegoDevice device, String oldName, String newName);

    /**
     * Tells the callback function that the network ID of the device has been changed.
     *
     * @param device       The device that has changed its network ID.
     * @param oldNetworkID The old network ID.
     * @param newNetworkID The new network ID.
     */
    void didChangeNetworkID(LegoDevice device, int oldNetworkID, int newNetworkID);

    /**
     * @param device The device that has changed its button state.
     * @param state  The newly changed state.
     */
    void didChangeButtonState(LegoDevice device, boolean state);

    /**
     * @param device        The device that measured a new RSSI value.
     * @param newRSSIValue  The new RSSI value.
     */
    void didUpdateRSSIValue(LegoDevice device, int newRSSIValue);

    /**
     * @param device        The device that had the battery level updated.
     * @param newBattLevel  The newly meassured battery level.
     */
    void didUpdateBatteryLevel(LegoDevice device, int newBattLevel);

    /**
     * @param device            The device whose hub calculated a new RSSI value.
     * @param rssi              The newly meassured RSSI from the hub.
     */
    void didUpdateHubCalculatedRSSIValue(LegoDevice device, int rssi);

    /**
     * @param device     The device which has experienced an error.
     * @param errorType  The type of error.
     * @param comment    The comment of the error.
     * @param origin     The message type which caused the error.
     */
    void didExperienceError(LegoDevice device, ErrorType errorType, String comment, LegoMessageType origin);

    /**
     * Delivers the DeviceInfo gathered for the device together with an LDSDKError.
     * DeviceInfo.isComplete shows whether the fields required by the device's protocol version are
     * all present.
     */
    void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error);

    /**
     * Tell the callback function that a service has been added to a device.
     *
     * @param device  The device which has had a service added.
     * @param service The service added to the device.
     */
    void didAddService(LegoDevice device, LegoService service);

    /**
     * Tells the callback function that a service has been removed from  a device.
     *
     * @param device  The device which has had a service removed from.
     * @param service The service removed from the device.
     */
    void didRemoveService(LegoDevice device, LegoService service);

    /**
     * Tell the callback function that a device attempted to add a service but failed.
     *
     * @param device  The device which attempted to add a service but failed.
     * @param error   The error from trying to add the service.
     */
    void didFailToAddServiceWithError(LegoDevice device, LDSDKError error);

    /**
     * @param device    The device connected.
     * @param alertType The alertType that is going to be updated.
     * @param on        The new state for the alert.
     */
    void didUpdateAlertType(LegoDevice device, HubAlert alertType, boolean on);
}
