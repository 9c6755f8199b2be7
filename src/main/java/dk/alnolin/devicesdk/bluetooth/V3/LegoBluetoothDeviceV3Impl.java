/*
 * Drives one connected hub that speaks the version 3 message protocol over a single GATT
 * characteristic. Incoming values go through handleReadOrUpdatedCharacteristic to
 * LegoMessage.parse, and the parsed message comes back into one of the handle_ visitor methods,
 * which update deviceInfo, fire callbacks, or record attached ports in
 * portIDToDiscoveredConnectionInfo. Interrogation after connecting is gated by three shared flags
 * and two delayed runnables. It finishes once a minimum time has passed, device info is complete
 * and every discovered port has complete mode information, or when no packet arrives within the
 * timeout. AttachedIOManager keeps mode information for attached devices and calls back into
 * didFindModeInformationForAttachedIOWithKey when a set completes. discoverCharacteristics must
 * run before any write can succeed, since it sets the characteristic and the BluetoothIOV3 helper.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceImpl;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubPropertyOperation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessage;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessage_Visitor;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageError;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageFirmwareBootMode;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAction;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAttachedIOAbstractAttached;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAttachedIOAttached;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAttachedIODetached;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAttachedIOVirtualAttached;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInformationAllowedCombinations;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInformationModeInfo;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInformationRequest;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSetupCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSetupSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationMapping;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationName;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationPct;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationRaw;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationRequest;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationSI;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationSymbol;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortModeInformationValueFormat;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommand;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommandFeedback;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageVirtualPortSetupConnect;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageVirtualPortSetupDisconnect;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortCapability;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortInformationType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortModeInformationType;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.ManufacturerDataDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.device.SystemType;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the visitor for every parsed message, so each message type lands in its own handle_
 * method below. It is also the listener that AttachedIOManager notifies when mode information for
 * a kind of attached device is complete.
 */
public class LegoBluetoothDeviceV3Impl extends LegoBluetoothDeviceImpl implements AttachedIOManagerCallbackListener, LegoMessage_Visitor<Void> {

    /**
     * Incoming values longer than this many bytes are dropped in
     * handleUpdatedDeviceServiceCharacteristic, without parsing or logging.
     */
    private static final int MAXIMUM_MESSAGE_DATA_LENGTH = 20;

    /**
     * Delay before interrogationTimeoutRunnable fires. It is rescheduled on every incoming value
     * while interrogation runs, so it only fires after this long with no packet at all.
     */
    private static final long MAX_TIME_TO_WAIT_FOR_NEXT_PACKAGE_DURING_INTERROGATION = 2500;

    /**
     * Delay after the first incoming value before checkInterrogationFinished may succeed. Until it
     * passes, interrogation cannot finish even if all information is already in.
     */
    private static final long MINIMUM_INTERROGATION_TIME = 3000;

    /**
     * Set by the constructor; deviceWithWrapper passes the shared instance from getInstance().
     */
    private final AttachedIOManager attachedIOManager;

    /**
     * Starts as the singleton definition and is replaced in discoverCharacteristics by the
     * definition matched for the discovered service, which later matchesService checks then use.
     */
    @NonNull
    private DeviceServiceV3Definition deviceServiceV3Definition = DeviceServiceV3Definition.getInstance();

    /**
     * The one characteristic used for both incoming values and writes. It is null until
     * discoverCharacteristics creates it, and every write path logs and skips while it is null.
     */
    @Nullable
    private BluetoothGattCharacteristic deviceCharacteristic;

    /**
     * Helper for port IO and hub property and alert requests, created in discoverCharacteristics.
     * Until then most public methods below quietly do nothing.
     */
    @Nullable
    private BluetoothIOV3 bluetoothIOV3;

    /**
     * Keyed by port ID and filled on attach messages; entries are removed per port on detach and
     * all at once in resetState. Its size is the number of ports whose mode info must be complete
     * before interrogation finishes.
     */
    private final SparseArray<ConnectInfo> portIDToDiscoveredConnectionInfo = new SparseArray<>();

    /**
     * Set once deviceInfo reports complete for the V3 protocol while interrogation is still
     * running, and cleared only in resetState.
     */
    private boolean deviceInfoCompleted = false;

    /**
     * Guards the one-time setup done on the first incoming value after a reset.
     */
    private boolean initializationPerformed = false;

    /**
     * Set only by checkInterrogationFinishedRunnable and cleared in resetState.
     */
    private boolean minimumInterrogationTimePassed = false;

    /**
     * Private; instances come from deviceWithWrapper. The advertisement data is applied here after
     * the base constructor, before attachedIOManager is assigned.
     */
    private LegoBluetoothDeviceV3Impl(@NonNull AndroidBluetoothDeviceWrapper wrapper, @NonNull ScanRecord scanRecord, int rssi, AttachedIOManager attachedIOManager) {
        super(wrapper, scanRecord, rssi);
        updateWithAdvertisementDataAndRSSI(scanRecord, rssi);

        this.attachedIOManager = attachedIOManager;
    }

