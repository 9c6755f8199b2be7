/*
 * Implements the V2 IO service over Bluetooth GATT. Commands are written to an input-command or
 * output-command characteristic through the device's write queue, and notifications from the
 * input-format and input-value characteristics are parsed here. The factory bluetoothIO looks up
 * all four characteristics and builds an instance that turns on notifications for the two input
 * characteristics. Received input formats are cached per port and then used to cut input-value
 * notifications into per-port byte arrays for callbackHelper. A value for a port can be parsed
 * only after a format with the same revision has arrived for that port. Otherwise a format read is
 * requested and the value is dropped.
 */
package dk.alnolin.devicesdk.bluetooth.V2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.IOServiceV2Definition;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputCommand;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.OutputCommand;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Class containing convenience functions and handling of callbacks to the user for the V2.x IO Characteristics.
 */
public class BluetoothIOV2 extends IO {
    /**
     * Supplies the characteristic definitions that handleUpdatedInputServiceCharacteristic matches
     * incoming notifications against.
     */
    private final IOServiceV2Definition serviceDefinition;
    /**
     * Target of every input command: value reads, input format reads and input format writes.
     */
    private final BluetoothGattCharacteristic inputCommandCharacteristic;
    /**
     * Target of every output command, including the raw writes made by writeData and
     * resetStateForPortID.
     */
    private final BluetoothGattCharacteristic outputCommandCharacteristic;
    /**
     * Last input format received for each port ID. Every entry shares one revision, because a
     * format with a new revision clears the cache before it is added. handleUpdatedInputValueData
     * reads this cache to learn how many bytes each port's value takes.
     */
    private final SparseArray<InputFormat> inputFormats = new SparseArray<>();

    /**
     * Private, so instances come only from bluetoothIO, which has already checked that all four
     * characteristics exist. The two command characteristics are only written, so they are kept in
     * fields, while the two input characteristics get notifications enabled instead.
     */
    private BluetoothIOV2(LegoBluetoothDevice associatedDevice, IOServiceV2Definition definition, BluetoothGattCharacteristic inputValueCharacteristic, BluetoothGattCharacteristic inputFormatCharacteristic, BluetoothGattCharacteristic inputCommandCharacteristic, BluetoothGattCharacteristic outputCommandCharacteristic) {
        this.serviceDefinition = definition;
        this.inputCommandCharacteristic = inputCommandCharacteristic;
        this.outputCommandCharacteristic = outputCommandCharacteristic;

        // This inherited field must be set before the two notification calls below, because both
        // go through it.
        this.associatedDevice = associatedDevice;
        this.associatedDevice.setCharacteristicNotification(inputValueCharacteristic, true);
        this.associatedDevice.setCharacteristicNotification(inputFormatCharacteristic, true);
    }

    /**
     * Initializes an instance of BluetoothIO for the corresponding service for the device.
     *
     * @param service The service to initialize the IO characteristics with.
     *
     * @return A new instance of BluetoothIO.
     */
    @Nullable
    public static BluetoothIOV2 bluetoothIO(@NonNull final BluetoothGattService service, @NonNull final LegoBluetoothDevice associatedDevice) {
        final IOServiceV2Definition serviceDefinition = IOServiceV2Definition.getInstance();

        // Each characteristic is looked up by its UUID within the given service, and any of the
        // four lookups may come back null.
        final BluetoothGattCharacteristic inputValueCharacteristic = BluetoothHelper.create(serviceDefinition.getInputValue().getUuid(), service);
        final BluetoothGattCharacteristic inputFormatCharacteristic = BluetoothHelper.create(serviceDefinition.getInputFormat().getUuid(), service);
        final BluetoothGattCharacteristic inputCommandCharacteristic = BluetoothHelper.create(serviceDefinition.getInputCommand().getUuid(), service);
        final BluetoothGattCharacteristic outputCommandCharacteristic = BluetoothHelper.create(serviceDefinition.getOutputCommand().getUuid(), service);

        // If any characteristic is missing, no instance is built and no notifications are enabled,
        // so callers must handle a null result.
        if (inputValueCharacteristic == null || inputFormatCharacteristic == null || inputCommandCharacteristic == null || outputCommandCharacteristic == null) {
            LDSDKLogger.e("IOService missing mandatory characteristic");
            return null;
        }

        return new BluetoothIOV2(associatedDevice, serviceDefinition, inputValueCharacteristic, inputFormatCharacteristic, inputCommandCharacteristic, outputCommandCharacteristic);
    }

    @Override
    public void readValueForPortID(final int portID) {
        // Only sends the request; the value itself arrives later as an input-value notification
        // and is parsed in handleUpdatedInputValueData.
        final InputCommand command = InputCommand.commandReadValue(portID);
        writeInputCommand(command);
    }

    @Override
    public void resetStateForPortID(final int portID) {
        // Sends a fixed three-byte payload as a direct write-through on the output characteristic
        // via writeData, not as an input command.
        final byte[] data = new byte[] { 0x44, 0x11, (byte) 0xAA };
        writeData(data, portID);
    }

