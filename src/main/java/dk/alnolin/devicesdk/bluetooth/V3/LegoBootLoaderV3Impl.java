/*
 * Represents a device in boot loader mode and uploads firmware over a single GATT characteristic,
 * which carries every command out and every reply back as a notification. Discovering the service
 * turns on notifications and sends GET_INFO. The GET_INFO reply fills in revision and system type
 * and, if firmware was configured beforehand, starts the upload. The upload is a chain driven by
 * replies: ERASE_FLASH, then INITIATE_LOADER with the image length, then PROGRAM_FLASH packets,
 * each next one sent from the write-completion callback, and finally a PROGRAM_FLASH reply whose
 * checksum and byte count are checked against local values. The fields byteIndex, address and the
 * counters hold the upload position between these callbacks.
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
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessage;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageError;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderManufacturerDataDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.device.SystemType;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The boot loader v.3.x implementation
 * <p>
 * Class extension of {@link LegoBluetoothDeviceImpl}
 * <p>
 */

public class LegoBootLoaderV3Impl extends LegoBluetoothDeviceImpl {

    /**
     * Flash address of the first PROGRAM_FLASH packet; programFlash also treats an address equal
     * to this value as the sign that no packet has been sent yet.
     */
    private final static int STARTING_ADDRESS = 0x08005000;
    /**
     * Firmware bytes per PROGRAM_FLASH packet; it must stay even because
     * writeProgramDataWithPayloadSize copies bytes two at a time.
     */
    private final static int MAX_DATA_PAYLOAD_SIZE = 14;
    /**
     * Bytes in a PROGRAM_FLASH packet before the data: one command byte, one length byte and the
     * four-byte address.
     */
    private final static int HEADER_SIZE = 6;
    /**
     * Added to the payload size for the packet's length byte, which counts the address along with
     * the data, e.g. 14 + 4 = 18.
     */
    private final static int ADDRESS_SIZE = 4;

    /**
     * Index of the next firmware byte to send; advanced inside writeProgramDataWithPayloadSize and
     * set back to 0 with the rest of the programming state.
     */
    private int byteIndex;
    /**
     * Flash address for the next packet, moved on by MAX_DATA_PAYLOAD_SIZE after each full packet.
     */
    private int address;
    /**
     * Set only when programFlash sends its first packet, so the write completions of ERASE_FLASH
     * and INITIATE_LOADER are not counted; while set, each write completion sends the next packet.
     */
    private boolean isFlashingFirmware;
    /**
     * Last percentage reported, so the progress callback fires only when the whole-number value
     * rises.
     */
    private int percentageCompleted = 0;
    private int writeCount;
    /**
     * Expected packet count, the image length divided by 14 and rounded up; while it is zero,
     * handleCharacteristicWrite neither reports progress nor sends a packet.
     */
    private int totalCount;
    /**
     * XOR of all padded firmware bytes seeded with 0xFF, compared with the checksum in the final
     * PROGRAM_FLASH reply.
     */
    private byte checksum;
    /**
     * Image to upload, padded to an even length; null until configureFlashOperation, and replaced
     * by an empty array once a final PROGRAM_FLASH reply has been handled.
     */
    private byte[] firmwareData;
    /**
     * Action taken after a successful upload; put back to NOT_CONFIGURED after the final reply.
     */
    private LegoDeviceManager.FlashCompletionActions completionAction;
    /**
     * The boot loader's command and reply characteristic, null until discoverCharacteristics finds
     * it.
     */
    private
    @Nullable
    BluetoothGattCharacteristic deviceCharacteristic;
    /**
     * Shared definition used to recognise this device's service and characteristic in incoming
     * updates.
     */
    @NonNull
    private final BootLoaderServiceV3Definition serviceDefinition = BootLoaderServiceV3Definition.getInstance();

    /**
     * MessageTypeBootLoader defining the supported message/action types for the Boot Loader
     */
    enum MessageTypeBootLoader {
        /**
         * Each value is the first byte of a command written to the boot loader and of its reply,
         * which is what handleUpdatedDeviceServiceCharacteristic dispatches on.
         */
        UNKNOWN(0xFF),
        ERASE_FLASH(0x11),
        PROGRAM_FLASH(0x22),
        START_APP(0x33),
        INITIATE_LOADER(0x44),
        GET_INFO(0x55),
        GET_CHECKSUM(0x66),
        GET_FLASH_STATE(0x77),
        DISCONNECT(0x88);