    @NonNull
    public static LegoBluetoothDeviceV3Impl deviceWithWrapper(@NonNull AndroidBluetoothDeviceWrapper wrapper, @NonNull ScanRecord scanRecord, int rssi) {
        return new LegoBluetoothDeviceV3Impl(wrapper, scanRecord, rssi, AttachedIOManager.getInstance());
    }

    /**
     * Forwards to the GATT helper; resetState clears this listener again.
     */
    public void setBluetoothGattHelperListener(BluetoothGattHelperListener listener) {
        bluetoothGattHelper.setCallbackListener(listener);
    }

    /**
     * This class is never a boot loader, so the two flashing methods below only log a warning.
     */
    public boolean isBootLoader() {
        return false;
    }


    public void configureFlashOperation(byte[] data, LegoDeviceManager.FlashCompletionActions completionAction) {
        LDSDKLogger.w("Flashing of firmware is not supported for a non-boot loader device");
    }

    public void startFlashing() {
        LDSDKLogger.w("Flashing of firmware is not supported for a non-boot loader device");

    }

    /**
     * Does nothing before discoverCharacteristics. userInitiatedDisconnect is set before the two
     * writes so it is already set when the hub drops the link. The boot-mode request is queued
     * ahead of the disconnect action.
     */
    public void restartInBootMode() {
        if (bluetoothIOV3 == null) {
            return;
        }

        userInitiatedDisconnect = true;

        bluetoothIOV3.writeFirmwareUpdateRestartInBootMode();
        bluetoothIOV3.writeAction(HubAction.DISCONNECT);
    }

    /**
     * Called by AttachedIOManager when mode info for one kind of device completes. Every
     * discovered port whose ConnectInfo yields an equal key gets a service, so two ports carrying
     * the same kind of device are both served by one completion. Afterwards it rechecks whether
     * interrogation can finish now.
     */
    @Override
    public void didFindModeInformationForAttachedIOWithKey(AttachedIOIdentificationKey key) {
        for (int i = 0; i < portIDToDiscoveredConnectionInfo.size(); i++) {
            ConnectInfo info = portIDToDiscoveredConnectionInfo.get(portIDToDiscoveredConnectionInfo.keyAt(i));

            if (AttachedIOIdentificationKey.createKey(info).equals(key)) {
                createServiceFromConnectInfo(info, bluetoothIOV3);
            }
        }

        checkInterrogationFinished();
    }

    /**
     * Cancels both pending runnables so a timer from an earlier session cannot finish a later one.
     * It clears the three flags so the next incoming value reruns the initial requests. The
     * listener registered in handleReadOrUpdatedCharacteristic is removed, and the shared output
     * command tracker is reset.
     */
    @Override
    protected void resetState() {
        super.resetState();

        HandlerHelper.getInstance().removeCallbacks(interrogationTimeoutRunnable);
        HandlerHelper.getInstance().removeCallbacks(checkInterrogationFinishedRunnable);

        if (bluetoothIOV3 != null) {
            bluetoothIOV3.reset();
        }

        deviceInfoCompleted = false;
        initializationPerformed = false;
        minimumInterrogationTimePassed = false;

        if (portIDToDiscoveredConnectionInfo != null) {
            portIDToDiscoveredConnectionInfo.clear();
        }

        if (attachedIOManager != null) {
            attachedIOManager.unregisterCallbackListener(this);
        }

        PortOutputCommandTrackerManager.getInstance().reset();
        bluetoothGattHelper.resetCallbackListener();
    }