    @Override
    public void writeInputFormat(@NonNull final InputFormat inputFormat, final int portID) {
        // Sets the port's input format on the device; the cache here is updated only when the
        // device reports the format back through a notification.
        final InputCommand command = InputCommand.commandWriteInputFormat(inputFormat, portID);
        writeInputCommand(command);
    }

    @Override
    public void readInputFormat(final int portID) {
        final InputCommand command = InputCommand.commandReadInputFormat(portID);
        writeInputCommand(command);
    }

    /**
     * Shared by every input command. Each write is queued without a response, so the success
     * callback below only logs and no reply is expected here.
     */
    private void writeInputCommand(@NonNull final InputCommand command) {
        LDSDKLogger.v(String.format(Locale.getDefault(), "Writing Input Command: %s", ByteUtils.toHexString(command.getData())));
        associatedDevice.addWriteOfCharacteristicToQueue(inputCommandCharacteristic, command.getData(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * @see IO#writeMotorPower(int, int)
     */
    @Override
    public void writeMotorPower(final int power, final int portID) {
        // the sign of the power specifies the direction
        final boolean clockwise = power >= 0;
        // Example: power -40 gives clockwise false, magnitude 40, correctedPower -40. For every
        // int the value passed on equals power, so the sign still carries the direction.
        final int magnitude = Math.abs(power);

        final int correctedPower = clockwise ? magnitude : -magnitude;

        final OutputCommand outputCommand = OutputCommand.commandWriteMotorPower(correctedPower, portID);
        writeOutputCommand(outputCommand);
    }

    /**
     * @see IO#writePiezoToneFrequency(int, int, int)
     */

    @Override
    public void writePiezoToneFrequency(final int frequency, final int duration, final int portID) {
        // The log line after queuing shows the encoded command bytes, not the caller's arguments.
        final OutputCommand outputCommand = OutputCommand.commandWritePiezoToneFrequency(frequency, duration, portID);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Writing piezo tone play command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * @see IO#writePiezoToneStop(int)
     */

    @Override
    public void writePiezoToneStop(final int portID) {
        final OutputCommand outputCommand = OutputCommand.commandWritePiezoToneStop(portID);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Writing piezo tone stop command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * @see IO#writeColor(int, int, int, int)
     */

    @Override
    public void writeColor(final int red, final int green, final int blue, final int portID) {
        final OutputCommand outputCommand = OutputCommand.commandWriteRGBLight(red, green, blue, portID);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Writing RGB command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    @Override
    public void writeColorIndex(final int index, final int portID) {
        final OutputCommand outputCommand = OutputCommand.commandWriteRGBLightIndex(index, portID);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Writing RGB Index command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    @Override
    public void writeData(@NonNull final byte[] data, final int portID) {
        // Wraps the caller's bytes together with the port ID in a direct write-through command.
        // The logged bytes are this wrapped form.
        final OutputCommand outputCommand = OutputCommand.commandWithDirectWriteThroughData(data, portID);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Direct write with data: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Shared by every output command. All output writes use the same characteristic and are queued
     * without a response.
     */
    private void writeOutputCommand(@NonNull final OutputCommand command) {
        associatedDevice.addWriteOfCharacteristicToQueue(outputCommandCharacteristic, command.getData(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Will be called when a write response is received from a characteristic belonging to the IOService.
     *
     * @param characteristic The Characteristic to handle.
     * @param error The error returned (if any).
     */
    public void handleWriteResponseFromIOServiceWithCharacteristic(@NonNull final BluetoothGattCharacteristic characteristic, @Nullable final LDSDKError error) {
        // Only logs the outcome. Neither success nor failure is passed on to callbackHelper.
        if (error == null) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Did write data %s", ByteUtils.toHexString(characteristic.getValue())));
        } else {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to write data for characteristic %s", characteristic.toString()));
        }
    }

    /**
     * Routes a notification by comparing the characteristic with the service definition, checking
     * the format characteristic first. Notifications from any other characteristic are ignored.
     */
    public void handleUpdatedInputServiceCharacteristic(@NonNull final BluetoothGattCharacteristic characteristic) {
        if (serviceDefinition.getInputFormat().matchesCharacteristic(characteristic)) {
            handleUpdatedInputFormatData(characteristic.getValue());

        } else if (serviceDefinition.getInputValue().matchesCharacteristic(characteristic)) {
            handleUpdatedInputValueData(characteristic.getValue());

        }
    }

    private void handleUpdatedInputFormatData(@NonNull final byte[] data) {
        // A null result from parsing leaves the cache untouched and fires no callback.
        final InputFormat format = InputFormat.inputFormatFromV2Data(data);

        if (format != null) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Did receive Input Format: %s", format.toString()));

            // if the revision number is different from our current list of input formats, rebuild the set from scratch
            // (as any previous information is most likely invalid)
            if (inputFormats.size() > 0) {
                // Any single entry is enough for the comparison, because all cached formats share
                // one revision. Example: the cache holds revision 1 for ports 1 and 2, and a
                // revision 2 format for port 1 arrives. The cache is cleared and then holds only
                // port 1 at revision 2.
                final InputFormat anyFormat = inputFormats.valueAt(0);
                if (anyFormat.getRevision() != format.getRevision()) {
                    inputFormats.clear();
                }
            }

            // SparseArray.append replaces an existing entry for the same port, so each port keeps
            // only its latest format.
            inputFormats.append(format.getPortID(), format);

            // Fires for every parsed format, even one identical to the cached entry. The cache is
            // already updated at this point.
            callbackHelper.performDidReceiveInputFormatCallback(this, format);
        }
    }

    private void handleUpdatedInputValueData(@NonNull final byte[] data) {
        final SparseArray<byte[]> idToValue = new SparseArray<>();
        final ByteBuffer dataBuffer = ByteBuffer.wrap(data);

        // The notification starts with one revision byte. It is followed by one or more blocks,
        // each a port ID byte and then that port's value, whose length comes from the cached
        // format. Example: the bytes are revision 3, port 1 with 2 bytes, then port 2 with 4
        // bytes, and both cached formats are revision 3 with those sizes. Port 1's value is read
        // first, leaving the position at 4. Port 2's value is read next, leaving the position at
        // 9, which equals the capacity, so the loop ends.
        final int valueFormatRevision = ByteUtils.getUnsignedByte(dataBuffer);

        boolean hasMoreValues = true;

        while (hasMoreValues) {
            final int valuePortID = ByteUtils.getUnsignedByte(dataBuffer);
            final InputFormat format = inputFormats.get(valuePortID);

            // With no cached formats no value length is known. A format read is requested for this
            // port and the rest of the notification is dropped.
            if (inputFormats.size() == 0) {
                LDSDKLogger.d("Cannot parse value - has not yet received any Input Format from device");
                readInputFormat(valuePortID);
                break;
            }

            // Without a format for this port the boundary of its value is unknown, so this value
            // and every block after it are dropped. No format read is requested in this case.
            if (format == null) {
                LDSDKLogger.d(String.format(Locale.getDefault(), "No known Input Format for input with PortID %d", valuePortID));
                break;
            }

            // A stale format could give the wrong length. A new format is requested, and values
            // already delivered from earlier blocks in this notification stand.
            if (format.getRevision() != valueFormatRevision) {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Format revision %d in received value does not match last received Input Format revision %d", valueFormatRevision, format.getRevision()));
                readInputFormat(valuePortID);
                break;
            }

            final byte[] value = new byte[format.getNumberOfBytes()];

            // If fewer bytes remain than the format states, ByteBuffer.get throws
            // BufferUnderflowException rather than returning a short value.
            dataBuffer.get(value, 0, format.getNumberOfBytes());

            idToValue.append(valuePortID, value);
            // The callback receives a fresh array per block, holding only this port's bytes.
            callbackHelper.performDidReceiveValueDataCallback(this, valuePortID, value);
            // The capacity equals the length of the wrapped array, so the loop ends once every
            // byte has been consumed.
            if (dataBuffer.position() >= dataBuffer.capacity()) {
                hasMoreValues = false;
            }
        }
    }

    /**
     * This method and all the overrides below it are V3 commands. Each one only logs a warning and
     * writes nothing, whatever the arguments.
     */
    @Override
    public void writeMotorAccelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorDecelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorEncoderPreset(int motorOnePreset, int motorTwoPreset, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeed(int speed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeed(int motorOneSpeed, int motorTwoSpeed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedForDegrees(int speed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedForDegrees(int motorOneSpeed, int motorTwoSpeed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorPower(int motorOnePower, int motorTwoPower, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorPower(int power, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedForTime(int speed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedForTime(int motorOneSpeed, int motorTwoSpeed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedToPos(int speed, int pos, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeMotorSpeedToPos(int speed, int posMotorOne, int posMotorTwo, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeColor(int red, int green, int blue, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeColorIndex(int colorIndex, int outputMode, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeData(byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeDirectForMode(int mode, byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    /**
     * The combined input format setup steps have no V2 equivalent here. Calling them in any order
     * changes no state.
     */
    @Override
    public void writeInitiateCombinedInputFormatSetup(int portID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeCombinedInputFormatSetupForCombinationIndex(int combinationIndex, ArrayList<Integer> modeDataSetConfigurations, int portID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(boolean enableMultiUpdate, int portID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeResetCombinedInputFormatSetup(int portID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeFirmwareUpdateRestartInBootMode() {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    /**
     * Hub property and alert requests log a warning and send nothing, so no matching updates will
     * arrive for these devices.
     */
    @Override
    public void writeEnableHubPropertyUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType type) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeEnableHubAlertUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType type) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeRequestHubPropertyUpdate(LegoDevice.DeviceValueUpdateType type) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeRequestHubAlertUpdate(LegoDevice.DeviceValueUpdateType type) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeRequestHubPropertyReset(LegoDevice.DeviceValueResetType type) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeAction(HubAction action) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    /**
     * Behavior activation and deactivation are likewise no-ops apart from the warning.
     */
    @Override
    public void writeActivateBehaviorNo(int behavior, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }

    @Override
    public void writeDeactivateActiveBehavior(int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        LDSDKLogger.w("Unsupported for V.2.x compatible devices!");
    }
}
