/*
 * Translates the generic IO requests of the device layer into hub protocol messages and writes
 * them to one device characteristic. Port output commands (motor, light and raw writes) are built
 * as byte payloads and pass through writeCommandMessage into a local queue. That queue hands each
 * one to the shared PortOutputCommandTrackerManager, which runs the characteristic write and
 * reports completion, readiness and buffer-full events back through the listener methods at the
 * end. Other messages (hub properties, alerts, actions, input format setup) skip that queue and go
 * straight to the device write queue. Incoming input-format and value messages arrive at the
 * handle methods, which keep the last single input format per port so later value messages can be
 * length-checked before callbackHelper receives them.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlertOperation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubPropertyOperation;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessage;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageFirmwareBootMode;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAction;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessageHubProperty;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInformationRequest;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSetupCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSetupSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortInputFormatSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortOutputCommand;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueCombined;
import dk.alnolin.devicesdk.bluetooth.V3.messages.MessagePortValueSingle;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortInformationType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortInputFormatSetupCombinedSubCommandTypeEnum;
import dk.alnolin.devicesdk.bluetooth.V3.messages.PortOutputCommandSubCommandTypeEnum;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.MotorWithTacho;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the IO channel for one connected device and as a listener for both the command tracker
 * and the GATT helper, so command results and device events flow back into the same object that
 * sent them.
 */
@SuppressWarnings("WeakerAccess")
public class BluetoothIOV3 extends IO implements PortOutputCommandTrackerCallbackListener, BluetoothGattHelperListener {
    /**
     * Last single input format received per port ID. handlePortInputFormatSingleMessage fills it
     * and handlePortInputValueSingleMessage reads it; combined formats are not stored here.
     */
    private final SparseArray<InputFormat> inputFormats = new SparseArray<>();
    /**
     * Pending port output commands, newest at index 0 and oldest at the end, so taking from the
     * last index gives first-in, first-out order. Access goes through the synchronized
     * queueCommand and writeNextOutputMessageFromCommandQueue.
     */
    private final List<OutputCommandQueueItem> outputCommandQueue = new ArrayList<>();
    /**
     * The one characteristic every outgoing message is written to; notifications on it are enabled
     * in the constructor.
     */
    private final BluetoothGattCharacteristic deviceCharacteristic;

    /**
     * Creates an instance only if the service exposes the device characteristic named by the V3
     * service definition; otherwise it logs an error and returns null, so callers must check the
     * result before use.
     */
    @SuppressWarnings("WeakerAccess")
    /* package */  static BluetoothIOV3 bluetoothIO(@NonNull BluetoothGattService service, @NonNull LegoBluetoothDevice associatedDevice) {
        DeviceServiceV3Definition serviceDefinition = DeviceServiceV3Definition.getInstance();

        BluetoothGattCharacteristic deviceCharacteristic = BluetoothHelper.create(serviceDefinition.getDevice().getUuid(), service);

        if (deviceCharacteristic == null) {
            LDSDKLogger.e("IOService missing mandatory characteristic");

            return null;
        } else {
            return new BluetoothIOV3(associatedDevice, deviceCharacteristic);
        }
    }

    /**
     * Wiring happens here rather than lazily: notifications are switched on for the
     * characteristic, and the instance registers itself for tracker callbacks. Without that
     * registration, onCommandCompleted, onReadyForNextCommand and onBufferFull would never reach
     * callbackHelper.
     */
    private BluetoothIOV3(LegoBluetoothDevice associatedDevice, BluetoothGattCharacteristic deviceCharacteristic) {
        this.deviceCharacteristic = deviceCharacteristic;
        this.associatedDevice = associatedDevice;
        this.associatedDevice.setCharacteristicNotification(deviceCharacteristic, true);

        // Only the V3 device implementation offers the GATT helper listener hook; other device
        // types are used without it.
        if (associatedDevice instanceof LegoBluetoothDeviceV3Impl) {
            ((LegoBluetoothDeviceV3Impl) this.associatedDevice).setBluetoothGattHelperListener(this);
        }

        PortOutputCommandTrackerManager.getInstance().registerCallbackListener(this);
    }