    /**
     * Only allowed once interrogation has finished. The new name is stored locally and the rename
     * callback fires as soon as the write is queued, not when the hub answers. If the
     * characteristic is null the local name has still changed. An empty name is sent as a
     * zero-length payload, any other name as its UTF-8 bytes.
     */
    public void setName(String name) {
        if (connectState != DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
            LDSDKLogger.w("Ignoring call to set device name - not connected to device");
            return;
        }

        final String oldName = this.name;
        this.name = name;

        final byte[] d;
        if (this.name.isEmpty()) {
            d = new byte[0];
        } else {
            d = this.name.getBytes(StandardCharsets.UTF_8);
        }

        // The property message is addressed to hub ID 0 with the SET operation.
        final MessageHubProperty msgHubProperty = new MessageHubProperty(0, HubProperty.NAME, HubPropertyOperation.SET, d);
        if (deviceCharacteristic != null) {
            bluetoothGattHelper.addWriteOfCharacteristicToQueue(deviceCharacteristic, msgHubProperty.unparse(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            callbackHelper.performDidChangeNameCallback(this, oldName, name);
        } else {
            LDSDKLogger.e("Could not set name since Device Characteristic is null!");
        }
    }

    /**
     * Only the local value changes, and the callback reports the old and new IDs; no message is
     * sent to the hub here.
     */
    public void setNetworkId(int networkId) {
        if (connectState != DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
            LDSDKLogger.w("Ignoring call to set network id - not connected to device");
            return;
        }

        final int oldNetworkID = this.networkId;
        this.networkId = networkId;

        callbackHelper.performDidChangeConnectedNetworkID(this, oldNetworkID, this.networkId);
    }

    @NonNull
    public LegoDevice.DeviceCompatibleProtocolSpecificationVersionType getCompatibleProtocolSpecification() {
        return LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X;
    }

    /**
     * Name, button, RSSI and battery types go out as hub property subscriptions, and the four
     * alert types as hub alert subscriptions. Any other type is logged. Nothing is written before
     * discoverCharacteristics.
     */
    public void enableValueUpdates(boolean enable, @NonNull DeviceValueEnableUpdateType type) {
        switch (type) {
            case ADV_NAME:
            case BUTTON_STATE:
            case RSSI:
            case BATTERY_VOLTAGE:
                if (bluetoothIOV3 != null) {
                    bluetoothIOV3.writeEnableHubPropertyUpdate(enable, type);
                }

                break;
            case LOW_VOLTAGE_ALERT:
            case HIGH_CURRENT_ALERT:
            case LOW_SIGNAL_STRENGTH_ALERT:
            case HIGH_POWER_USE_ALERT:
                if (bluetoothIOV3 != null) {
                    bluetoothIOV3.writeEnableHubAlertUpdate(enable, type);
                }

                break;
            default:
                LDSDKLogger.w("Unexpected type requested for enabling/disabling of updates");
        }
    }

    /**
     * Same split as enableValueUpdates, but ADV_NAME is not among the accepted types here, so a
     * request for it falls through to the warning.
     */
    public void updateValue(@NonNull DeviceValueUpdateType type) {
        switch (type) {
            case BUTTON_STATE:
            case RSSI:
            case BATTERY_VOLTAGE:
                if (bluetoothIOV3 != null) {
                    bluetoothIOV3.writeRequestHubPropertyUpdate(type);
                }

                break;
            case LOW_VOLTAGE_ALERT:
            case HIGH_CURRENT_ALERT:
            case LOW_SIGNAL_STRENGTH_ALERT:
            case HIGH_POWER_USE_ALERT:
                if (bluetoothIOV3 != null) {
                    bluetoothIOV3.writeRequestHubAlertUpdate(type);
                }

                break;
            default:
                LDSDKLogger.w("Unexpected type requested for update request");
                break;
        }
    }

    /**
     * Only the advertised name and the network ID can be reset. Every other type is ignored
     * without logging.
     */
    public void resetValue(@NonNull DeviceValueResetType type) {
        switch (type) {
            case ADV_NAME:
            case HARDWARE_NETWORK_ID:
                if (bluetoothIOV3 != null) {
                    bluetoothIOV3.writeRequestHubPropertyReset(type);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The disconnect is marked as user-initiated only when the action is actually written.
     */
    public void switchOff() {
        if (bluetoothIOV3 != null) {
            userInitiatedDisconnect = true;
            bluetoothIOV3.writeAction(HubAction.SWITCH_OFF);
        }
    }

    @Override
    public void disconnect() {
        if (bluetoothIOV3 != null) {
            userInitiatedDisconnect = true;
            bluetoothIOV3.writeAction(HubAction.DISCONNECT);
        }
    }

    /**
     * Maps the flag to the matching hub action; nothing is written before discoverCharacteristics.
     */
    public void activateBusyIndication(boolean activate) {
        if (bluetoothIOV3 != null) {
            bluetoothIOV3.writeAction(activate ? HubAction.ACTIVATE_BUSY_INDICATION : HubAction.DEACTIVATE_BUSY_INDICATION);
        }
    }

    /**
     * Reads the block stored under LEGO_MANUFACTURER_ID in the advertisement. If it is absent or
     * cannot be parsed, nothing changes. Otherwise button state, network ID, hub kind and system
     * type are applied in that order.
     */
    @Override
    protected void parseManufacturerData(@NonNull SparseArray<byte[]> data) {
        final byte[] d = data.get(LEGO_MANUFACTURER_ID);
        if (d != null) {
            final ManufacturerDataDefinition manufacturerDataDefinition = ManufacturerDataDefinition.createFromData(d);

            if (manufacturerDataDefinition != null) {
                callbackHelper.performDidChangeButtonStateCallback(this, manufacturerDataDefinition.isButtonPressed());
                didUpdateNetworkID(manufacturerDataDefinition.getNetworkID());
                didUpdateHubKind(manufacturerDataDefinition.getHubKind());
                didUpdateSystemType(manufacturerDataDefinition.getSystemType());
            }
        }
    }

    /**
     * Entry point for every notified or read value. The first value after a reset registers with
     * AttachedIOManager, starts the minimum-time timer and sends the initial requests.
     * initializationPerformed is set before performCharacteristicInitialization, so the requests
     * go out once even when more values arrive.
     */
    public void handleReadOrUpdatedCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();

        if (!initializationPerformed) {
            attachedIOManager.registerCallbackListener(this);

            HandlerHelper.getInstance().postDelayed(checkInterrogationFinishedRunnable, MINIMUM_INTERROGATION_TIME);

            // Perform a number of hub property and hub alert update requests
            initializationPerformed = true;
            performCharacteristicInitialization();
        }

        // Restarting the timeout on each packet keeps interrogation alive while the hub is still
        // answering. Once interrogation has finished, values no longer touch the timer.
        if (initializationPerformed && !isInterrogationFinished()) {
            HandlerHelper.getInstance().removeCallbacks(interrogationTimeoutRunnable);
            HandlerHelper.getInstance().postDelayed(interrogationTimeoutRunnable, MAX_TIME_TO_WAIT_FOR_NEXT_PACKAGE_DURING_INTERROGATION);
        }

        // Values from a service other than the matched definition are logged and otherwise
        // ignored.
        if (deviceServiceV3Definition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceServiceCharacteristic(value);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Received update for unknown characteristic: %s", characteristic.toString()));
        }
    }

    /**
     * Fires once per session, MINIMUM_INTERROGATION_TIME after the first value, and lets
     * checkInterrogationFinished succeed from then on.
     */
    private final Runnable checkInterrogationFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            LDSDKLogger.d("Minimum interrogation time passed");
            minimumInterrogationTimePassed = true;
            checkInterrogationFinished();
        }
    };

    /**
     * Finishes interrogation only when the minimum time has passed, it is not already finished,
     * device info is complete, and every discovered port has complete mode info. It is called from
     * the timer, from device info completion and from AttachedIOManager, so whichever of these
     * arrives last completes it.
     */
    private void checkInterrogationFinished() {
        if (!minimumInterrogationTimePassed) {
            LDSDKLogger.v("Minimum interrogation time not yet passed  - interrogation cannot be completed");
            return;
        }

        if (isInterrogationFinished()) {
            LDSDKLogger.i("Interrogation already done");
            return;
        }

        if (!deviceInfoCompleted) {
            LDSDKLogger.i("DeviceInfo not complete - interrogation cannot be completed");
            return;
        }

        // Example: ports 1 and 2 are discovered and mode info is complete only for port 1, so the
        // count is 1 of 2 and it waits. With no ports discovered, 0 equals 0 and interrogation
        // finishes.
        int knownModeInfoCount = 0;

        for (int i = 0; i < portIDToDiscoveredConnectionInfo.size(); i++) {
            final ConnectInfo info = portIDToDiscoveredConnectionInfo.valueAt(i);
            final AttachedIOModeInformation modeInfo = attachedIOManager.modeInformationForConnectInfo(info);

            if (modeInfo != null && modeInfo.modeInformationCompleted()) {
                knownModeInfoCount++;
            }
        }

        if (knownModeInfoCount == portIDToDiscoveredConnectionInfo.size()) {
            // The timeout is cancelled so it cannot log a failure after success.
            HandlerHelper.getInstance().removeCallbacks(interrogationTimeoutRunnable);
            setInterrogationFinished();
            LDSDKLogger.i(String.format(Locale.getDefault(), "Interrogation finished, mode info known for %d/%d", knownModeInfoCount, portIDToDiscoveredConnectionInfo.size()));

        } else {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Interrogation not finished, mode info known for %d/%d", knownModeInfoCount, portIDToDiscoveredConnectionInfo.size()));
        }
    }

    /**
     * Parse failures are logged with the hex bytes and dropped. A parsed message is dispatched
     * back to the matching handle_ method on this object.
     */
    private void handleUpdatedDeviceServiceCharacteristic(@NonNull byte[] value) {
        if (value.length <= MAXIMUM_MESSAGE_DATA_LENGTH) {
            final LegoMessage msg;
            try {
                msg = LegoMessage.parse(value);
            } catch (Exception ex) {
                LDSDKLogger.e("Unparseable message: " + ByteUtils.toHexString(value) + "\n  Exception: " + ex);
                return;
            }
            msg.visitWith(this, null);
        }
    }

    /**
     * A write with a non-success status is logged and thrown to the caller as an LDSDKError; a
     * successful write does nothing.
     */
    public void handleCharacteristicWrite(@NonNull BluetoothGattCharacteristic c, int status) {
        LDSDKError pendingError = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to write value for characteristic %s with status %d", c.toString(), status));
            pendingError = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, "Failed with status: " + status);
        }

        if (pendingError != null) {
            throw pendingError;
        }
    }

