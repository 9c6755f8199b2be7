package dk.alnolin.devicesdk.unity;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The wrapper for the LDSDK LegoDeviceManager */
public class LegoDeviceManagerWrapperImpl
        implements LegoDeviceManagerWrapper, LegoMessageFromUnityHandler, DeviceManagerCallbackListener {

    /**
     * The single manager this wrapper listens to. Replace it only through setDeviceManager, so
     * that listener registration stays paired.
     */
    private LegoDeviceManagerImpl deviceManager;

    /**
     * Null until setApplication is called. BluetoothState and Scan commands use it, so it must be
     * set before those arrive.
     */
    private Application application;

    @NonNull
    public static LegoDeviceManagerWrapperImpl getInstance() {
        // The holder class is initialised on the first call. The JVM's class initialisation makes
        // creating the instance lazy and thread-safe without locking.
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final LegoDeviceManagerWrapperImpl INSTANCE = new LegoDeviceManagerWrapperImpl();
    }

    private LegoDeviceManagerWrapperImpl() {
        // Building the singleton registers it as a listener on the shared manager. Manager
        // callbacks can reach Unity from then on.
        setDeviceManager(LegoDeviceManagerImpl.getInstance());
    }

    /** Remove listeners when this object is finalized */
    @Override
    protected void finalize() throws Throwable {
        deviceManager.unregisterCallbackListener(this);
        super.finalize();
    }

    /**
     * Sets the device manager, for which this object receives callbacks on when device state
     * changes, and it transforms these into messages passed to Unity. Also, this removes listeners
     * for its current device manager, and adds listeners for `deviceManager`.
     *
     * @param deviceManager Device manager for which this object wraps.
     */
    public void setDeviceManager(LegoDeviceManagerImpl deviceManager) {
        // Unregister from the old manager first. Otherwise events from both the old and new
        // manager would be forwarded to Unity.
        if (this.deviceManager != null) {
            this.deviceManager.unregisterCallbackListener(this);
        }

        this.deviceManager = deviceManager;
        // The argument must not be null, because it is dereferenced right away.
        this.deviceManager.registerCallbackListener(this);
    }

    /**
     * Returns the name of handler which handles messages meant for Android from Unity.
     *
     * @return LEGODeviceManagerCommandHandler
     */
    @Override
    public String getHandlerName() {
        return LegoDeviceManagerWrapper.LEGODeviceManagerCommandHandler;
    }

    /**
     * Method for handling a message for a given command name, which is sent from Unity.
     *
     * @param message Message from Unity.
     * @return JSONObject response to message from Unity
     */
    @Override
    public JSONObject handleMessage(LegoUnitySDKMessage message) {

        JSONObject json;

        // Query commands return a JSON reply. Action commands break out and return null. A String
        // switch uses equals, and a null command name throws NullPointerException.
        switch (message.commandName) {
            case LegoDeviceManagerWrapper.BluetoothStateCommandName:
                json = new JSONObject();
                // If a put fails, the error is logged and the reply is still returned, possibly
                // empty, never null.
                try {
                    json.put(
                            LegoDeviceManagerWrapper.BluetoothStateCommandName,
                            deviceManager
                                    .getBlueToothState(getApplication().getApplicationContext())
                                    .getValue());
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.ScanCommandName:
                deviceManager.scan(getApplication());
                break;

            case LegoDeviceManagerWrapper.StopScanningCommandName:
                deviceManager.stopScanning();
                break;

            case LegoDeviceManagerWrapper.ConnectToDeviceCommandName:
                LegoDevice deviceToConnectTo = deviceFromMessage(message);
                if (deviceToConnectTo != null) {
                    // Scanning stops only when the device ID matched a known device. An unknown ID
                    // leaves scanning running.
                    deviceManager.connectToDevice(deviceToConnectTo);
                    deviceManager.stopScanning();
                }
                break;

            case LegoDeviceManagerWrapper.DisconnectDeviceCommandName:
                LegoDevice deviceToDisconnectFrom = deviceFromMessage(message);
                if (deviceToDisconnectFrom != null) {
                    deviceManager.disconnect(deviceToDisconnectFrom);
                }
                break;

            case LegoDeviceManagerWrapper.SDKVersionInfoCommandName:
                // Built entirely by the serializer. It does not depend on the device manager.
                return WrapperSerialization.serializeSDKVersionInfo();

            case LegoDeviceManagerWrapper.ConnectionRequestTimeoutIntervalCommandName:
                json = new JSONObject();
                try {
                    json.put(
                            "ConnectionRequestTimeout",
                            deviceManager.getConnectRequestTimeoutInterval());
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.ConnectionRequestTimeoutIntervalUpdateCommandName:
                int updatedValue = message.requiredIntegerForKey("Value");
                deviceManager.setConnectRequestTimeoutInterval(updatedValue);
                break;

            case LegoDeviceManagerWrapper.AutomaticReconnectOnConnectionLostEnabledCommandName:
                json = new JSONObject();
                try {
                    json.put(
                            "AutomaticReconnectOnConnection",
                            deviceManager.isAutomaticReconnectOnConnectionLostEnabled());
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.AutomaticReconnectOnConnectionLostEnabledUpdateCommandName:
                boolean updatedBooleanValue = message.requiredBooleanForKey("Value");
                deviceManager.setAutomaticReconnectOnConnectionLostEnabled(updatedBooleanValue);
                break;

            case LegoDeviceManagerWrapper.FlashFirmwareStateCommandName:
                LegoDeviceManager.FlashFirmwareState flashFirmwareState =
                        deviceManager.getFlashFirmwareState();
                json = new JSONObject();
                try {
                    json.put("State", flashFirmwareState.getValue());
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.AllDevicesCommandName:
                // The three device-list commands all reply under the same "Devices" key, so Unity
                // can read them the same way.
                JSONArray devicesJSONArray =
                        WrapperSerialization.serializeDevices(deviceManager.allDevices());
                json = new JSONObject();
                try {
                    json.put("Devices", devicesJSONArray);
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.AllNonBootLoaderDevicesCommandName:
                JSONArray devicesArray =
                        WrapperSerialization.serializeDevices(
                                deviceManager.allNonBootLoaderDevices());
                json = new JSONObject();
                try {
                    json.put("Devices", devicesArray);
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.AllBootLoaderDevicesCommandName:
                JSONArray devicesArr =
                        WrapperSerialization.serializeDevices(deviceManager.allBootLoaderDevices());
                json = new JSONObject();
                try {
                    json.put("Devices", devicesArr);
                } catch (JSONException e) {
                    logHandleMessageJSONException(message.commandName, e);
                }
                return json;

            case LegoDeviceManagerWrapper.RequestToSwitchOffDeviceCommandName:
                LegoDevice deviceToSwitchOff = deviceFromMessage(message);
                if (deviceToSwitchOff != null) {
                    deviceManager.requestDeviceToSwitchOff(deviceToSwitchOff);
                }
                break;

            case LegoDeviceManagerWrapper.RequestDeviceToDisconnectCommandName:
                LegoDevice deviceToDisconnect = deviceFromMessage(message);
                if (deviceToDisconnect != null) {
                    deviceManager.requestDeviceToDisconnect(deviceToDisconnect);
                }
                break;

            case LegoDeviceManagerWrapper.ClearPersistedModeInformationCacheCommandName:
                deviceManager.clearPersistedModeInformationCache();
                break;

            // Unknown commands are only logged. Like action commands, they return null.
            default:
                LDSDKLogger.w("Did not recognize command name " + message.commandName);
        }

        // Null means "no reply payload" for the action commands above.
        return null;
    }

    /**
     * Gets the Android application
     *
     * @return The Android application.
     */
    @Override
    public Application getApplication() {
        return application;
    }

    /**
     * Sets the application. This is needed before any scanning is done.
     *
     * @param application The Android application.
     */
    @Override
    public void setApplication(Application application) {
        LDSDKLogger.d("Device Manager Wrapper initialized by being provided an Android Application instance!");
        this.application = application;
    }

    /**
     * Sends an instruction to flash a given bytes (`base64data`) to a device.
     *
     * @param deviceID ID of the device to flash
     * @param action What to do after completion of flashing. Use
     *     `LegoDeviceManager.FlashCompletionActions`
     * @param base64data Base 64 representation of the bytes to flash to the device
     */
    @Override
    public void flashFirmwareToDevice(
            String deviceID, int action, String base64data) {
        // An unknown device ID makes this a no-op. getDevice has already logged a warning.
        LegoDevice device = getDevice(deviceID);
        if (device != null) {
            deviceManager.flashFirmware(
                    device,
                    Base64.decode(base64data, Base64.DEFAULT),
                    LegoDeviceManager.FlashCompletionActions.fromInteger(action));
        }
    }

    /**
     * Prints an error about not being able to convert message from Unity.
     *
     * @param commandName Command name in Unity message
     * @param e Exception thrown while handling message from Unity
     */
    private void logHandleMessageJSONException(String commandName, JSONException e) {
        LDSDKLogger.e("Could not handle message with command name: " + commandName, e);
    }

    /**
     * Prints an error about not being able to store data in JSONObject.
     *
     * @param identifier Identifier of where this problem occurred
     * @param e Exception thrown while trying to store data in JSONObject
     */
    private void logJSONException(String identifier, JSONException e) {
        LDSDKLogger.e("JSONException thrown when trying to generate json for identifier: " + identifier, e);
    }

    /**
     * Looks for a device in a message from Unity SDK.
     *
     * @param message Message from Unity SDK
     * @return Device with the device id in the message from Unity SDK or null if no device is found
     *     in device manager
     */
    private LegoDevice deviceFromMessage(LegoUnitySDKMessage message) {
        String deviceIDLookingFor = message.requiredValueForKey("DeviceID");
        return getDevice(deviceIDLookingFor);
    }

    /**
     * Returns the device with device ID `deviceID`
     *
     * @param deviceID ID of the device to retrieve
     */
    LegoDevice getDevice(String deviceID) {
        // Searches all devices, bootloader ones included, in manager order, and returns the first
        // ID match. A null deviceID matches nothing, because equals(null) is false.
        for (LegoDevice device : deviceManager.allDevices()) {
            if (device.getDeviceID().equals(deviceID)) {
                return device;
            }
        }

        // Every failed lookup logs this, including lookups made for commands from Unity.
        LDSDKLogger.w("Device not found: " + deviceID);
        return null;
    }

    /**
     * Returns the service with port ID `portID` for the device with device ID `deviceID`.
     *
     * @param deviceID The device ID of the device which has the service.
     * @param portID Port ID which the parent device uses to address the services for connections.
     */
    @Nullable
    LegoService getService(String deviceID, int portID) {
        LegoDevice device = getDevice(deviceID);
        if (device != null) {
            for (LegoService service : device.getServices()) {
                // Services are identified by the port ID in their connect info. The first service
                // with that port wins.
                int serviceID = service.getConnectInfo().getPortID();
                if (serviceID == portID) {
                    return service;
                }
            }

            // This warning is only for a known device without that port. An unknown device was
            // already logged in getDevice, so the else branch returns null silently.
            LDSDKLogger.w(
                    String.format(
                            Locale.getDefault(),
                            "Service not found for device %s: %d",
                            deviceID,
                            portID));

            return null;
        } else {
            return null;
        }
    }

    /*****  Event handlers *****/

    @Override
    // Sends `DeviceDidAppear` command to Unity with info about the device
    public void onDeviceAppeared(LegoDevice device) {
        // The per-device wrapper starts listening when a device appears, so events from that
        // device reach Unity. It is removed again on disappearance.
        device.registerCallbackListener(LegoDeviceWrapperImpl.getInstance());
        this.sendCommand(DeviceDidAppear, device);
    }

    // Sends `BootLoaderDeviceDidAppear` command to Unity with info about the device
    @Override
    public void onBootLoaderDeviceAppeared(LegoDevice device) {
        device.registerCallbackListener(LegoDeviceWrapperImpl.getInstance());
        this.sendCommand(BootLoaderDeviceDidAppear, device);
    }

    // Sends `DeviceDidDisappear` command to Unity with info about the device
    @Override
    public void onDeviceDisappeared(LegoDevice device) {
        // Unregistering on disappearance keeps the per-device wrapper from listening to the same
        // device twice if it reappears.
        device.unregisterCallbackListener(LegoDeviceWrapperImpl.getInstance());
        this.sendCommand(DeviceDidDisappear, device);
    }

    // Sends `BootLoaderDeviceDidDisappear` command to Unity with info about the device
    @Override
    public void onBootLoaderDeviceDisappeared(LegoDevice device) {
        device.unregisterCallbackListener(LegoDeviceWrapperImpl.getInstance());
        this.sendCommand(BootLoaderDeviceDidDisappear, device);
    }

    // Sends `DidUpdateBootLoaderFlashState` command to Unity with the flash state
    @Override
    public void onDidUpdateFlashState(
            LegoDeviceManager.FlashFirmwareState flashState, LDSDKError status) {
        this.sendCommand(
                DidUpdateBootLoaderFlashState,
                WrapperSerialization.serializeFlashFirmwareState(flashState, status));
    }

    @Override
    public void onDidUpdateFlashProgress(int percentage) {
        JSONObject json = new JSONObject();
        try {
            // The percentage is passed through unchanged. The message is only sent if the put
            // succeeded, so a failure sends nothing.
            json.put( "Pct", percentage);
            this.sendCommand(DidFlashFirmwareWithPercentage, json);
        } catch (JSONException e) {
            logJSONException("onDidUpdateFlashProgress", e);
        }
    }

    @Override
    public void onDidChangeState(LegoDeviceManager.DeviceManagerState state) {
        LDSDKLogger.i("Changing state commands send!");
        JSONObject json = new JSONObject();
        try {
            // The enum's numeric value is sent, not its name. Unity maps the number back.
            json.put("State", state.getValue());
            this.sendCommand(DidChangeState, json);
        } catch (JSONException e) {
            logJSONException("onDidChangeState", e);
        }
    }

    @Override
    public void onWillStartConnectingToDevice(LegoDevice device) {
        sendCommand(LegoDeviceManagerWrapper.WillStartConnectingToDevice, device);
    }

    @Override
    public void onDidFailToConnectToDevice(
            LegoDevice device, boolean autoReconnect, @Nullable LDSDKError error) {
        // Only the device is forwarded. autoReconnect and the error never reach Unity.
        sendCommand(LegoDeviceManagerWrapper.DidFailToConnectToDevice, device);
    }

    @Override
    public void onDidFailPermissionsCheck(String[] requiredPermissions) {
        JSONObject json = new JSONObject();
        try {
            json.put("RequiredPermissions", new JSONArray(requiredPermissions));
            this.sendCommand(DidFailPermissionCheck, json);
        } catch (JSONException e) {
            logJSONException("onDidUpdateFlashProgress", e);
        }
    }

    /**
     * Sends `DidLooseConnectionToDevice` to Unity if the disconnect was caused by a Bluetooth
     * connection error, otherwise `DidDisconnectFromDevice`.
     *
     * @param device The device which disconnected from.
     * @param autoReconnect True if it will automatically reconnect.
     */
    @Override
    public void onDidDisconnectFromDevice(
            LegoDevice device, boolean autoReconnect, @Nullable LDSDKError error) {
        // Only BLUETOOTH_CONNECTION_ERROR counts as a lost connection. A null error or any other
        // code is reported as a normal disconnect.
        if (error != null
                && error.getErrorCode() == LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_ERROR) {
            this.sendCommand(
                    LegoDeviceManagerWrapper.DidLooseConnectionToDevice, device);
        } else {
            this.sendCommand(
                    LegoDeviceManagerWrapper.DidDisconnectFromDevice, device);
        }
    }

    /**
     * Sends `DidStartInterrogatingDevice` command to Unity with info about the device.
     *
     * @param device The device which can start its interrogation process.
     */
    @Override
    public void onDidStartInterrogatingDevice(LegoDevice device) {
        this.sendCommand(
                LegoDeviceManagerWrapper.DidStartInterrogatingDevice, device);
    }

    /**
     * Sends `DidFinishInterrogatingDevice` command to Unity with info about the device.
     *
     * @param device The device which finished interrogation process.
     */
    @Override
    public void onDidFinishInterrogatingDevice(LegoDevice device) {
        this.sendCommand(
                LegoDeviceManagerWrapper.DidFinishInterrogatingDevice, device);
    }

    // Sends message to Unity with `command` as the command name and a device as data
    private void sendCommand(String command, LegoDevice device) {
        // All device events carry the serialized device as their only payload.
        this.sendCommand(command, WrapperSerialization.serializeDevice(device));
    }

    // Sends message to Unity with `command` as the command name and `json` as the data content
    private void sendCommand(String command, JSONObject json) {
        // Outgoing messages use the same handler name as incoming ones. This pairs each event with
        // this manager wrapper on the Unity side.
        UnityInvoker.getInstance()
                .sendMessageToUnity(
                        LegoUnitySDKMessage.newInstance(
                                LegoDeviceManagerWrapper.LEGODeviceManagerCommandHandler,
                                command,
                                json));
    }
}