    /**
     * Sends a port information request of type VALUE for the port; the answer comes back
     * asynchronously as a value message, not as a return value.
     */
    @Override
    public void readValueForPortID(int portID) {
        writeMessage(new MessagePortInformationRequest(0, portID, PortInformationType.VALUE));
    }

    /**
     * Sends a fixed three-byte payload to the port as a direct write, using the defaults of the
     * two-argument writeData (execute immediately, command ID 0).
     */
    @Override
    public void resetStateForPortID(int portID) {
        writeData(ByteUtils.fromHexString("4411AA"), portID);
    }

    /**
     * Payload is 3 bytes: the duration as a little-endian 16-bit value followed by the profile
     * number as one unsigned byte. For example, 500 and profile 1 give F4 01 01. Durations above
     * 65535 lose their high bits in the short cast.
     */
    @Override
    public void writeMotorAccelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putShort((short)duration);
        ByteUtils.putUnsignedByte(dataBuffer, profileNo);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.SET_ACC_TIME, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Same 3-byte layout as the acceleration command (little-endian 16-bit duration, then one
     * profile byte), sent under the SET_DEC_TIME sub-command.
     */
    @Override
    public void writeMotorDecelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putShort((short) duration);
        ByteUtils.putUnsignedByte(dataBuffer, profileNo);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.SET_DEC_TIME, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is two little-endian 32-bit presets, motor one first, 8 bytes in all. A preset of
     * 360 is written as 68 01 00 00.
     */
    @Override
    public void writeMotorEncoderPreset(int motorOnePreset, int motorTwoPreset, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putInt(motorOnePreset);
        dataBuffer.putInt(motorTwoPreset);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.PRESET_ENCODER_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Each power value is cast to a single signed byte, motor one first. For example, -100 becomes
     * 0x9C and 100 becomes 0x64; values outside -128..127 wrap.
     */
    @Override
    public void writeMotorPower(int motorOnePower, int motorTwoPower, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.put((byte) motorOnePower);
        dataBuffer.put((byte) motorTwoPower);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_POWER_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Single-motor power goes through writeDirectForMode with the POWER mode of a tacho motor, so
     * the final payload is the mode byte followed by one power byte.
     */
    @Override
    public void writeMotorPower(int power, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(1);

        dataBuffer.put((byte) power);

        writeDirectForMode(MotorWithTacho.MotorWithTachoMode.POWER.getValue(), dataBuffer.array(), portID, executeImmediately, requestFeedback, commandID);
    }

    /**
     * Payload is 3 single bytes: speed, max power, profile configuration. The buffer has no byte
     * order set because only single bytes are written.
     */
    @Override
    public void writeMotorSpeed(int speed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(3);

        dataBuffer.put((byte) speed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is 4 single bytes: speed of motor one, speed of motor two, max power, profile
     * configuration.
     */
    @Override
    public void writeMotorSpeed(int motorOneSpeed, int motorTwoSpeed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(4);

        dataBuffer.put((byte) motorOneSpeed);
        dataBuffer.put((byte) motorTwoSpeed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is 8 bytes: degrees as a little-endian 32-bit value, then speed, max power, end
     * state and profile configuration as single bytes. Note that end state comes before profile
     * configuration, unlike the order of the parameters. For example, 90 degrees at speed 50
     * starts 5A 00 00 00 32.
     */
    @Override
    public void writeMotorSpeedForDegrees(int speed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putInt(degrees);
        dataBuffer.put((byte) speed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED_FOR_DEGREES, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Same layout as the single-motor version with a second speed byte inserted, 9 bytes: degrees
     * (4), speed one, speed two, max power, end state, profile configuration.
     */
    @Override
    public void writeMotorSpeedForDegrees(int motorOneSpeed, int motorTwoSpeed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putInt(degrees);
        dataBuffer.put((byte) motorOneSpeed);
        dataBuffer.put((byte) motorTwoSpeed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED_FOR_DEGREES_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is 6 bytes: milliseconds as an unsigned little-endian 16-bit value, then speed, max
     * power, end state and profile configuration. The 6-byte buffer leaves two bytes for the
     * duration, so 1000 ms is written as E8 03.
     */
    @Override
    public void writeMotorSpeedForTime(int speed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedShort(dataBuffer, milliseconds);
        dataBuffer.put((byte) speed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.SPEED_FOR_TIME, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Two-motor variant of speed-for-time: 7 bytes, with motor one and motor two speeds following
     * the 2-byte duration.
     */
    @Override
    public void writeMotorSpeedForTime(int motorOneSpeed, int motorTwoSpeed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedShort(dataBuffer, milliseconds);
        dataBuffer.put((byte) motorOneSpeed);
        dataBuffer.put((byte) motorTwoSpeed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.SPEED_FOR_TIME_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is 8 bytes: the absolute target position as a little-endian 32-bit value, then
     * speed, max power, end state and profile configuration.
     */
    @Override
    public void writeMotorSpeedToPos(int speed, int pos, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putInt(pos);

        dataBuffer.put((byte) speed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED_GOTO_ABSOLUTE_POSITION, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Payload is 12 bytes: two little-endian 32-bit positions (motor one, then motor two),
     * followed by the shared speed, max power, end state and profile configuration bytes.
     */
    @Override
    public void writeMotorSpeedToPos(int speed, int posMotorOne, int posMotorTwo, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.putInt(posMotorOne);
        dataBuffer.putInt(posMotorTwo);

        dataBuffer.put((byte) speed);
        dataBuffer.put((byte) maxPower);
        dataBuffer.put((byte) endState);
        dataBuffer.put((byte) profileConfig);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.START_SPEED_GOTO_ABSOLUTE_POSITION_MOTOR_ONE_AND_TWO, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Red, green and blue each go in as one unsigned byte. writeDirectForMode then puts the
     * absolute RGB mode byte in front, so the command payload is 4 bytes: mode, R, G, B.
     */
    @Override
    public void writeColor(int red, int green, int blue, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(dataBuffer, red);
        ByteUtils.putUnsignedByte(dataBuffer, green);
        ByteUtils.putUnsignedByte(dataBuffer, blue);

        writeDirectForMode(RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(), dataBuffer.array(), portID, executeImmediately, requestFeedback, commandID);
    }

    /**
     * The caller chooses the output mode here, unlike the two-argument writeColorIndex, which
     * always uses the discrete RGB mode. The payload is the mode byte followed by the index byte.
     */
    @Override
    public void writeColorIndex(int colorIndex, int outputMode, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(dataBuffer, colorIndex);

        writeDirectForMode(outputMode, dataBuffer.array(), portID, executeImmediately, requestFeedback, commandID);
    }

    /**
     * Convenience form: execute immediately, command ID 0. Because writeCommandMessage keeps a
     * command ID only for feedback completion, the 0 may become -1 before queueing.
     */
    @Override
    public void writeData(@NonNull byte[] data, int portID) {
        this.writeData(data, portID, true, false, 0);
    }

    /**
     * Copies the caller's bytes unchanged into a DIRECT_WRITE command; no mode byte is added, in
     * contrast to writeDirectForMode.
     */
    @Override
    public void writeData(@NonNull byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(data.length).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.put(data);

        MessagePortOutputCommand msg = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.DIRECT_WRITE, dataBuffer.array());

        writeCommandMessage(msg, commandID);
    }

    /**
     * Builds a payload one byte longer than the data, with the mode as the first unsigned byte.
     * For example, mode 0 with data {0x32} gives 00 32. Most of the motor and light methods above
     * funnel into this.
     */
    @Override
    public void writeDirectForMode(int mode, @NonNull byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(data.length + 1).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(dataBuffer, mode);

        dataBuffer.put(data);

        MessagePortOutputCommand msg = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.DIRECT_MODE_WRITE, dataBuffer.array());

        writeCommandMessage(msg, commandID);
    }

    /**
     * First step of combined input format setup: sends the LOCK sub-command with an empty payload.
     * This class keeps no state between the setup calls, so the caller must keep the lock, set,
     * unlock order.
     */
    @Override
    public void writeInitiateCombinedInputFormatSetup(int portID) {
        writeMessage(new MessagePortInputFormatSetupCombined(0, portID, PortInputFormatSetupCombinedSubCommandTypeEnum.LOCK, new byte[0]));
    }

    /**
     * Payload is the combination index followed by one byte per mode/data-set entry, each
     * truncated to 8 bits. For example, index 1 with entries [0x00, 0x10] gives 01 00 10; an empty
     * list sends only the index byte.
     */
    @Override
    public void writeCombinedInputFormatSetupForCombinationIndex(int combinationIndex, @NonNull ArrayList<Integer> modeDataSetConfigurations, int portID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(modeDataSetConfigurations.size() + 1).order(ByteOrder.LITTLE_ENDIAN);

        dataBuffer.put((byte) combinationIndex);

        for (int modeDataSet : modeDataSetConfigurations) {
            dataBuffer.put((byte) modeDataSet);
        }

        writeMessage(new MessagePortInputFormatSetupCombined(0, portID, PortInputFormatSetupCombinedSubCommandTypeEnum.SET_MODE_AND_DATA, dataBuffer.array()));
    }

    /**
     * Ends the setup with one of two unlock sub-commands, chosen by the flag: multi-update enabled
     * or disabled. The payload is empty in both cases.
     */
    @Override
    public void writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(boolean enableMultiUpdate, int portID) {
        writeMessage(new MessagePortInputFormatSetupCombined(0, portID, enableMultiUpdate ? PortInputFormatSetupCombinedSubCommandTypeEnum.UNLOCK_AND_START_MULTI_UPDATE_ENABLED : PortInputFormatSetupCombinedSubCommandTypeEnum.UNLOCK_AND_START_MULTI_UPDATE_DISABLED, new byte[0]));
    }

    /**
     * Sends the RESET sub-command for the port's combined input format setup.
     */
    @Override
    public void writeResetCombinedInputFormatSetup(int portID) {
        writeMessage(new MessagePortInputFormatSetupCombined(0, portID, PortInputFormatSetupCombinedSubCommandTypeEnum.RESET, new byte[0]));
    }

    /**
     * The boot mode message carries the safety bytes produced by MessageUtils; it goes directly to
     * the write queue, not through the command tracker.
     */
    @Override
    public void writeFirmwareUpdateRestartInBootMode() {
        writeMessage(new MessageFirmwareBootMode(0, MessageUtils.generateBootModeSafetyData()));
    }

    /**
     * Mode, delta interval and notification flag are taken from the given format. The stored
     * inputFormats entry is not updated here; it changes only when the device reports the format
     * back.
     */
    @Override
    public void writeInputFormat(@NonNull InputFormat inputFormat, int portID) {
        writeMessage(new MessagePortInputFormatSetupSingle(0, portID, inputFormat.getMode(), inputFormat.getDeltaInterval(), inputFormat.isNotificationsEnabled()));
    }

    /**
     * There is no read request for input formats in this protocol version, so the call only logs a
     * warning and sends nothing.
     */
    @Override
    public void readInputFormat(int portID) {
        LDSDKLogger.w("Reading of InputFormat not supported in V.3.x");
    }

    /**
     * Power is cast to one signed byte and sent in tacho-motor POWER mode, executed immediately
     * with command ID 0.
     */
    @Override
    public void writeMotorPower(int power, int portID) {
        writeDirectForMode(MotorWithTacho.MotorWithTachoMode.POWER.getValue(), new byte[]{(byte) power}, portID, true, false, 0);
    }

    /**
     * Piezo tone requests are accepted but ignored, apart from a warning log.
     */
    @Override
    public void writePiezoToneFrequency(int frequency, int duration, int portID) {
        LDSDKLogger.w("Piezo commands are not supported in V.3.x of the LEGO BLE SDK");
    }

    /**
     * Like the tone request, stopping a tone only logs a warning.
     */
    @Override
    public void writePiezoToneStop(int portID) {
        LDSDKLogger.w("Piezo commands are not supported in V.3.x of the LEGO BLE SDK");
    }

    /**
     * Same 4-byte result as the full writeColor (absolute RGB mode byte, then R, G, B), with
     * immediate execution and command ID 0.
     */
    @Override
    public void writeColor(int red, int green, int blue, int portID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(3);

        ByteUtils.putUnsignedByte(dataBuffer, red);
        ByteUtils.putUnsignedByte(dataBuffer, green);
        ByteUtils.putUnsignedByte(dataBuffer, blue);

        writeDirectForMode(RGBLight.RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(), dataBuffer.array(), portID, true, false, 0);
    }

    /**
     * The index is sent in the discrete RGB light mode, so the payload is that mode byte followed
     * by the index as one unsigned byte.
     */
    @Override
    public void writeColorIndex(int index, int portID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(1);

        ByteUtils.putUnsignedByte(dataBuffer, index);

        writeDirectForMode(RGBLight.RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), dataBuffer.array(), portID, true, false, 0);
    }

    /**
     * Maps the requested update type onto a hub property and sends an enable or disable message
     * with an empty payload. Only name, button, RSSI and battery voltage are mapped. Alert types
     * are turned away with an error log, because they belong to writeEnableHubAlertUpdate, and any
     * other type is logged and dropped.
     */
    @Override
    public void writeEnableHubPropertyUpdate(boolean enable, @NonNull LegoDevice.DeviceValueEnableUpdateType type) {
        HubPropertyOperation operation;

        if (enable) {
            operation = HubPropertyOperation.ENABLE_UPDATES;
        } else {
            operation = HubPropertyOperation.DISABLE_UPDATES;
        }

        HubProperty propertyType;

        switch (type) {
            case ADV_NAME:
                propertyType = HubProperty.NAME;
                break;
            case BUTTON_STATE:
                propertyType = HubProperty.BUTTON;
                break;
            case RSSI:
                propertyType = HubProperty.RSSI;
                break;
            case BATTERY_VOLTAGE:
                propertyType = HubProperty.BATTERY_VOLTAGE;
                break;
            case LOW_VOLTAGE_ALERT:
            case HIGH_CURRENT_ALERT:
            case LOW_SIGNAL_STRENGTH_ALERT:
                LDSDKLogger.e("Alert requests should not be triggered here");
                return;
            default:
                LDSDKLogger.e("Unexpected property type");
                return;
        }

        writeMessage(new MessageHubProperty(0, propertyType, operation, new byte[0]));
    }

    /**
     * Counterpart of writeEnableHubPropertyUpdate for alerts: four alert types are mapped and any
     * other type is logged and sends nothing.
     */
    @Override
    public void writeEnableHubAlertUpdate(boolean enable, @NonNull LegoDevice.DeviceValueEnableUpdateType type) {
        HubAlertOperation operation;

        if (enable) {
            operation = HubAlertOperation.ENABLE_UPDATES;
        } else {
            operation = HubAlertOperation.DISABLE_UPDATES;
        }

        HubAlert alertType;

        switch (type) {
            case LOW_VOLTAGE_ALERT:
                alertType = HubAlert.LOW_VOLTAGE;
                break;
            case HIGH_CURRENT_ALERT:
                alertType = HubAlert.HIGH_CURRENT;
                break;
            case LOW_SIGNAL_STRENGTH_ALERT:
                alertType = HubAlert.LOW_SIGNAL_STRENGTH;
                break;
            case HIGH_POWER_USE_ALERT:
                alertType = HubAlert.HIGH_POWER_USE;
                break;
            default:
                LDSDKLogger.e("Unexpected property type");
                return;
        }

        writeMessage(new MessageHubAlert(0, alertType, operation, new byte[0]));
    }

    /**
     * Asks the hub for a one-off property value. Button state, RSSI and battery voltage are
     * mapped; any other type is logged and ignored.
     */
    @Override
    public void writeRequestHubPropertyUpdate(@NonNull LegoDevice.DeviceValueUpdateType type) {
        HubProperty propertyType;

        switch (type) {
            case BUTTON_STATE:
                propertyType = HubProperty.BUTTON;
                break;
            case RSSI:
                propertyType = HubProperty.RSSI;
                break;
            case BATTERY_VOLTAGE:
                propertyType = HubProperty.BATTERY_VOLTAGE;
                break;
            default:
                LDSDKLogger.e("Unexpected value type");
                return;
        }

        writeMessage(new MessageHubProperty(0, propertyType, HubPropertyOperation.REQUEST_UPDATE, new byte[0]));
    }

    /**
     * Requests a one-off alert status for one of the four alert types; anything else is logged and
     * sends nothing.
     */
    @Override
    public void writeRequestHubAlertUpdate(@NonNull LegoDevice.DeviceValueUpdateType type) {
        HubAlert alertType;

        switch (type) {
            case LOW_VOLTAGE_ALERT:
                alertType = HubAlert.LOW_VOLTAGE;
                break;
            case HIGH_CURRENT_ALERT:
                alertType = HubAlert.HIGH_CURRENT;
                break;
            case LOW_SIGNAL_STRENGTH_ALERT:
                alertType = HubAlert.LOW_SIGNAL_STRENGTH;
                break;
            case HIGH_POWER_USE_ALERT:
                alertType = HubAlert.HIGH_POWER_USE;
                break;
            default:
                LDSDKLogger.e("Unexpected value type");
                return;
        }

        writeMessage(new MessageHubAlert(0, alertType, HubAlertOperation.REQUEST_UPDATE, new byte[0]));
    }

    /**
     * Resets the advertised name or the hardware network ID; other reset types are logged and
     * ignored.
     */
    @Override
    public void writeRequestHubPropertyReset(@NonNull LegoDevice.DeviceValueResetType type) {
        HubProperty propertyType;

        switch (type) {
            case ADV_NAME:
                propertyType = HubProperty.NAME;
                break;
            case HARDWARE_NETWORK_ID:
                propertyType = HubProperty.HARDWARE_NETWORK_ID;
                break;
            default:
                LDSDKLogger.e("Unexpected value type");
                return;
        }

        writeMessage(new MessageHubProperty(0, propertyType, HubPropertyOperation.RESET, new byte[0]));
    }

    /**
     * Hub actions are not port output commands, so they bypass the command queue and tracker.
     */
    @Override
    public void writeAction(HubAction action) {
        writeMessage(new MessageHubAction(0, action));
    }


    /**
     * Payload is the behavior number as a single byte under the ACTIVATE_BEHAVIOR sub-command.
     */
    @Override
    public void writeActivateBehaviorNo(int behavior, int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        ByteBuffer dataBuffer = ByteBuffer.allocate(1);

        dataBuffer.put((byte) behavior);

        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.ACTIVATE_BEHAVIOR, dataBuffer.array());

        writeCommandMessage(message, commandID);
    }

    /**
     * Carries no payload; only the port and the startup/completion flags distinguish it.
     */
    @Override
    public void writeDeactivateActiveBehavior(int portID, boolean executeImmediately, boolean requestFeedback, int commandID) {
        MessagePortOutputCommand message = new MessagePortOutputCommand(0, portID, MessageUtils.generateStartupAndCompletion(executeImmediately), PortOutputCommandSubCommandTypeEnum.DEACTIVATE_BEHAVIOR, new byte[0]);

        writeCommandMessage(message, commandID);
    }

    /**
     * Pairs a queued command with the command ID that will be reported for it, which is -1 unless
     * the command asked for feedback completion.
     */
    private class OutputCommandQueueItem {
        private final MessagePortOutputCommand command;
        private final int commandID;

        /* package */ OutputCommandQueueItem(MessagePortOutputCommand newCommand, int newCommandID) {
            command = newCommand;
            commandID = newCommandID;
        }
    }

    /**
     * Every port output command passes through here, so queueing and dispatch happen together. A
     * null message is ignored. Each call queues one item and sends at most one (the oldest), so
     * with the FIFO order commands leave in the order they were queued.
     */
    private void writeCommandMessage(@Nullable MessagePortOutputCommand msg, int commandID) {
        if (msg != null) {
            int translatedCommandID = commandID;

            // Only commands that request feedback keep their command ID
            if (MessageUtils.completionAction(msg) != MessageUtils.PortOutputCommandSubCommandCompletionActionTypeEnum.FEEDBACK) {
                translatedCommandID = -1;
            }

            queueCommand(msg, translatedCommandID);
            writeNextOutputMessageFromCommandQueue();
        }
    }

    /**
     * Execute-immediately commands take the place of the first pending command for the same port
     * instead of waiting behind it; all other commands are put at the head of the list.
     * Synchronized with the dequeue method because both change outputCommandQueue.
     */
    private synchronized void queueCommand(@NonNull MessagePortOutputCommand newCommand, int newCommandID) {
        OutputCommandQueueItem newQueueItem = new OutputCommandQueueItem(newCommand, newCommandID);

        boolean didReplaceExistingItemInQueue = false;

        // Only execute-immediately commands may replace an existing entry; buffered commands
        // always add a new item.
        if (MessageUtils.startupAction(newCommand) == MessageUtils.PortOutputCommandSubCommandStartupActionTypeEnum.EXECUTE_IMMEDIATELY) {
            for (int i = 0; i < outputCommandQueue.size(); i++) {
                OutputCommandQueueItem currentQueueItem = outputCommandQueue.get(i);

                if (newCommand.portID == currentQueueItem.command.portID) {
                    // The new item takes over the old item's slot, so it is sent at the point in
                    // the order where the replaced command would have been.
                    outputCommandQueue.set(i, newQueueItem);

                    didReplaceExistingItemInQueue = true;

                    // The displaced command is reported as not completed through the same callback
                    // path as tracker results, so callers waiting on its ID still get an answer.
                    this.onCommandCompleted(currentQueueItem.commandID, false, currentQueueItem.command.portID);

                    LDSDKLogger.v(String.format(Locale.getDefault(), "Replacing command with ID %d with new command with ID %d from buffer", currentQueueItem.commandID, newCommandID));

                    break;
                }
            }
        }

        if (!didReplaceExistingItemInQueue) {
            // Inserting at index 0 while dequeuing from the end keeps first-in, first-out order.
            outputCommandQueue.add(0, newQueueItem);
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Could not queue Port Output CommandID %d", newCommandID));
        }
    }

    /**
     * Takes the oldest pending command and gives the tracker manager an action that writes its
     * unparsed bytes to the characteristic. It also passes whether the command is
     * execute-immediately, plus the port and command ID, so the tracker can match completion and
     * buffer events to it. Does nothing when the queue is empty.
     */
    private synchronized void writeNextOutputMessageFromCommandQueue() {
        if (outputCommandQueue.size() > 0) {
            int lastIndex = outputCommandQueue.size() - 1;
            OutputCommandQueueItem item = outputCommandQueue.get(lastIndex);

            outputCommandQueue.remove(lastIndex);

            // The write is wrapped in an action so the tracker manager, not this method, decides
            // when the bytes go out.
            PortOutputCommandTrackerManager.getInstance().execute(new PortOutputCommandTracker.PortOutputCommandTrackerAction() {
                @Override
                public void execute() {associatedDevice.addWriteOfCharacteristicToQueue(deviceCharacteristic, item.command.unparse(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }, MessageUtils.startupAction(item.command).equals(MessageUtils.PortOutputCommandSubCommandStartupActionTypeEnum.EXECUTE_IMMEDIATELY), item.command.portID, item.commandID);
        }
    }

    /**
     * Direct path for every message except port output commands. Those are rejected here with an
     * error log and not sent, because they must go through the queue and tracker for their command
     * IDs to be tracked.
     */
    private void writeMessage(LegoMessage msg) {
        if (msg instanceof MessagePortOutputCommand) {
            // NOTE: This should never be reached if all messages that are PortOutputCommands are written through the specific writeCommandMessage(...) method:

            LDSDKLogger.e("Generic method for writing messages used with message of type LEMessagePortOutputCommand. Specific writeCommandMessage method should be used!");
        } else {
            associatedDevice.addWriteOfCharacteristicToQueue(deviceCharacteristic, msg.unparse(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * The tracker reports an empty queue, but this class has nothing to do at that point.
     */
    @Override
    public void onEmptyQueue() {
        // Do nothing
    }

    /**
     * Forwards tracker completion results to callbackHelper. queueCommand also calls it with
     * completed false for a command it displaced.
     */
    @Override
    public void onCommandCompleted(int commandID, boolean completed, int portID) {
        callbackHelper.performDidCompleteCommandCallback(this, commandID, portID, completed);
    }

    /**
     * Passes the tracker's readiness signal for the port on to callbackHelper unchanged.
     */
    @Override
    public void onReadyForNextCommand(int portID) {
        this.callbackHelper.performDidBecomeReadyForNewCommandCallback(this, portID);
    }

    /**
     * Tells callbackHelper that the tracker dropped the given command because its buffer for the
     * port was full.
     */
    @Override
    public void onBufferFull(int portID, int commandID) {
        this.callbackHelper.performDidReachBufferFullAndDiscardedCommandCallback(this, portID, commandID);
    }

    /**
     * Builds an InputFormat from the reported mode, delta interval and notification flag, using
     * the device type from the port's connect info. It stores the format by port ID, replacing any
     * earlier one, then notifies callbackHelper. Without connect info the message is dropped and
     * nothing is stored.
     */
    void handlePortInputFormatSingleMessage(@NonNull MessagePortInputFormatSingle msg, @Nullable ConnectInfo connectInfo) {
        if (connectInfo != null) {
            InputFormat format = InputFormat.inputFormat(msg.portID, connectInfo.getType(), msg.mode, msg.deltaInterval, msg.notificationEnabled);

            LDSDKLogger.d(String.format(Locale.getDefault(), "Did receive Input Format: %s", format.toString()));

            inputFormats.put(format.getPortID(), format);

            this.callbackHelper.performDidReceiveInputFormatCallback(this, format);
        }
    }

    /**
     * Decodes the combined control byte and the data-set pointer bits into an InputFormatCombined
     * and notifies callbackHelper. The result is not kept in inputFormats.
     */
    void handlePortInputFormatCombinedMessage(@NonNull MessagePortInputFormatCombined msg, @Nullable ConnectInfo connectInfo) {
        if (connectInfo != null) {
            // The low seven bits give the combination index and the top bit is the multi-update
            // flag. For example, 0x83 gives index 3 with multi-update enabled, and 0x03 gives
            // index 3 with it disabled.
            int combinationIndex = msg.combinedControlByte & 0x7F;
            boolean multiUpdateEnabled = (msg.combinedControlByte & 0x80) > 0;

            InputFormatCombined format = InputFormatCombined.combinedInputFormat(msg.portID, combinationIndex, multiUpdateEnabled, MessageUtils.getArrayListFromBitSet(msg.dataSetPointer));

            LDSDKLogger.d(String.format(Locale.getDefault(), "Did receive Combined Input Format: %s", format.toString()));

            this.callbackHelper.performDidReceiveInputFormatCombinedCallback(this, format);
        }
    }

    /**
     * A raw value is only delivered if a single input format is known for the port and the
     * attached IO has mode information for that format's mode. Otherwise the value is dropped,
     * with a debug log in the first two cases and silently in the last.
     */
    void handlePortInputValueSingleMessage(@NonNull MessagePortValueSingle msg, @NonNull AttachedIOModeInformation attachedIOModeInformation) {
        if (inputFormats.size() == 0) {
            LDSDKLogger.d("Cannot parse value - has not yet received any Input Format from device");

            return;
        }

        InputFormat format = inputFormats.get(msg.portID);

        if (format == null) {

            LDSDKLogger.d(String.format(Locale.getDefault(), "No known Input Format for input with Port ID %d", msg.portID));

            return;
        }

        ModeInformation modeInformation = attachedIOModeInformation.getModeInformation(format.getMode());

        if (modeInformation == null) {

            return;
        }

        // The payload must match the mode's data-set length exactly. A matching payload is copied
        // and delivered in one pass, after which byteIndex reaches the end and the loop stops. For
        // example, a 4-byte mode with 4 raw bytes delivers all 4, while 6 raw bytes only log a
        // warning.
        boolean hasMoreValues = true;

        while (hasMoreValues) {
            int expectedDataLength = modeInformation.dataSetLength();

            if (msg.rawInputValue.length == expectedDataLength) {
                int byteIndex = 0;
                byte[] value = Arrays.copyOfRange(msg.rawInputValue, byteIndex, byteIndex + expectedDataLength);

                byteIndex += expectedDataLength;

                if (byteIndex >= msg.rawInputValue.length) {
                    hasMoreValues = false;
                }

                this.callbackHelper.performDidReceiveValueDataCallback(this, msg.portID, value);
            } else {
                LDSDKLogger.w(String.format(Locale.getDefault(), "Received data for PortID %d incompatible with current mode: %d", msg.portID, format.getMode()));

                hasMoreValues = false;
            }
        }
    }

    /**
     * Combined values skip the stored-format check; the payload and its mode/data-set
     * configuration are both taken from the message by MessageUtils and handed to callbackHelper
     * together.
     */
    void handlePortInputValueCombinedMessage(@NonNull MessagePortValueCombined msg) {
        this.callbackHelper.performDidReceiveValueDataCallback(this, msg.portID, MessageUtils.combinedValuePayload(msg), MessageUtils.combinedValueModeDataSetConfiguration(msg));
    }
}