    /**
     * Logs the hub's error and reports it, mapping the command ID back to a message type for the
     * callback.
     */
    @Override
    public void handle_MessageError(@NonNull MessageError msg, Void dummy) {
        LDSDKLogger.e(String.format(Locale.getDefault(), "Received error message: Type: 0x%X ErrorType: %s Payload: %s", msg.commandID, msg.errorType.name(), ByteUtils.toHexString(msg.payload)));

        callbackHelper.performDidExperienceError(this, msg.errorType, ByteUtils.toHexString(msg.payload), LegoMessageType.fromInteger(msg.commandID));
    }

    /**
     * Each mode information reply carries one field. Each handler therefore builds a fresh
     * ModeInformation with only that field set and leaves merging it to AttachedIOManager.
     */
    public void handle_MessagePortModeInformationName(@NonNull MessagePortModeInformationName msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setName(msg.name);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationRaw(@NonNull MessagePortModeInformationRaw msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setRaw(msg.minRaw, msg.maxRaw);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationPct(@NonNull MessagePortModeInformationPct msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setPct(msg.minPct, msg.maxPct);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationSI(@NonNull MessagePortModeInformationSI msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setSI(msg.minSI, msg.maxSI);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationSymbol(@NonNull MessagePortModeInformationSymbol msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setSymbol(msg.symbol);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationMapping(@NonNull MessagePortModeInformationMapping msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setMapping(msg.mappingInput, msg.mappingOutput);

        afterModeInformationUpdated(msg, modeInfo);
    }

    @Override
    public void handle_MessagePortModeInformationValueFormat(@NonNull MessagePortModeInformationValueFormat msg, Void dummy) {
        final ModeInformation modeInfo = new ModeInformation();
        modeInfo.setValueFormat(msg.valueFormatCount, msg.valueFormatType, msg.valueFormatFigures, msg.valueFormatDecimals);

        afterModeInformationUpdated(msg, modeInfo);
    }

    /**
     * Looks up the port's ConnectInfo by port ID and passes it with the mode, the partial info and
     * the info type. A reply for a port not in the map passes null.
     */
    private void afterModeInformationUpdated(@NonNull MessagePortModeInformation msg, @NonNull ModeInformation modeInfo) {
        attachedIOManager.updateModeInformationForConnectInfo(portIDToDiscoveredConnectionInfo.get(msg.portID), msg.mode, modeInfo, msg.information);
    }

    /**
     * Reply to the MODE_INFO request from handleAttachedCommon. For a combinable port the allowed
     * combinations are requested as well. The mode count and the input and output mode bit sets
     * are stored, then seven requests go out per mode; a port reporting 3 modes produces 21
     * requests.
     */
    @Override
    public void handle_MessagePortInformationModeInfo(@NonNull MessagePortInformationModeInfo msg, Void dummy) {
        final boolean isCombinable = ((msg.capabilities & PortCapability.Combinable.getValue()) != 0);
        if (isCombinable) {
            send(new MessagePortInformationRequest(msg.hubID, msg.portID, PortInformationType.ALLOWED_MODE_COMBINATIONS));
        }

        final int modeCount = msg.modeCount;

        attachedIOManager.updateModeInformationForConnectInfo(portIDToDiscoveredConnectionInfo.get(msg.portID),
                modeCount,
                MessageUtils.getArrayListFromBitSet(msg.inputModes),
                MessageUtils.getArrayListFromBitSet(msg.outputModes));

        for (int mode = 0; mode < modeCount; mode++) {
            requestModeInfo(msg.portID, mode);
        }
    }

    @Override
    public void handle_MessagePortInformationAllowedCombinations(@NonNull MessagePortInformationAllowedCombinations msg, Void dummy) {
        // Stores the parsed combination list against the port's ConnectInfo.
        attachedIOManager.updateAllowedCombination(MessageUtils.allowedCombinations(msg.allowedCombinations), portIDToDiscoveredConnectionInfo.get(msg.portID));
    }

    /**
     * Uses hub ID 0. It sends one request per information type, and each reply reaches the
     * matching handle_MessagePortModeInformation method above.
     */
    private void requestModeInfo(int portID, int mode) {
        final int hubID = 0;

        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.NAME));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.RAW));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.PCT));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.SI));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.SYMBOL));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.MAPPING));
        send(new MessagePortModeInformationRequest(hubID, portID, mode, PortModeInformationType.VALUE_FORMAT));
    }

    /**
     * The base class is told first, then the port is removed so it no longer counts towards
     * interrogation.
     */
    @Override
    public void handle_MessageHubAttachedIODetached(@NonNull MessageHubAttachedIODetached msg, Void dummy) {
        ioNoLongerAttachedWithPortID(msg.portID);
        portIDToDiscoveredConnectionInfo.remove(msg.portID);
    }

    /**
     * Builds a ConnectInfo for a physical port with no virtual port pair, using the revisions
     * carried in the message.
     */
    @Override
    public void handle_MessageHubAttachedIOAttached(@NonNull MessageHubAttachedIOAttached msg, Void dummy) {
        LDSDKLogger.d("Received Attached I/O Message: " + ByteUtils.toHexString(msg.unparse()));
        ConnectInfo connectInfo = ConnectInfo.createConnectInfo(msg.portID, 0x00, msg.ioType,
                msg.hardwareRevision, msg.firmwareRevision, false);

        handleAttachedCommon(msg, connectInfo);
    }

    /**
     * A virtual port reuses the hardware and firmware revisions of one of its two underlying
     * ports, port A first. If neither is known, the message is dropped without logging.
     */
    @Override
    public void handle_MessageHubAttachedIOVirtualAttached(@NonNull MessageHubAttachedIOVirtualAttached msg, Void dummy) {
        ConnectInfo connectInfo = portIDToDiscoveredConnectionInfo.get(msg.portA);

        if (connectInfo == null) {
            connectInfo = portIDToDiscoveredConnectionInfo.get(msg.portB);
        }

        if (connectInfo != null) {
            connectInfo = ConnectInfo.createConnectInfo(msg.portID, 0x00, msg.ioType,
                    connectInfo.getHardwareVersion(), connectInfo.getFirmwareVersion(), msg.portA, msg.portB, false);

            handleAttachedCommon(msg, connectInfo);
        }
    }

    /**
     * Records the port and makes sure AttachedIOManager has an entry for its kind of device. It
     * then either requests MODE_INFO, or, when that info is already complete from an earlier
     * attach, creates the service at once without asking the hub again.
     */
    private void handleAttachedCommon(@NonNull MessageHubAttachedIOAbstractAttached msg, @NonNull ConnectInfo connectInfo) {
        portIDToDiscoveredConnectionInfo.append(msg.portID, connectInfo);

        if (!attachedIOManager.modeInformationKnownForConnectInfo(connectInfo)) {
            attachedIOManager.prepareModeInformationForConnectInfo(connectInfo);
        }

        AttachedIOModeInformation attachedIOModeInformation = attachedIOManager.modeInformationForConnectInfo(connectInfo);
        if (attachedIOModeInformation != null) {
            if (!attachedIOModeInformation.modeInformationCompleted()) {
                send(new MessagePortInformationRequest(msg.hubID, msg.portID, PortInformationType.MODE_INFO));
            } else {
                createServiceFromConnectInfo(connectInfo, bluetoothIOV3);
            }
        } else {
            LDSDKLogger.e("Could not handle Attached IO Message since AttachedIOModeInformation is null for connectInfo: " + connectInfo.toString());
        }
    }

    /**
     * Each property reply updates deviceInfo or fires a callback. Afterwards deviceInfo
     * completeness is rechecked, so the reply that fills the last field sets deviceInfoCompleted
     * and tries to finish interrogation.
     */
    public void handle_MessageHubProperty(@NonNull MessageHubProperty msg, Void dummy) {
        switch (msg.property) {
            case NAME:
                final String n = new String(msg.payload, Charset.forName("UTF-8")).trim();
                didUpdateName(n);
                break;
            case BUTTON:
                // Any first byte above zero counts as pressed.
                callbackHelper.performDidChangeButtonStateCallback(this, msg.payload[0] > 0);
                break;
            case FIRMWARE_VERSION:
                Revision firmwareVersion = MessageUtils.revision(msg);
                if (firmwareVersion != null) {
                    deviceInfo.setFirmwareRevisionString(firmwareVersion.toString());
                }

                break;
            case HARDWARE_VERSION:
                Revision hardwareVersion = MessageUtils.revision(msg);
                if (hardwareVersion != null) {
                    deviceInfo.setHardwareRevisionString(hardwareVersion.toString());
                }

                break;
            case RSSI:
                callbackHelper.performDidUpdateCalculatedRSSIValueCallback(this, msg.payload[0]);
                break;
            case BATTERY_VOLTAGE:
                // The first payload byte is stored as batteryLevel and passed to the callback as
                // is.
                this.batteryLevel = (int) msg.payload[0];
                callbackHelper.performDidUpdateBatteryLevelCallback(this, msg.payload[0]);
                break;
            case BATTERY_TYPE:
                deviceInfo.setBatteryType(msg.payload[0]);
                break;
            case MANUFACTURER_NAME:
                final String manufacturerName = new String(msg.payload, Charset.forName("ASCII")).trim();
                deviceInfo.setManufacturerName(manufacturerName);
                break;
            case RADIO_FIRMWARE_VERSION:
                final String radioFirmwareVersion = new String(msg.payload, Charset.forName("ASCII")).trim();
                deviceInfo.setRadioFirmwareVersion(radioFirmwareVersion);
                break;
            case WIRELESS_PROTOCOL_VERSION:
                // The payload holds minor first, then major. Payload {0x00, 0x03} gives major 3
                // and minor 0 and is stored as "3.0".
                final int minor = msg.payload[0];
                final int major = msg.payload[1];

                deviceInfo.setWirelessProtocolVersion(String.format("%X.%X", major, minor));
                break;
            case HARDWARE_SYSTEM_TYPE:
                didUpdateSystemType(SystemType.create(msg.payload[0]));
                break;
            case HARDWARE_NETWORK_ID:
                didUpdateNetworkID(msg.payload[0]);
                break;
            case PRIMARY_MAC_ADDRESS:
                // MAC addresses are stored as hex text of the whole payload.
                deviceInfo.setPrimaryMacAddress(ByteUtils.toHexString(msg.payload));
                break;
            case SECONDARY_MAC_ADDRESS:
                deviceInfo.setSecondaryMacAddress(ByteUtils.toHexString(msg.payload));
                break;
            default:
                break;
        }

        // Checked only while interrogating, so later property updates never touch the flag.
        if (!isInterrogationFinished() && deviceInfo.isComplete(DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X)) {
            deviceInfoCompleted = true;
            checkInterrogationFinished();
        }
    }

    /**
     * Fires when no value arrived for MAX_TIME_TO_WAIT_FOR_NEXT_PACKAGE_DURING_INTERROGATION
     * during interrogation. It logs what was missing: incomplete device info, and each port with
     * incomplete mode info. It then marks interrogation finished anyway, so the connection
     * proceeds with whatever ports are ready.
     */
    private final Runnable interrogationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!deviceInfoCompleted) {
                LDSDKLogger.e("Interrogation failed with incomplete device info");
            }

            for (int i = 0; i < portIDToDiscoveredConnectionInfo.size(); i++) {
                ConnectInfo connectInfo = portIDToDiscoveredConnectionInfo.get(portIDToDiscoveredConnectionInfo.keyAt(i));
                AttachedIOModeInformation modeInformation = attachedIOManager.modeInformationForConnectInfo(connectInfo);

                if (modeInformation != null) {
                    if (!modeInformation.modeInformationCompleted()) {
                        LDSDKLogger.e("Mode info not complete for connectInfo" + connectInfo.toString());
                    }
                }
            }

            LDSDKLogger.e("Interrogation time out - all connected inputs/outputs may not be available");
            setInterrogationFinished();
        }
    };

    /**
     * Only the three WILL_ notices are acted on. WILL_SWITCH_OFF also marks the coming disconnect
     * as user-initiated, while WILL_DISCONNECT does not. Action types this class itself sends to
     * the hub are logged as unexpected.
     */
    public void handle_MessageHubAction(@NonNull MessageHubAction msg, Void dummy) {
        switch (msg.action) {
            case WILL_SWITCH_OFF:
                LDSDKLogger.d("Received message that hub will switch off");
                userInitiatedDisconnect = true;
                callbackHelper.performWillSwitchOffCallback(this);
                break;
            case WILL_DISCONNECT:
                LDSDKLogger.d("Received message that hub will disconnect");
                callbackHelper.performWillDisconnectCallback(this);
                break;
            case WILL_GO_INTO_BOOT_MODE:
                LDSDKLogger.d("Received message that hub will go into Boot Mode");
                callbackHelper.performWillGoIntoBootMode(this);
                break;
            case VCC_PORT_CONTROL_OFF:
            case DISCONNECT:
            case SWITCH_OFF:
            case VCC_PORT_CONTROL_ON:
            case ACTIVATE_BUSY_INDICATION:
            case DEACTIVATE_BUSY_INDICATION:
                LDSDKLogger.w("Received unexpected downstream message.");
                break;
            default:
                break;
        }
    }

    /**
     * Any non-zero first payload byte means active. The matching flag is updated, and the callback
     * fires for every alert, including types with no flag.
     */
    public void handle_MessageHubAlert(@NonNull MessageHubAlert msg, Void dummy) {
        final boolean active = msg.payload[0] != 0x00;

        switch (msg.alert) {
            case LOW_VOLTAGE:
                lowVoltage = active;
                break;
            case HIGH_CURRENT:
                highCurrent = active;
                break;
            case LOW_SIGNAL_STRENGTH:
                lowSignalStrength = active;
                break;
            case HIGH_POWER_USE:
                highPowerUse = active;
                break;
            default:
                break;
        }

        callbackHelper.performDidUpdateAlertTypeCallback(this, msg.alert, active);
    }

    /**
     * The first feedback belongs to msg.portID. Any optional bytes are parsed into further
     * port-to-feedback pairs, and each pair is handed to the shared tracker.
     */
    public void handle_MessagePortOutputCommandFeedback(@NonNull MessagePortOutputCommandFeedback msg, Void dummy) {
        PortOutputCommandTrackerManager.getInstance().handleFeedback(msg.feedback, msg.portID);

        if (msg.optionalFeedback.length > 0) {
            final Map<Integer, Integer> moreFeedbacks = MessageUtils.parseOptionalFeedback(msg);

            for (Map.Entry<Integer, Integer> portFeedback : moreFeedbacks.entrySet()) {
                PortOutputCommandTrackerManager.getInstance().handleFeedback(portFeedback.getValue(), portFeedback.getKey());
            }
        }
    }

    /**
     * Forwards the format reply with the port's ConnectInfo, which is null if the port is unknown.
     */
    public void handle_MessagePortInputFormatSingle(@NonNull MessagePortInputFormatSingle msg, Void dummy) {
        final ConnectInfo connectInfo = portIDToDiscoveredConnectionInfo.get(msg.portID);
        if (bluetoothIOV3 != null) {
            bluetoothIOV3.handlePortInputFormatSingleMessage(msg, connectInfo);
        }
    }

    public void handle_MessagePortInputFormatCombined(@NonNull MessagePortInputFormatCombined msg, Void dummy) {
        final ConnectInfo connectInfo = portIDToDiscoveredConnectionInfo.get(msg.portID);

        if (bluetoothIOV3 != null) {
            bluetoothIOV3.handlePortInputFormatCombinedMessage(msg, connectInfo);
        }
    }

    /**
     * Values for a port without mode info are dropped, as are all values before
     * discoverCharacteristics.
     */
    public void handle_MessagePortValueSingle(@NonNull MessagePortValueSingle msg, Void dummy) {
        final AttachedIOModeInformation modeInfo = attachedIOManager.modeInformationForConnectInfo(portIDToDiscoveredConnectionInfo.get(msg.portID));

        if (modeInfo != null) {
            if (bluetoothIOV3 != null) {
                bluetoothIOV3.handlePortInputValueSingleMessage(msg, modeInfo);
            }
        }
    }

    /**
     * Combined values are dropped in the same cases, though only the message itself is forwarded.
     */
    public void handle_MessagePortValueCombined(@NonNull MessagePortValueCombined msg, Void dummy) {
        final AttachedIOModeInformation modeInfo = AttachedIOManager.getInstance().modeInformationForConnectInfo(portIDToDiscoveredConnectionInfo.get(msg.portID));

        if (modeInfo != null) {
            if (bluetoothIOV3 != null) {
                bluetoothIOV3.handlePortInputValueCombinedMessage(msg);
            }
        }
    }

    /**
     * This and the handlers below cover message types that only go to the hub. Receiving one is
     * logged as an error and ignored.
     */
    public void handle_MessagePortInformationRequest(@NonNull MessagePortInformationRequest msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessagePortModeInformationRequest(@NonNull MessagePortModeInformationRequest msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessagePortInputFormatSetupSingle(@NonNull MessagePortInputFormatSetupSingle msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessagePortInputFormatSetupCombined(@NonNull MessagePortInputFormatSetupCombined msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessageVirtualPortSetupDisconnect(@NonNull MessageVirtualPortSetupDisconnect msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessageVirtualPortSetupConnect(@NonNull MessageVirtualPortSetupConnect msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessagePortOutputCommand(@NonNull MessagePortOutputCommand msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    public void handle_MessageFirmwareBootMode(@NonNull MessageFirmwareBootMode msg, Void dummy) {
        handleDownstreamMessage(msg);
    }

    private void handleDownstreamMessage(@NonNull LegoMessage msg) {
        LDSDKLogger.e("Received downstream only message type from hub: " + msg.getClass().getName());
    }

    /**
     * Matches the service against the known definitions by UUID. The characteristic is created
     * only the first time, but the IO helper is rebuilt on every matching call.
     */
    @Override
    public void discoverCharacteristics(@NonNull BluetoothGattService service) {
        final BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());

        if (serviceDefinition != null && serviceDefinition.matchesService(service)) {
            deviceServiceV3Definition = (DeviceServiceV3Definition) serviceDefinition;
            if (deviceCharacteristic == null) {
                deviceCharacteristic = BluetoothHelper.create(deviceServiceV3Definition.getDevice().getUuid(), service);
            }

            bluetoothIOV3 = BluetoothIOV3.bluetoothIO(service, this);
        } else {
            LDSDKLogger.w("Could not determine proper service definition for service with UUID: " + service.getUuid().toString());
        }
    }


    /**
     * Every request built in this class leaves through here as bytes on the GATT helper's write
     * queue.
     */
    private void send(@NonNull LegoMessage msg) {
        write(msg.unparse());
    }

    /**
     * Writes while the characteristic is null are logged and lost.
     */
    private void write(@NonNull byte[] data) {
        if (deviceCharacteristic != null) {
            bluetoothGattHelper.addWriteOfCharacteristicToQueue(deviceCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            LDSDKLogger.e("Could not perform write since deviceCharacteristic is null!");
        }
    }

    /**
     * Sends a request-update with an empty payload for one property; the reply is handled by
     * handle_MessageHubProperty.
     */
    private void requestUpdateForHubProperty(HubProperty hubProperty) {
        send(new MessageHubProperty(0, hubProperty, HubPropertyOperation.REQUEST_UPDATE, new byte[0]));
    }

    /**
     * Sent once per session from handleReadOrUpdatedCharacteristic. Alert states are requested
     * through updateValue, which needs bluetoothIOV3, while the property requests go straight to
     * the characteristic. The property replies fill deviceInfo until it is complete for
     * interrogation. The last group then subscribes to name, button, RSSI, battery and the four
     * alert types.
     */
    private void performCharacteristicInitialization() {
        updateValue(LegoDevice.DeviceValueUpdateType.LOW_VOLTAGE_ALERT);
        updateValue(LegoDevice.DeviceValueUpdateType.HIGH_CURRENT_ALERT);
        updateValue(LegoDevice.DeviceValueUpdateType.LOW_SIGNAL_STRENGTH_ALERT);
        updateValue(LegoDevice.DeviceValueUpdateType.HIGH_POWER_USE_ALERT);

        requestUpdateForHubProperty(HubProperty.BATTERY_TYPE);
        requestUpdateForHubProperty(HubProperty.FIRMWARE_VERSION);
        requestUpdateForHubProperty(HubProperty.HARDWARE_VERSION);
        requestUpdateForHubProperty(HubProperty.MANUFACTURER_NAME);
        requestUpdateForHubProperty(HubProperty.RADIO_FIRMWARE_VERSION);
        requestUpdateForHubProperty(HubProperty.WIRELESS_PROTOCOL_VERSION);
        requestUpdateForHubProperty(HubProperty.HARDWARE_SYSTEM_TYPE);
        requestUpdateForHubProperty(HubProperty.HARDWARE_NETWORK_ID);
        requestUpdateForHubProperty(HubProperty.PRIMARY_MAC_ADDRESS);
        requestUpdateForHubProperty(HubProperty.SECONDARY_MAC_ADDRESS);

        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.ADV_NAME);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.BUTTON_STATE);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.RSSI);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.BATTERY_VOLTAGE);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.LOW_VOLTAGE_ALERT);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.HIGH_CURRENT_ALERT);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.LOW_SIGNAL_STRENGTH_ALERT);
        enableValueUpdates(true, LegoDevice.DeviceValueEnableUpdateType.HIGH_POWER_USE_ALERT);
    }
}
