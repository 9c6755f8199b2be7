/*
 * Declares the operations a service uses to talk to its hub: motor, light, piezo, input-format,
 * hub-property, action and behavior commands. Most are addressed by port ID; the hub-wide ones
 * take none. Each instance owns its own IoCallbackHelper, and listener registration and reset are
 * forwarded to it, so replies reach the listeners registered on that instance. In the services
 * shown, Motor uses the short writeMotorPower(power, portID) form. MotorWithTacho and
 * TiltSensorThreeAxis use the forms that also carry executeImmediately, requestFeedback and
 * commandID.
 */
package dk.alnolin.devicesdk.input_output;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.IoCallbackHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.device.LegoDevice;

import java.util.ArrayList;

/**
 * The generic IO calls a service makes on its device. BluetoothIOV2 and BluetoothIOV3 translate
 * them into writes for their protocol version and report replies through the callback helper.
 */
public abstract class IO {
    /**
     * Protected and never assigned in this class, so it stays null until a subclass sets it.
     */
    protected LegoBluetoothDevice associatedDevice;
    /**
     * Final and created per instance, so each IO object has its own helper, and reset clears only
     * this instance's listeners.
     */
    protected final IoCallbackHelper callbackHelper = new IoCallbackHelper();

    /**
     * The helper holds the listeners that replies for this IO are reported to; this class keeps no
     * list of its own.
     */
    public void registerCallbackListener(IOCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    /**
     * Removes the registered listeners; the associated device is kept.
     */
    public void reset() {
        callbackHelper.reset();
    }

    public abstract void readValueForPortID(int portID);

    public abstract void resetStateForPortID(int portID);

    /**
     * MotorWithTacho passes executeImmediately, requestFeedback and commandID through unchanged,
     * after running the command ID and its numeric arguments through its verify helpers, so
     * implementations receive already-checked values from that caller.
     */
    public abstract void writeMotorAccelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorDecelerationDuration(int duration, int profileNo, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    /**
     * Overloads with motorOne and motorTwo parameters take a pair of values for a single port ID.
     */
    public abstract void writeMotorEncoderPreset(int motorOnePreset, int motorTwoPreset, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorPower(int motorOnePower, int motorTwoPower, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorPower(int power, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeed(int speed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeed(int motorOneSpeed, int motorTwoSpeed, int maxPower, int profileConfig, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedForDegrees(int speed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedForDegrees(int motorOneSpeed, int motorTwoSpeed, int degrees, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedForTime(int speed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedForTime(int motorOneSpeed, int motorTwoSpeed, int milliseconds, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedToPos(int speed, int pos, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeMotorSpeedToPos(int speed, int posMotorOne, int posMotorTwo, int maxPower, int profileConfig, int endState, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeColor(int red, int green, int blue, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeColorIndex(int colorIndex, int outputMode, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    /**
     * The short form takes only the data and a port ID; the long form adds the execution flags and
     * the command ID.
     */
    public abstract void writeData(@NonNull byte[] data, int portID);

    public abstract void writeData(@NonNull byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    /**
     * mode selects which mode of the port's device receives the raw bytes: MotorWithTacho writes a
     * preset position to mode 2, and TiltSensorThreeAxis writes to modes 3, 5 and 6.
     */
    public abstract void writeDirectForMode(int mode, @NonNull byte[] data, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    /**
     * Combined input format setup is spread over an initiate call, one call per combination index,
     * a finalize call and a reset; nothing here enforces an order between them.
     */
    public abstract void writeInitiateCombinedInputFormatSetup(int portID);

    public abstract void writeCombinedInputFormatSetupForCombinationIndex(int combinationIndex, @NonNull ArrayList<Integer> modeDataSetConfigurations, int portID);

    public abstract void writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(boolean enableMultiUpdate, int portID);

    public abstract void writeResetCombinedInputFormatSetup(int portID);

    /**
     * Takes no port ID, like the hub property, alert and action methods below.
     */
    public abstract void writeFirmwareUpdateRestartInBootMode();

    public abstract void writeInputFormat(@NonNull InputFormat inputFormat, int portID);

    public abstract void readInputFormat(int portID);

    /**
     * Short form without execution flags or command ID; Motor.run, brake and drift call it with a
     * power from -100 to 100, with 127 or with 0.
     */
    public abstract void writeMotorPower(int power, int portID);

    public abstract void writePiezoToneFrequency(int frequency, int duration, int portID);

    public abstract void writePiezoToneStop(int portID);

    public abstract void writeColor(int red, int green, int blue, int portID);

    public abstract void writeColorIndex(int index, int portID);

    /**
     * These take LegoDevice enum types instead of a port ID.
     */
    public abstract void writeEnableHubPropertyUpdate(boolean enable, @NonNull LegoDevice.DeviceValueEnableUpdateType type);

    public abstract void writeEnableHubAlertUpdate(boolean enable, @NonNull LegoDevice.DeviceValueEnableUpdateType type);

    public abstract void writeRequestHubPropertyUpdate(@NonNull LegoDevice.DeviceValueUpdateType type);

    public abstract void writeRequestHubAlertUpdate(@NonNull LegoDevice.DeviceValueUpdateType type);

    public abstract void writeRequestHubPropertyReset(@NonNull LegoDevice.DeviceValueResetType type);

    public abstract void writeAction(HubAction action);

    /**
     * Behavior commands carry the same execution flags and command ID as the motor commands.
     */
    public abstract void writeActivateBehaviorNo(int behavior, int portID, boolean executeImmediately, boolean requestFeedback, int commandID);

    public abstract void writeDeactivateActiveBehavior(int portID, boolean executeImmediately, boolean requestFeedback, int commandID);
}