        private final int value;

        MessageTypeBootLoader(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the corresponding MessageTypeBootLoader from Integer value
         * @param msgType the msgType to determine the corresponding MessageTypeBootLoader from
         * @return MessageTypeBootLoader
         */
        @NonNull
        public static MessageTypeBootLoader fromInteger(final int msgType) {

            MessageTypeBootLoader value;

            // Only the listed codes map to their constants; GET_FLASH_STATE, DISCONNECT and any
            // other value reach the default branch, which logs and returns UNKNOWN.
            switch (msgType) {
                case 0xFF:
                    value = UNKNOWN;
                    break;
                case 0x11:
                    value = ERASE_FLASH;
                    break;
                case 0x22:
                    value = PROGRAM_FLASH;
                    break;
                case 0x33:
                    value = START_APP;
                    break;
                case 0x44:
                    value = INITIATE_LOADER;
                    break;
                case 0x55:
                    value = GET_INFO;
                    break;
                case 0x66:
                    value = GET_CHECKSUM;
                    break;
                default:
                    LDSDKLogger.e(String.format(Locale.getDefault(), "Reached default case when determining Boot Loader Message Type from integer: %d!", msgType));
                    value = UNKNOWN;
                    break;
            }
            return value;
        }

    }

    /**
     * Constructor taking an {@link AndroidBluetoothDeviceWrapper} a {@link ScanRecord} and an integer with rssi as arguments
     *
     * @param wrapper    The BluetoothDevice Wrapper
     * @param scanRecord The scan record identifying the device
     * @param rssi       The RSSI at creation time
     */
    private LegoBootLoaderV3Impl(AndroidBluetoothDeviceWrapper wrapper, @NonNull ScanRecord scanRecord, int rssi) {
        super(wrapper, scanRecord, rssi);
        updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
        // Puts address at STARTING_ADDRESS and zeroes the counters, so the first programFlash call
        // is recognised as the start of an upload.
        resetState();
    }

    /**
     * The method creating a LegoBootLoaderV3Impl object
     * <p>
     * Returns a non null LegoBootLoaderV3Impl object after having invoked the private Constructor
     *
     * @param wrapper    The BluetoothDevice Wrapper
     * @param scanRecord The scan record identifying the device
     * @param rssi       The RSSI at creation time
     * @return LegoBootLoaderV3Impl
     */
    @NonNull
    public static LegoBootLoaderV3Impl deviceWithWrapper(AndroidBluetoothDeviceWrapper wrapper, @NonNull ScanRecord scanRecord, int rssi) {
        // The only way to create an instance, as the constructor is private.
        return new LegoBootLoaderV3Impl(wrapper, scanRecord, rssi);
    }

    @Override
    public void setName(final String newName) {

        LDSDKLogger.w("Setting name of boot loader device is not possible");

    }

    @Override
    public void setNetworkId(final int networkId) {

    }

    @Override
    @NonNull
    public LegoDevice.DeviceCompatibleProtocolSpecificationVersionType getCompatibleProtocolSpecification() {

        // The same value is passed to deviceInfo.isComplete when a GET_INFO reply is handled.
        return LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_BOOT_LOADER_V3X;

    }

    @Override
    protected void parseManufacturerData(@NonNull SparseArray<byte[]> manufacturerData) {

        // Only the entry under LEGO_MANUFACTURER_ID is read; advertisements without it change
        // nothing.
        byte[] parsedData = manufacturerData.get(LEGO_MANUFACTURER_ID);

        if (parsedData != null) {
            BootLoaderManufacturerDataDefinition bootLoaderManufacturerData = BootLoaderManufacturerDataDefinition.createFromData(parsedData);
            // A null result leaves hub kind and system type as they were.
            if (bootLoaderManufacturerData != null) {
                didUpdateHubKind(bootLoaderManufacturerData.getHubKind());
                didUpdateSystemType(bootLoaderManufacturerData.getSystemType());
            }
        }

    }

