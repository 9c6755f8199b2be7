/*
 * Drives a Bluetooth LE hub that speaks the V2.x protocol: it reads button state, system type, hub
 * kind and network ID from advertising service data, discovers GATT characteristics in two phases,
 * and routes reads, notifications and write responses to per-service handlers. Discovery first
 * reads the Device Info service; once its data is complete and the firmware major version is
 * accepted, the remaining services are discovered and interrogation is marked finished.
 * Attached-IO notifications then create IO services that all share the single BluetoothIOV2
 * instance. Name, button, battery and low-voltage changes are stored in inherited fields and
 * reported through callbackHelper, while several generic device operations only log a warning.
 */
package dk.alnolin.devicesdk.bluetooth.V2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.BuildConfig;
import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceImpl;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.BatteryServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceInfoServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.IOServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.device.SystemType;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Relies on the base class for the shared connection state, the GATT queue (bluetoothGattHelper),
 * callbacks and device info, and overrides the protocol-specific parsing and discovery.
 */
public class LegoBluetoothDeviceV2Impl extends LegoBluetoothDeviceImpl{

    /**
     * An attach notification is exactly 12 bytes: port ID, attached flag, virtual port, IO type, 4
     * hardware revision bytes and 4 software revision bytes (1+1+1+1+4+4). A detach notification
     * needs only the first 2 bytes.
     */
    private static final int SIZE_OF_ATTACHED_IO_DATA = 12;
    public static final int NUMBER_OF_RSSI_VALUES_TO_AVERAGE = 10;

    // Characteristics from services
    @Nullable private BluetoothGattCharacteristic nameCharacteristic;
    /**
     * Assigned only when the battery service is discovered, and matched by equals in
     * handleReadOrUpdatedCharacteristic, so battery values that arrive before discovery are not
     * recognised.
     */
    @Nullable private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * Null until the IO service is discovered. While it is null, IO reads and notifications are
     * logged as errors, and IO write responses are dropped.
     */
    @Nullable private BluetoothIOV2 bluetoothIOV2; // V.2.x device input control

    /**
     * These four definitions are fetched from getInstance in the constructor and are used to
     * decide which service or characteristic an incoming GATT event belongs to.
     */
    @NonNull
    private final IOServiceV2Definition ioServiceV2Definition;

    @NonNull
    private final DeviceServiceV2Definition deviceServiceV2Definition;

    @NonNull
    private final DeviceInfoServiceV2Definition deviceInfoServiceV2Definition;

    @NonNull
    private final BatteryServiceV2Definition batteryServiceV2Definition;

    /**
     * The constructor is private, so this factory is the only way to create an instance. It passes
     * the scan data and signal strength unchanged to the base class.
     */
    @NonNull
    public static LegoBluetoothDeviceV2Impl deviceWithWrapper(@NonNull AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, @Nullable ScanRecord scanRecord, int rssi){
        LegoBluetoothDeviceV2Impl legoBluetoothDeviceV2 = new LegoBluetoothDeviceV2Impl(androidBluetoothDeviceWrapper, scanRecord, rssi);

        return legoBluetoothDeviceV2;
    }

    private LegoBluetoothDeviceV2Impl(@NonNull AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, @Nullable ScanRecord scanRecord, int rssi){
        super(androidBluetoothDeviceWrapper, scanRecord, rssi);

        this.ioServiceV2Definition = IOServiceV2Definition.getInstance();
        this.deviceServiceV2Definition = DeviceServiceV2Definition.getInstance();
        this.deviceInfoServiceV2Definition = DeviceInfoServiceV2Definition.getInstance();
        this.batteryServiceV2Definition = BatteryServiceV2Definition.getInstance();

        // Runs after the definitions are assigned. bluetoothIOV2 is still null at this point, so
        // only the base-class reset does any work.
        resetState();
    }

    /**
     * Adds a reset of the IO object to the base reset, so that state tied to the IO service is
     * cleared together with the device state.
     */
    @Override
    protected void resetState() {
        super.resetState();

        // Reset Input IO if it exists
        if(this.bluetoothIOV2 != null) {
            this.bluetoothIOV2.reset();
        }
    }