    @Override
    public void handleReadOrUpdatedCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {

        // Updates from any other service are logged and dropped.
        if (serviceDefinition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceServiceCharacteristic(characteristic);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Received update for unknown characteristic: %s", characteristic));
        }
    }

    @Override
    public void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {

        // A failed write is only logged; the steps below still run, so it is counted as progress
        // and the next packet is still sent.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to write value for characteristic %s with error %d", characteristic, status));
        }

        // Each completed write while flashing sends the next packet, so the upload moves one step
        // per acknowledged write.
        if (isFlashingFirmware) {
            writeCount++;
            if (totalCount != 0) {
                // The float product is cast before the integer division: with totalCount 3 and
                // writeCount 1, 100.0 becomes 100 and 100 / 3 gives 33.
                int currentPercentage = (int) (100f * writeCount) / totalCount;

                if (currentPercentage > percentageCompleted) {
                    percentageCompleted = currentPercentage;
                    LDSDKLogger.d(String.format(Locale.getDefault(), "Flashing Completed: %d%%", percentageCompleted));
                    onDidFlashFirmwareWithPercentageCallback(this,percentageCompleted);
                }
                // Once byteIndex has reached the end of the image this call does nothing, and the
                // chain goes on only from the device's PROGRAM_FLASH reply.
                programFlash();
            }
        }
    }


    @Override
    public void discoverCharacteristics(@NonNull BluetoothGattService service) {

         // This local shadows the serviceDefinition field; it is null for UUIDs
         // BluetoothServiceDefinition does not know.
         BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());

        if (serviceDefinition !=null ) {

            LDSDKLogger.d(String.format(Locale.getDefault(), "Did discover characteristics for %s", serviceDefinition.getServiceName()));

            LDSDKLogger.i(String.format(Locale.getDefault(),"%s successfully added",serviceDefinition.getServiceName()));


            if (BootLoaderServiceV3Definition.getInstance().matchesService(service) ) {
                // The cast relies on the definition found by UUID being the boot loader definition
                // whenever the boot loader service matches.
                BootLoaderServiceV3Definition bootLoaderService = (BootLoaderServiceV3Definition) serviceDefinition;
                deviceCharacteristic = BluetoothHelper.create(bootLoaderService.getDevice().getUuid(), service);

                if (deviceCharacteristic != null) {
                    // Notifications are turned on before GET_INFO is written because the reply
                    // arrives as a characteristic update.
                    setCharacteristicNotification(deviceCharacteristic, true);
                    // Starts interrogation; the GET_INFO reply fills in device info and may start
                    // a configured upload.
                    writeData(new byte[]{(byte) MessageTypeBootLoader.GET_INFO.getValue()});
                } else {
                    LDSDKLogger.e("BootLoader deviceCharacteristic is null!");
                }
            }

        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(),"Discovered characteristics for unknown service with UUID %s", service.getUuid().toString()));
        }
    }

    @Override
    public boolean isBootLoader() {
        return true;
    }

    @Override
    public void configureFlashOperation(byte[] firmwareData, LegoDeviceManager.FlashCompletionActions completionAction) {

        // During an upload, firmwareData, checksum and completionAction are left untouched, since
        // the running upload keeps reading them.
        if (isFlashingFirmware) {
            LDSDKLogger.w("Flashing is already in progress - ignoring request for setting firmware data");
        } else {
            this.completionAction = completionAction;
            this.firmwareData = firmwareData;

            // Odd lengths are padded, e.g. a 5-byte image becomes 6 bytes ending in 0xFF; the
            // padded length is what INITIATE_LOADER announces and what the final reply's byte
            // count must equal.
            if ((this.firmwareData.length & 1) == 1) {
                // Pad with one 0xFF byte so the data can be written in pairs
                ByteBuffer temp = ByteBuffer.allocate(firmwareData.length + 1);
                temp.put(firmwareData);
                temp.put((byte) 0xFF);
                this.firmwareData = temp.array();

                LDSDKLogger.d(String.format(Locale.getDefault(), "Received binary content corrected to be of even size: %d bytes", this.firmwareData.length));
            } else {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Received binary content of event size: %d bytes", this.firmwareData.length));
            }

            // Folded over the padded data: for bytes 0x01 and 0x02 it goes 0xFF ^ 0x01 = 0xFE,
            // then 0xFE ^ 0x02 = 0xFC.
            byte localChecksum = (byte) 0xFF;

            for (byte b : this.firmwareData) {
                localChecksum ^= b;
            }
            this.checksum = localChecksum;
        }

    }

    @Override
    public void startFlashing() {

        // Does nothing before configureFlashOperation. An empty image skips erasing and only sends
        // START_APP.
        if (firmwareData != null) {
            if (isFlashingFirmware) {
                LDSDKLogger.w("Flashing is already in progress - ignoring request for new flash procedure");
            } else if (firmwareData.length == 0) {
                setStartPointer();
            } else {
                eraseFlash();
            }
        }
    }

    @Override
    protected void resetState() {
        resetFlashProgrammingState();
    }

    /**
     * Returns the upload position to the start: address at STARTING_ADDRESS, index and counters
     * zero, flashing flag off. eraseFlash, initializeFlash and setStartPointer call it before
     * sending.
     */
    private void resetFlashProgrammingState() {
        isFlashingFirmware = false;
        percentageCompleted = 0;
        writeCount = 0;
        totalCount = 0;
        byteIndex = 0;
        address = STARTING_ADDRESS;
    }

    private void eraseFlash() {
        resetFlashProgrammingState();

        // First step of an upload; a zero status in the ERASE_FLASH reply leads to
        // initializeFlash.
        writeData(new byte[]{(byte) MessageTypeBootLoader.ERASE_FLASH.getValue()});
    }

    private void initializeFlash() {
        resetFlashProgrammingState();

        // Five bytes: the INITIATE_LOADER code and the image length as a little-endian 32-bit int,
        // e.g. a 30-byte image gives 44 1E 00 00 00.
        ByteBuffer initializationData = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        initializationData.put((byte) MessageTypeBootLoader.INITIATE_LOADER.getValue());
        initializationData.putInt(firmwareData.length);

        writeData(initializationData.array());
    }

    private void programFlash() {

        // After the last byte has gone out, further write completions call this with no effect.
        if (byteIndex < firmwareData.length) {
            // An address still at STARTING_ADDRESS marks the first packet, so the state is reset,
            // flashing is flagged and totalCount is set; a 30-byte image gives (30 + 13) / 14 = 3.
            if (address == STARTING_ADDRESS) {
                resetFlashProgrammingState();
                isFlashingFirmware = true;
                totalCount = (firmwareData.length + MAX_DATA_PAYLOAD_SIZE - 1) / MAX_DATA_PAYLOAD_SIZE;
            }

            // Sends a full 14-byte packet from byteIndex, so at least 14 unsent bytes are needed
            // here.
            writeProgramDataWithPayloadSize(MAX_DATA_PAYLOAD_SIZE);

            // The address moves by the full packet size before any tail packet, so the tail lands
            // right after it.
            address += MAX_DATA_PAYLOAD_SIZE;

            // When 14 or fewer bytes remain, they go out now as a shorter tail packet. For 30
            // bytes: the first call sends bytes 0–13 (14 < 16, no tail); the next sends 14–27, and
            // since 28 >= 16 the last 2 bytes follow. With 28 bytes, the first call sends both
            // packets.
            if (byteIndex >= (firmwareData.length - MAX_DATA_PAYLOAD_SIZE)) {
                int remainingBytesSize = firmwareData.length - byteIndex;
                if (remainingBytesSize > 0) {
                    writeProgramDataWithPayloadSize(remainingBytesSize);
                }
            }
        }
    }

    private void writeProgramDataWithPayloadSize(int payloadSize) {

        // Little-endian layout: command 0x22, length byte (payload + 4), 32-bit address, then the
        // data; a 14-byte payload gives 20 bytes.
        ByteBuffer prgDataBuffer = ByteBuffer.allocate(payloadSize + HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(prgDataBuffer, (MessageTypeBootLoader.PROGRAM_FLASH.getValue()));
        ByteUtils.putUnsignedByte(prgDataBuffer, payloadSize + ADDRESS_SIZE);
        prgDataBuffer.putInt(address);

        // Two bytes per step, so payloadSize must be even; even padding and an even packet size
        // keep every payload, tail included, even.
        for (int cnt = 0; cnt < payloadSize; cnt += 2) {
            prgDataBuffer.put(firmwareData[byteIndex++]);
            prgDataBuffer.put(firmwareData[byteIndex++]);
        }

        writeData(prgDataBuffer.array());
    }


    private void setStartPointer() {
        resetFlashProgrammingState();

        // Sends START_APP after clearing the upload state; used for empty images and after a
        // successful upload for every completion action but TURN_OFF.
        writeData(new byte[]{(byte) MessageTypeBootLoader.START_APP.getValue()});
    }

    @Override
    public void restartInBootMode() {
        LDSDKLogger.e("The boot loader cannot tell itself to start in boot loader mode!");
    }

    private void handleUpdatedDeviceServiceCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        // Only the device characteristic of the boot loader service is handled; other
        // characteristics are logged and ignored.
        if (serviceDefinition.getDevice().matchesCharacteristic(characteristic)) {

            ByteBuffer receivedMsgData = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            receivedMsgData.rewind();

            // Dispatches on the first byte of the value; an empty value yields UNKNOWN.
            switch (determineTypeFromBootLoaderData(characteristic.getValue())) {
                case UNKNOWN:
                    LegoMessage msg;
                    try {
                        // Data that is no boot loader reply is tried as a general LegoMessage, so
                        // error messages in that format can be reported.
                        msg = LegoMessage.parse(receivedMsgData.array());
                    } catch (Exception e) {
                        LDSDKLogger.e("Unparseable message: " + ByteUtils.toHexString(receivedMsgData.array()) +
                                "\n  Exception: " + e);
                        return;
                    }
                    // Only ERROR messages are acted on: they are parsed again as MessageError and
                    // passed to the error callback with the command id mapped to a
                    // LegoMessageType.
                    if (msg != null && msg.msgType==LegoMessageType.ERROR) {
                        MessageError err = (MessageError) MessageError.parse(receivedMsgData.array());
                        LDSDKLogger.e(String.format(Locale.getDefault(), "Received error message: Type: 0x%X ErrorType: %s Payload: %s",
                                err.commandID,err.errorType.name(), ByteUtils.toHexString(err.payload)));
                            callbackHelper.performDidExperienceError(this, err.errorType,
                                    ByteUtils.toHexString(err.payload),
                                    LegoMessageType.fromInteger(err.commandID));

                    } else {
                        LDSDKLogger.e("Encountered unknown boot loader message type in handleUpdatedDeviceServiceCharacteristic");
                    }
                    break;
                case GET_INFO:
                    // Bytes 1 to 4 hold the revision, as copyOfRange's end index is exclusive; an
                    // empty revision string keeps the stored one.
                    byte[] revisionData = Arrays.copyOfRange(receivedMsgData.array(), 1, 5);
                    String revision = Revision.createFromData(revisionData).toString();
                    if (!revision.isEmpty()) {
                        deviceInfo.setFirmwareRevisionString(revision);
                    }

                    // Byte 13 carries the system type, so the reply must be at least 14 bytes
                    // long.
                    didUpdateSystemType(SystemType.create(receivedMsgData.get(13)));

                    // Interrogation is marked finished once, when device info first becomes
                    // complete for the boot loader protocol.
                    if (deviceInfo.isComplete(LegoDevice.DeviceCompatibleProtocolSpecificationVersionType.DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_BOOT_LOADER_V3X) && !isInterrogationFinished()) {
                        setInterrogationFinished();
                    }

                    // An upload configured before connecting starts here, after interrogation; the
                    // empty array left by a finished upload keeps it from starting again.
                    if ( firmwareData != null && firmwareData.length > 0 ) {
                        startFlashing();
                    }

                    break;

                case INITIATE_LOADER:
                    // Byte 1 is the status: any non-zero value ends the upload with a
                    // BLUETOOTH_FIRMWARE_UPDATE error, zero starts sending packets.
                    int errorCode = receivedMsgData.get(1);
                    if (errorCode != 0) {
                        String errorMessage = "Initialization of boot loader failed!";
                        LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, errorMessage);
                        onDidCompleteFlashing(this, error);
                    } else {
                        programFlash();
                    }
                    break;
                case PROGRAM_FLASH:
                    // Final reply: byte 1 is the device's checksum, bytes 2 to 5 a little-endian
                    // byte count. The checksum is compared as a signed byte on both sides, so
                    // widening does not change the result.
                    int receivedCheckSum = receivedMsgData.get(1);
                    long receivedByteCount = receivedMsgData.getInt(2);

                    if (receivedCheckSum == checksum && receivedByteCount == firmwareData.length) {
                        onDidCompleteFlashing(this, null);

                        // TURN_OFF sends DISCONNECT; every other action, NOT_CONFIGURED included,
                        // sends START_APP.
                        switch (completionAction) {
                            case TURN_OFF:
                                this.disconnect();
                                break;
                            case ADVERTISE_AND_AUTO_CONNECT:
                                setStartPointer();
                                break;
                            case ADVERTISE_NEW_IMAGE:
                                setStartPointer();
                                break;
                            case NOT_CONFIGURED:
                                LDSDKLogger.e("Completed flashing with no completion action set! Will advertise new image");
                                setStartPointer();
                                break;
                        }

                    } else {
                        String errorMessage = "Invalid checksum!";
                        LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, errorMessage);
                        onDidCompleteFlashing(this, error);
                    }
                    // Runs after success and failure alike, so a later GET_INFO reply or
                    // startFlashing call does not send this image again.
                    firmwareData = new byte[0];
                    completionAction = LegoDeviceManager.FlashCompletionActions.NOT_CONFIGURED;
                    break;
                case ERASE_FLASH:
                    // A non-zero status reports a failed erase; zero goes on with INITIATE_LOADER.
                    errorCode = receivedMsgData.get(1);
                    if (errorCode != 0) {
                        String errorMessage = "Erasing the old firmware failed!";
                        LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, errorMessage);
                        onDidCompleteFlashing(this, error);
                    } else {
                        initializeFlash();
                    }
                    break;
                default:
                    break;
            }

            receivedMsgData.clear();
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Received updated value for unknown characteristic %s", characteristic));
        }
    }

    @NonNull
    private MessageTypeBootLoader determineTypeFromBootLoaderData(@NonNull byte[] data) {

        MessageTypeBootLoader messageType = MessageTypeBootLoader.UNKNOWN;

        // data[0] is a signed byte, so codes of 0x80 and above reach fromInteger as negative
        // numbers and end in its default branch, which also returns UNKNOWN.
        if (data.length > 0) {
            messageType = MessageTypeBootLoader.fromInteger(data[0]);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Could not determine message type from boot loader characteristic data: %s", new String(data, StandardCharsets.UTF_8)));
        }
        return messageType;
    }

    /**
     * Method used to write the data to the Boot Loader. The actual writing is queued through addWriteOfCharacteristicToQueue.
     *
     * @param data the data to write
     */
    private void writeData(byte[] data) {

        // Every command goes through this queue as a write without response, on the characteristic
        // found by discoverCharacteristics.
        addWriteOfCharacteristicToQueue(deviceCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    }


    @Override
    public void enableValueUpdates(boolean enable, LegoDevice.DeviceValueEnableUpdateType type) {
        // Value updates, value resets and switching off only log a warning on this device.
        LDSDKLogger.w("This way of enabling/disabling value updates is not supported for the V.3.x Boot Loader");
    }

    @Override
    public void updateValue(LegoDevice.DeviceValueUpdateType type) {
        LDSDKLogger.w("This way of requesting value updates is not supported the V.3.x Boot Loader");
    }

    @Override
    public void resetValue(LegoDevice.DeviceValueResetType type) {
        LDSDKLogger.w("This way of resetting values is not supported the V.3.x Boot Loader");
    }

    @Override
    public void switchOff() {
        LDSDKLogger.w("This way of turning off the device is not supported the V.3.x Boot Loader");
    }

    @Override
    public void disconnect() {
        // Set before the DISCONNECT command is queued, so it already holds when the link drops.
        userInitiatedDisconnect = true;
        writeData(new byte[]{(byte) MessageTypeBootLoader.DISCONNECT.getValue()});
    }

    @Override
    public void activateBusyIndication(boolean activate) {

        LDSDKLogger.w("Busy Indication is not supported on the V.3.x Boot Loader");

    }



}