    /**
     * The name can only be set after interrogation has finished, because nameCharacteristic is
     * assigned during discovery. name must not be null, because isEmpty is called on it.
     */
    @Override
    public void setName(String name) {
        // Only allow to attempt setting this property if we have interrogated the device
        if(this.connectState != LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
            LDSDKLogger.w("Ignoring call to set device name - not connected to device");
            return;
        }

        // Keep track of old name to be able to notify app in callback
        final String oldName = this.name;
        // The local name changes before the device confirms it, and it stays changed even if
        // nameCharacteristic turns out to be null below.
        this.name = name;

        // Convert name to byte array
        final byte[] bytesArray = this.name.isEmpty() ? new byte[0] : this.name.getBytes(StandardCharsets.UTF_8);

        // Request write for the thing
        if(this.nameCharacteristic != null) {
            // The write is only queued. The callback below fires right away, so the app sees the
            // new name before the device accepts it. A rejected write makes
            // handleWriteResponseFromDeviceServiceWithCharacteristic re-read the name from the
            // device.
            this.bluetoothGattHelper.addWriteOfCharacteristicToQueue(this.nameCharacteristic, bytesArray, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            // Notify app so it can post diff
            this.callbackHelper.performDidChangeNameCallback(this, oldName, this.name);
        } else {
            LDSDKLogger.e("Could not set name due to Name Characteristic being null");
        }
    }

    /**
     * Setting the network ID is a no-op for this protocol version. A network ID can only arrive
     * through the fourth byte of advertising service data.
     */
    @Override
    public void setNetworkId(int networkId) {
        LDSDKLogger.w("Not possible to set NetworkID for V.2.x compatible devices.");
    }

    // Compatible protocol specification
    @NonNull
    @Override
    public LegoDevice.DeviceCompatibleProtocolSpecificationVersionType getCompatibleProtocolSpecification(){
        return LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V2X;
    }

    /**
     * The argument only acts as a null check. The parsed bytes come from the inherited
     * scanRecord's service data for the given UUID, not from the manufacturer data array.
     */
    @Override
    protected void parseManufacturerData(@Nullable SparseArray<byte[]> manufacturerDataArray){
        if (manufacturerDataArray == null){
            LDSDKLogger.d("Manufacturer ScanRecord was null");
            return;
        }

        // First byte is the button state, then system type, hub kind and network ID
        byte[] systemTypeData = scanRecord.getServiceData(ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb"));
        // A missing or empty service-data entry is logged and the update is skipped. This leaves
        // the button state, system type, hub kind and network ID unchanged.
        if (systemTypeData == null || systemTypeData.length==0) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Did not find any ServiceData for service %s", "00001523-0000-1000-8000-00805f9b34fb"));
        } else {
            // Each field is applied only if its byte is present. For example, a 2-byte payload
            // updates the button state and system type, but leaves the hub kind and network ID
            // untouched.
            if (systemTypeData.length >= 1) {
                didUpdateButtonState(systemTypeData[0]);
            }
            if (systemTypeData.length >= 2) {
                didUpdateSystemType(SystemType.create(systemTypeData[1]));
            }
            if (systemTypeData.length >= 3) {
                didUpdateHubKind(systemTypeData[2]);
            }
            if (systemTypeData.length >= 4) {
                didUpdateNetworkID(systemTypeData[3]);
            }
        }
    }

    /**
     * Maps a non-success GATT status to an INTERNAL_ERROR, routes the characteristic to its owning
     * service handler, and only then throws. This lets the handlers react to the failure (for
     * example, by re-reading the name) before the exception propagates to the caller.
     */
    @Override
    public void handleCharacteristicWrite(@NonNull BluetoothGattCharacteristic gattCharacteristic, int status) {
        LDSDKError error = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to write value for characteristic %s with status %d", gattCharacteristic.toString(), status));
            error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, "Failed with status: "+status);
        }

        // Get service of characteristic so we can determine if characteristic belongs to the IO service
        final BluetoothGattService originService = gattCharacteristic.getService();
        // The service is matched by the definition of the characteristic's parent service. IO
        // write responses are lost silently when bluetoothIOV2 is null.
        if (this.ioServiceV2Definition.matchesService(originService)) {
            // Characteristic is from Input Service - notify Input Service
            if(this.bluetoothIOV2 != null) {
                this.bluetoothIOV2.handleWriteResponseFromIOServiceWithCharacteristic(gattCharacteristic, error);
            }
        } else if (this.deviceServiceV2Definition.matchesService(originService)){
            this.handleWriteResponseFromDeviceServiceWithCharacteristic(gattCharacteristic, error);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Received a did-write characteristic value for characteristic %s, but did not find a service to deliver it to", gattCharacteristic.toString()));
        }

        // LDSDKError is thrown from a method that declares no exceptions, so it must be an
        // unchecked exception. The caller receives it after the routing above has finished.
        if(error != null) {
            throw error;
        }
    }

    /**
     * Checks in a fixed order: the IO service, the device service, the device info service, and
     * finally the stored battery characteristic by equality. A characteristic from any other
     * service is ignored without a log entry while batteryLevelCharacteristic is still null.
     */
    @Override
    public void handleReadOrUpdatedCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic) {

        // Get service of characteristic so we can determine if characteristic belongs to the IO service
        final BluetoothGattService originService = gattCharacteristic.getService();
        if (this.ioServiceV2Definition.matchesService(originService)){
            if(this.bluetoothIOV2 != null) {
                // Characteristic is for Port service - notify handler
                this.bluetoothIOV2.handleUpdatedInputServiceCharacteristic(gattCharacteristic);
            }else{
                LDSDKLogger.e("Could not handle read or updated characteristic since bluetoothIOV2 is null!");
            }
        } else if (this.deviceServiceV2Definition.matchesService(originService)){
            this.handleUpdatedDeviceServiceCharacteristic(gattCharacteristic);
        } else if (this.deviceInfoServiceV2Definition.matchesService(originService)){
            this.handleUpdatedDeviceInfoServiceCharacteristic(gattCharacteristic);
        } else if (this.batteryLevelCharacteristic != null) {
            // Received DidUpdateCharacteristic for battery update or initial read
            if (this.batteryLevelCharacteristic.equals(gattCharacteristic)) {
                this.handleUpdatedBatteryLevelCharacteristic(gattCharacteristic);
            } else {
                // Reached only when the battery characteristic is known but the incoming
                // characteristic matches none of the checks above.
                LDSDKLogger.w(String.format(Locale.getDefault(), "Received update for unknown characteristic: %s", gattCharacteristic));
            }
        }
    }

    /**
     * Handles two phases. Device Info characteristics are always queued for reading. Other
     * services are set up only once a firmware revision is known; before that they are skipped.
     * handleUpdatedDeviceInfoServiceCharacteristic calls this method again for them after the
     * firmware check passes.
     */
    @Override
    public void discoverCharacteristics(@NonNull BluetoothGattService gattService){
        // Services without a known definition are logged and ignored, so no characteristic from
        // them is ever read or subscribed to.
        BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(gattService.getUuid());

        String serviceDefinitionName = "UNKNOWN";
        if (serviceDefinition != null) {
            serviceDefinitionName = serviceDefinition.getServiceName();
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Discovered characteristics for unknown service with UUID %s", gattService.getUuid().toString()));
            return;
        }

        LDSDKLogger.d(String.format(Locale.getDefault(), "Did discover characteristics for %s", serviceDefinitionName));

        // Logged for every known service before the branches below. A service skipped because the
        // firmware revision is still unknown is logged as added too.
        LDSDKLogger.i(String.format(Locale.getDefault(), "%s successfully added", serviceDefinitionName));
        // The four revision and manufacturer reads go through the GATT queue. Each value that
        // arrives is stored by handleUpdatedDeviceInfoServiceCharacteristic, which runs the
        // completeness check after every one.
        if(DeviceInfoServiceV2Definition.getInstance().matchesService(gattService)) {
            // Create characteristics for Device Info service
            BluetoothGattCharacteristic firmwareRevisionCharacteristic = BluetoothHelper.create(this.deviceInfoServiceV2Definition.getFirmwareRevision().getUuid(), gattService);
            BluetoothGattCharacteristic hardwareRevisionCharacteristic = BluetoothHelper.create(this.deviceInfoServiceV2Definition.getHardwareRevision().getUuid(), gattService);
            BluetoothGattCharacteristic softwareRevisionCharacteristic = BluetoothHelper.create(this.deviceInfoServiceV2Definition.getSoftwareRevision().getUuid(), gattService);
            BluetoothGattCharacteristic manufacturerCharacteristic = BluetoothHelper.create(this.deviceInfoServiceV2Definition.getManufacturerName().getUuid(), gattService);

            // Request values
            if(firmwareRevisionCharacteristic != null) {
                this.bluetoothGattHelper.addReadOfCharacteristicToQueue(firmwareRevisionCharacteristic);
            }else{
                LDSDKLogger.e("Could not request values from Firmware Revision Characteristic being null!");
            }
            if(hardwareRevisionCharacteristic != null) {
                this.bluetoothGattHelper.addReadOfCharacteristicToQueue(hardwareRevisionCharacteristic);
            }else{
                LDSDKLogger.e("Could not request values from Hardware Revision Characteristic being null!");
            }
            if(softwareRevisionCharacteristic != null) {
                this.bluetoothGattHelper.addReadOfCharacteristicToQueue(softwareRevisionCharacteristic);
            }else{
                LDSDKLogger.e("Could not request values from Software Revision Characteristic being null!");
            }
            if(manufacturerCharacteristic != null) {
                this.bluetoothGattHelper.addReadOfCharacteristicToQueue(manufacturerCharacteristic);
            }else{
                LDSDKLogger.e("Could not request values from Manufacturer Characteristic being null!");
            }

        } else if (this.deviceInfo.getFirmwareRevision() != null) {
            // Firmware version is known - go on querying for other characteristics

            if (DeviceServiceV2Definition.getInstance().matchesService(gattService)) {
                // Create characteristics for Bluetooth Device service
                this.nameCharacteristic = BluetoothHelper.create(this.deviceServiceV2Definition.getDeviceName().getUuid(), gattService);
                BluetoothGattCharacteristic attachedIOCharacteristic = BluetoothHelper.create(this.deviceServiceV2Definition.getAttachedIO().getUuid(), gattService);
                BluetoothGattCharacteristic buttonCharacteristic = BluetoothHelper.create(this.deviceServiceV2Definition.getDeviceButton().getUuid(), gattService);
                BluetoothGattCharacteristic lowVoltageAlertCharacteristic = BluetoothHelper.create(this.deviceServiceV2Definition.getLowVoltageAlert().getUuid(), gattService);

                // Request values and enable notification for the specific characteristics
                if (this.nameCharacteristic != null) {
                    LDSDKLogger.i("Successfully added device 'name' characteristic");
                    this.bluetoothGattHelper.addReadOfCharacteristicToQueue(this.nameCharacteristic);
                }
                // The name is read once. Attached IO, button and low-voltage alerts are only
                // subscribed to, so their first values arrive as notifications handled in
                // handleUpdatedDeviceServiceCharacteristic.
                if (attachedIOCharacteristic != null) {
                    LDSDKLogger.i("Successfully added device 'Attached IO' characteristic");
                    this.bluetoothGattHelper.setCharacteristicNotification(attachedIOCharacteristic, true);
                }

                if (buttonCharacteristic != null) {
                    LDSDKLogger.i("Successfully added device 'Button state' characteristic");
                    this.bluetoothGattHelper.setCharacteristicNotification(buttonCharacteristic, true);
                }
                if (lowVoltageAlertCharacteristic != null) {
                    LDSDKLogger.i("Successfully added device 'Low Voltage Alert' characteristic");
                    this.bluetoothGattHelper.setCharacteristicNotification(lowVoltageAlertCharacteristic, true);
                }

            }else if(IOServiceV2Definition.getInstance().matchesService(gattService)) {
                // Create bluetoothIO object
                this.bluetoothIOV2 = BluetoothIOV2.bluetoothIO(gattService, this);

            }else if(BatteryServiceV2Definition.getInstance().matchesService(gattService)){
                // Create characteristic for Battery level
                this.batteryLevelCharacteristic = BluetoothHelper.create(this.batteryServiceV2Definition.getBatteryLevel().getUuid(), gattService);

                // Enable notification and request value for battery level characteristic
                if(this.batteryLevelCharacteristic != null) {
                    // The battery level is read once for an initial value and then subscribed to
                    // for changes. Both paths end in handleUpdatedBatteryLevelCharacteristic.
                    this.bluetoothGattHelper.addReadOfCharacteristicToQueue(this.batteryLevelCharacteristic);
                    this.bluetoothGattHelper.setCharacteristicNotification(this.batteryLevelCharacteristic, true);
                }else{
                    LDSDKLogger.e("Could not request values from Battery Level Characteristic being null!");
                }
            }
        }
    }

    /**
     * This protocol version is never treated as a boot loader.
     */
    @Override
    public boolean isBootLoader() {
        return false;
    }

    /**
     * Firmware flashing is a no-op for this protocol version. This method, startFlashing and
     * restartInBootMode only log a warning and have no other effect.
     */
    @Override
    public void configureFlashOperation(byte[] data, LegoDeviceManager.FlashCompletionActions completionAction) {
        LDSDKLogger.w("Flashing of firmware is not supported for V.2.x compatible devices");
    }

    @Override
    public void startFlashing() {
        LDSDKLogger.w("Flashing of firmware is not supported for V.2.x compatible devices");
    }

    @Override
    public void restartInBootMode() {
        LDSDKLogger.w("Flashing of firmware is not supported for V.2.x compatible devices");
    }

    /**
     * Matches the characteristic against the device-service definitions for name, attached IO,
     * button and low-voltage alert. The name is decoded as UTF-8 and trimmed before it is stored
     * through didUpdateName.
     */
    private void handleUpdatedDeviceServiceCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic){
        if(this.deviceServiceV2Definition.getDeviceName().matchesCharacteristic(gattCharacteristic)) {

            // Got new name
            this.didUpdateName(new String(gattCharacteristic.getValue(), StandardCharsets.UTF_8).trim());

        } else if(this.deviceServiceV2Definition.getAttachedIO().matchesCharacteristic(gattCharacteristic)){

            // Did get list of attached IO devices
            LDSDKLogger.d(String.format(Locale.getDefault(),"Received characteristics for attached IOs: %s", ByteUtils.toHexString(gattCharacteristic.getValue())));
            this.handleAttachedIOData(gattCharacteristic.getValue());

        } else if(this.deviceServiceV2Definition.getDeviceButton().matchesCharacteristic(gattCharacteristic)){

            // Got button state update
            LDSDKLogger.d(String.format(Locale.getDefault(),"Received update for button state characteristic: %s", ByteUtils.toHexString(gattCharacteristic.getValue())));

            // A button payload must be exactly one byte. Any other length is logged, and the
            // stored state stays as it was.
            if(gattCharacteristic.getValue().length != 1){
                LDSDKLogger.e(String.format(Locale.getDefault(),"Unexpected lenght of button state characteristic, expected 1 but was %d", gattCharacteristic.getValue().length));
            }else {
                int buttonStateNumber = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                // Only the value 1 counts as pressed. For example, 0 or 2 both mean released.
                boolean buttonPressed = buttonStateNumber == 1;

                // Only inform delegate if state changed
                boolean oldButtonState = this.buttonPressed;
                this.buttonPressed = buttonPressed;
                // The callback fires only on a change, so repeated notifications with the same
                // value are not passed on to the app.
                if(oldButtonState != this.buttonPressed) {
                    this.callbackHelper.performDidChangeButtonStateCallback(this, this.buttonPressed);
                }
            }

        } else if(this.deviceServiceV2Definition.getLowVoltageAlert().matchesCharacteristic(gattCharacteristic)){

            LDSDKLogger.d(String.format(Locale.getDefault(),"Received updated value for lowVoltageAlert: %s", ByteUtils.toHexString(gattCharacteristic.getValue())));
            this.handleUpdatedLowVoltageAlertCharacteristic(gattCharacteristic);

        } else {
            // Got an unknown characteristic
            LDSDKLogger.w(String.format(Locale.getDefault(),"Received updated value for unknown characteristic %s", gattCharacteristic));
        }
    }

    /**
     * When a name write is rejected, the name is read back from the device. The result replaces
     * the optimistic local value through didUpdateName. Write responses for the other
     * device-service characteristics need no action.
     */
    private void handleWriteResponseFromDeviceServiceWithCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic, @Nullable LDSDKError error){
        if (error != null && gattCharacteristic.equals(this.nameCharacteristic)) {
            // Name was updated because of change in app, but name was not approved by device. Read name to restore to actual name from device.
            this.bluetoothGattHelper.addReadOfCharacteristicToQueue(this.nameCharacteristic);
        }
    }

    /**
     * Decides between a detach message and an attach message. Anything shorter than 2 bytes is
     * reported through the did-fail-to-add-service callback, not by throwing.
     */
    private void handleAttachedIOData(@NonNull byte[] data){
        // Voodoo to find out which type of attached IO this is
        if(data.length < 2){
            String errorMessage = String.format(Locale.getDefault(), "Did receive IO attached/detached notification from Device with size %d, must be size %d for attached and size 2 for detached", data.length, SIZE_OF_ATTACHED_IO_DATA);
            LDSDKLogger.e(String.format(Locale.getDefault(), "%s", errorMessage));
            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
            this.callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
            return;
        }

        // Java bytes are signed, so a byte of 0x80 becomes -128 here rather than 128. Each
        // copyOfRange(..)[0] reads the single byte at that index.
        int portID = Arrays.copyOfRange(data, 0, 1)[0];
        int isAttached = Arrays.copyOfRange(data, 1, 2)[0];
        // A second byte of 0 means detach, whatever the total length. For example, [3, 0] detaches
        // port 3.
        if(isAttached == 0){
            // Got detach message for IO
            this.ioNoLongerAttachedWithPortID(portID);
            return;
        }

        // Any non-zero attached flag is treated as attach and needs exactly 12 bytes. An 11-byte
        // message fails here through the same error callback as a too-short one.
        if(data.length != SIZE_OF_ATTACHED_IO_DATA){
            // Invalid size for attached IO so report error and return
            String errorMessage = String.format(Locale.getDefault(), "Did receive IO attached notification from Device with size %d, must be size %d", data.length, SIZE_OF_ATTACHED_IO_DATA);
            LDSDKLogger.e(String.format(Locale.getDefault(), "%s", errorMessage));
            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
            this.callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
            return;
        }
        // The virtual port and IO type come from bytes 2 and 3. Bytes 4–7 and 8–11 are passed as
        // 4-byte revisions to Revision.createFromData.
        int virtualPort = Arrays.copyOfRange(data, 2, 3)[0];
        ConnectInfo.IOType ioType = ConnectInfo.IOType.fromInteger(Arrays.copyOfRange(data, 3, 4)[0]);
        byte[] hardwareRevisionBytes = Arrays.copyOfRange(data, 4, 8);
        byte[] softwareRevisionBytes = Arrays.copyOfRange(data, 8, 12);

        // Create ConnectionInfo for service
        ConnectInfo serviceConnectInfo = ConnectInfo.createConnectInfo(portID, virtualPort, ioType, Revision.createFromData(hardwareRevisionBytes), Revision.createFromData(softwareRevisionBytes), true);

        // Try to create service
        BluetoothIOV2 service = this.bluetoothIOV2; // Assign same IO to all services
        // Every IO service gets the same BluetoothIOV2 instance. This instance may be null if the
        // IO service has not been discovered yet.
        this.createServiceFromConnectInfo(serviceConnectInfo, service);
    }

    /**
     * Stores each Device Info string as it arrives. After every value, it checks whether the info
     * is complete and, if so, runs the firmware gate once more.
     */
    private void handleUpdatedDeviceInfoServiceCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic) {
        // The value is decoded as UTF-8 before matching. A characteristic that matches none of the
        // four is not stored, but it still triggers the completeness check below.
        final String stringValue = new String(gattCharacteristic.getValue(), StandardCharsets.UTF_8);
        // Find out which characteristic this is
        if(this.deviceInfoServiceV2Definition.getFirmwareRevision().matchesCharacteristic(gattCharacteristic)){
            // Firmware revision
            this.deviceInfo.setFirmwareRevisionString(stringValue);
        } else if(this.deviceInfoServiceV2Definition.getHardwareRevision().matchesCharacteristic(gattCharacteristic)){
            // Hardware revision
            this.deviceInfo.setHardwareRevisionString(stringValue);
        } else if(this.deviceInfoServiceV2Definition.getSoftwareRevision().matchesCharacteristic(gattCharacteristic)){
            // Software revision
            this.deviceInfo.setSoftwareRevisionString(stringValue);
        } else if(this.deviceInfoServiceV2Definition.getManufacturerName().matchesCharacteristic(gattCharacteristic)){
            // Manufacturer name
            this.deviceInfo.setManufacturerName(stringValue);
        }

        // Firmware version characteristic should be available first so that we can check if we support this device and this version
        if(this.deviceInfo.isComplete(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V2X)){
            // We are only testing against V.1.0.09.0000 at the moment - only this SDK
            final Revision softwareRevisionTestedForThisSdkRelease = Revision.createFromString(BuildConfig.SDK_TESTED_WITH_V2_FIRMWARE_VERSION);
            // Comparison uses major and minor versions against the build-time tested revision.
            Revision deviceFirmwareVersion = this.deviceInfo.getFirmwareRevision();

            if(deviceFirmwareVersion != null) {

                LDSDKError error = null;
                // Check that the major version is not newer than the major version we support
                if (deviceFirmwareVersion.getMajorVersion() <= softwareRevisionTestedForThisSdkRelease.getMajorVersion()){
                    // Major version is supported - continue with the process for handling a device with supported firmware

                    LDSDKLogger.i("Did find Device with firmware supported by SDK - querying characteristics for remaining services");
                    // Every service except Device Info is discovered again. This time the firmware
                    // revision is known, so discoverCharacteristics takes its second-phase branch.
                    for(BluetoothGattService service : this.bluetoothGattHelper.getServices()){
                        if(!DeviceInfoServiceV2Definition.getInstance().matchesService(service)){
                            // Discover all other characteristics than those from DeviceInfoService
                            this.discoverCharacteristics(service);

                            // Interrogation is marked finished right after the first
                            // non-Device-Info service is discovered. After that the guard prevents
                            // any repeat for the rest of the loop. setName depends on this state.
                            if(!this.isInterrogationFinished()){
                                setInterrogationFinished();
                            }
                        }
                    }

                    // Same major version but newer minor version only logs a warning. For example,
                    // with a tested version of 1.0, a device at 1.1 proceeds, while a device at
                    // 2.0 fails the check above. Lower majors, such as 0.x, are accepted.
                    if (deviceFirmwareVersion.getMajorVersion() == softwareRevisionTestedForThisSdkRelease.getMajorVersion() && deviceFirmwareVersion.getMinorVersion() > softwareRevisionTestedForThisSdkRelease.getMinorVersion()){
                        // Major version is same as major version tested for SDK release but minor version is newer, so alert the developer about that the device is not yet 100% compatible
                        LDSDKLogger.w(String.format(Locale.getDefault(), "SDK is tested to work with Device Firmware version %s but is connected to a Device with Firmware version %s.%n All Device features may not be supported by SDK.", softwareRevisionTestedForThisSdkRelease, deviceFirmwareVersion));
                    }

                } else{

                    // Did connect to device with unsupported firmware version
                    LDSDKLogger.e(String.format(Locale.getDefault(), "Did connect to Device with firmware version %s where minimum required major version is %d", deviceFirmwareVersion, softwareRevisionTestedForThisSdkRelease.getMajorVersion()));
                    // Services are not discovered in this branch, so interrogation is not marked
                    // finished and the device never reaches the state that setName requires.
                    error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION, String.format(Locale.getDefault(),"Device firmware version %s not supported by SDK, SDK requires firmware major version %d", deviceFirmwareVersion, softwareRevisionTestedForThisSdkRelease.getMajorVersion()));

                }

                // The device-info callback fires whether or not the check passes, and it carries a
                // null error on success. It can fire more than once if further Device Info values
                // arrive after completion.
                this.callbackHelper.performDidUpdateDeviceInfoCallback(this, this.deviceInfo, error);
            }else{
                LDSDKLogger.e("Could not retrieve firmware version information from DeviceInfo: "+this.deviceInfo.toString());
            }
        }
    }

    /**
     * The battery level is accepted only as a single unsigned byte, so values range from 0 to 255.
     * Other lengths are dropped silently after logging, and no callback fires.
     */
    private void handleUpdatedBatteryLevelCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic){
        LDSDKLogger.d(String.format(Locale.getDefault(), "Received new battery voltage %s", Arrays.toString(gattCharacteristic.getValue())));

        if (gattCharacteristic.getValue().length != 1){
            return;
        }

        // The stored level is updated on every valid value, and the callback fires even if the
        // level has not changed.
        this.batteryLevel = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        this.callbackHelper.performDidUpdateBatteryLevelCallback(this, this.batteryLevel);
    }

    /**
     * Like the battery handler, this accepts only a one-byte payload. Only the value 1 turns the
     * alert on; any other value turns it off.
     */
    private void handleUpdatedLowVoltageAlertCharacteristic(@NonNull BluetoothGattCharacteristic gattCharacteristic) {
        LDSDKLogger.d(String.format(Locale.getDefault(), "Received new low voltage alert %s", ByteUtils.toHexString(gattCharacteristic.getValue())));

        if (gattCharacteristic.getValue().length != 1){
            return;
        }

        int lowVoltageAlertValue = gattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // The alert callback fires on every valid notification with the current state, including
        // repeats of the same value.
        this.lowVoltage = lowVoltageAlertValue == 1;
        this.callbackHelper.performDidUpdateAlertTypeCallback(this, HubAlert.LOW_VOLTAGE, this.lowVoltage);
    }

    /**
     * These generic operations are no-ops for this protocol version. They, and the other
     * operations below, only log a warning.
     */
    @Override
    public void enableValueUpdates(boolean enable, LegoDevice.DeviceValueEnableUpdateType typeOfUpdatedValueType) {
        LDSDKLogger.w("This way of enabling/disabling value updates is not supported for V.2.x compatible devices");
    }

    @Override
    public void updateValue(LegoDevice.DeviceValueUpdateType typeOfUpdatedValueType) {
        LDSDKLogger.w("This way of requesting value updates is not supported for V.2.x compatible devices");
    }

    @Override
    public void resetValue(LegoDevice.DeviceValueResetType typeOfResetValueType) {
        LDSDKLogger.w("This way of resetting values is not supported for V.2.x compatible devices");
    }

    @Override
    public void switchOff() {
        LDSDKLogger.w("This way of turning off the device is not supported for V.2.x compatible devices");
    }

    /**
     * Calling this does not close the GATT connection.
     */
    @Override
    public void disconnect() {
        LDSDKLogger.w("This way of disconnecting a device is not supported for V.2.x compatible devices");
    }

    @Override
    public void activateBusyIndication(boolean activate) {
        LDSDKLogger.w("This way of signalling busy indication is not supported for V.2.x compatible devices");
    }

}
