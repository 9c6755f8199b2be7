/*
 * Base for motors with a tacho sensor; subclasses are built through the protected constructor,
 * since the class is abstract. Commands run their speed, power, time and degree arguments through
 * the verify helpers and their command ID through verifyCommandID. Each command then makes exactly
 * one IO write with the port ID from ConnectInfo. The enums turn profile choices and end states
 * into the integers IO expects, and mode numbers back into modes. Value updates travel the other
 * way: notifyValueObservers lets the base class notify the generic observers, then looks up the
 * current input-format mode and calls the speed or position callback.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * A motor equipped with a Tacho Sensor, run by power, speed, degrees, time or position. Every
 * command verifies its values (out-of-range values are clamped with a warning) and its command ID
 * before it is written to IO with this service's port ID.
 */
public abstract class MotorWithTacho extends LegoService {

    /**
     * Upper bounds in percent; signed ranges use the negated value as lower bound, while absolute
     * speed and max power start at 0.
     */
    private static final int MAX_SPEED = 100;
    private static final int MAX_POWER = 100;

    protected MotorWithTacho(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The motor starts reporting its speed.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), MotorWithTachoMode.SPEED.getValue(), 1, true);
    }

    /**
     * The position is sent as a signed 32-bit little-endian value in POSITION mode.
     */
    public void presetEncoder(int position, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // putInt writes at offset 0 and array() returns the whole 4-byte backing array: position
        // 360 (0x168) becomes 0x68, 0x01, 0x00, 0x00, and -1 becomes four 0xFF bytes.
        ByteBuffer data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(position);
        // Only the command ID is checked; the position itself goes out without a range check.
        commandID = verifyCommandID(commandID);
        io.writeDirectForMode(MotorWithTachoMode.POSITION.getValue(), data.array(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    public void setAccelerationDuration(int milliseconds, int profileNo, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // A duration above 32767, such as 40000, is out of range for verifyTime; profileNo is
        // passed through unchecked.
        milliseconds = verifyTime(milliseconds);
        commandID = verifyCommandID(commandID);
        io.writeMotorAccelerationDuration(milliseconds, profileNo, connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    public void setDecelerationDuration(int milliseconds, int profileNo, boolean executeImmediately, boolean requestFeedback, int commandID) {
        milliseconds = verifyTime(milliseconds);
        commandID = verifyCommandID(commandID);
        io.writeMotorDecelerationDuration(milliseconds, profileNo, connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * profileConfiguration is sent as its integer, e.g. ACCELERATION_AND_DECELERATION as 3; a
     * speed of 150 or a maxPower of -10 is out of range and handled by verifyRange before the
     * write.
     */
    public void runWithSpeed(int speed, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, boolean executeImmediately, boolean requestFeedback, int commandID) {
        speed = verifySpeed(speed);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeed(speed, maxPower, profileConfiguration.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    public void runWithSpeedForDegrees(int speed, int numberOfDegrees, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean executeImmediately, boolean requestFeedback, int commandID) {
        speed = verifySpeed(speed);
        // Only negative counts such as -90 are out of range for verifyDegrees, since the upper
        // bound is Integer.MAX_VALUE.
        numberOfDegrees = verifyDegrees(numberOfDegrees);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedForDegrees(speed, numberOfDegrees, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    public void runWithSpeedForTime(int speed, int milliseconds, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean executeImmediately, boolean requestFeedback, int commandID) {
        speed = verifySpeed(speed);
        milliseconds = verifyTime(milliseconds);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedForTime(speed, milliseconds, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * The direction follows from the target position, so the speed is verified as an absolute
     * speed. The position is sent unverified.
     */
    public void runWithSpeedToPos(int speed, int position, int maxPower, @NonNull MotorWithTachoAccDecProfileConfiguration profileConfiguration, @NonNull MotorWithTachoEndState endState, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // A negative speed such as -50 is out of range here rather than reversing the motor.
        speed = verifyAbsoluteSpeed(speed);
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        io.writeMotorSpeedToPos(speed, position, maxPower, profileConfiguration.getValue(), endState.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    public void runWithPower(int power, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // The end-state values 126 and 127 lie outside verifyPower's range, so they cannot be sent
        // through runWithPower.
        power = verifyPower(power);
        commandID = verifyCommandID(commandID);
        io.writeMotorPower(power, connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * Power 127 brakes the motor; it is outside the range verifyPower allows, so it is written
     * directly.
     */
    public void brake(boolean executeImmediately, boolean requestFeedback, int commandID) {
        commandID = verifyCommandID(commandID);
        // The end-state enum doubles as the power value, so changing BRAKE's number would change
        // the power brake sends.
        io.writeMotorPower(MotorWithTachoEndState.BRAKE.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * Power 0 lets the motor float.
     */
    public void drift(boolean executeImmediately, boolean requestFeedback, int commandID) {
        commandID = verifyCommandID(commandID);
        // FLOAT's value 0 is the power written, so drift depends on that enum value staying 0.
        io.writeMotorPower(MotorWithTachoEndState.FLOAT.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * Speed 0 holds the motor at its current position with at most maxPower.
     */
    public void hold(int maxPower, boolean executeImmediately, boolean requestFeedback, int commandID) {
        maxPower = verifyMaxPower(maxPower);
        commandID = verifyCommandID(commandID);
        // Profile NONE (0) sets neither profile bit, so the hold uses neither the acceleration nor
        // the deceleration profile.
        io.writeMotorSpeed(0, maxPower, MotorWithTachoAccDecProfileConfiguration.NONE.getValue(), connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * Speed in percent, -100 to 100; the sign gives the direction.
     */
    int verifySpeed(int speed) {
        return verifyRange("speed", speed, -MAX_SPEED, MAX_SPEED);
    }

    /**
     * Speed without direction, 0 to 100.
     */
    int verifyAbsoluteSpeed(int speed) {
        return verifyRange("absolute speed", speed, 0, MAX_SPEED);
    }

    /**
     * Power in percent, -100 to 100; the sign gives the direction.
     */
    int verifyPower(int power) {
        return verifyRange("power", power, -MAX_POWER, MAX_POWER);
    }

    /**
     * Max power has no direction, so its range is 0 to 100; both 120 and -5 are out of range.
     */
    int verifyMaxPower(int maxPower) {
        return verifyRange("max power", maxPower, 0, MAX_POWER);
    }

    /**
     * Milliseconds, 0 to the largest signed 16-bit value.
     */
    int verifyTime(int milliseconds) {
        return verifyRange("time", milliseconds, 0, INT16_MAX);
    }

    /**
     * Degrees are counted without direction; the speed's sign gives it.
     */
    int verifyDegrees(int degrees) {
        return verifyRange("degrees", degrees, 0, Integer.MAX_VALUE);
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Generic observers run first, then the callback for the current mode. POWER mode has no
        // mode-specific callback.
        super.notifyValueObservers(oldValue, newValue);

        // Mode 1 gives the speed callback and 2 the position callback, each with the old and new
        // value; an unrecognised number maps to UNKNOWN and ends in default like POWER.
        switch (MotorWithTachoMode.fromInteger(getInputFormatMode())) {
            case SPEED:
                callbackHelper.performMotorWithTachoDidUpdateSpeedCallback(this, oldValue, newValue);
                break;
            case POSITION:
                callbackHelper.performMotorWithTachoDidUpdatePositionCallback(this, oldValue, newValue);
                break;
            default:
                break;
        }
    }

    //region enums

    /**
     * Mode numbers of the hub's V3 protocol.
     */
    public enum MotorWithTachoMode {
        UNKNOWN(-1),
        POWER(0),
        SPEED(1),
        POSITION(2);

        private final int value;

        MotorWithTachoMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static MotorWithTachoMode fromInteger(int x) {
            // -1 is not listed, so UNKNOWN's own number still logs a warning.
            switch (x) {
                case 0:
                    return POWER;
                case 1:
                    return SPEED;
                case 2:
                    return POSITION;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown MotorWithTachoMode %d, mode set to %s", x, UNKNOWN.name()));
                    return UNKNOWN;
            }
        }
    }

    /**
     * What the motor does when a command ends.
     */
    public enum MotorWithTachoEndState {
        FLOAT(0),
        HOLD(126),
        BRAKE(127);

        private final int value;

        MotorWithTachoEndState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static MotorWithTachoEndState fromInteger(int x) {
            // Unlike the mode lookup, an unknown number such as 5 falls back to BRAKE rather than
            // to an unknown value, after logging a warning.
            switch (x) {
                case 0:
                    return FLOAT;
                case 126:
                    return HOLD;
                case 127:
                    return BRAKE;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown MotorWithTachoEndState %d, end state set to %s", x, BRAKE.name()));
                    return BRAKE;
            }
        }
    }

    /**
     * Which of the acceleration (bit 0) and deceleration (bit 1) profiles a command uses.
     */
    public enum MotorWithTachoAccDecProfileConfiguration {
        /**
         * 3 is 1 | 2, so both profiles are applied.
         */
        NONE(0),
        ACCELERATION(1),
        DECELERATION(2),
        ACCELERATION_AND_DECELERATION(3);

        private final int value;

        MotorWithTachoAccDecProfileConfiguration(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static MotorWithTachoAccDecProfileConfiguration fromInteger(int x) {
            // Numbers outside 0 to 3, such as 4, log a warning and fall back to NONE, so no
            // profile is applied.
            switch (x) {
                case 0:
                    return NONE;
                case 1:
                    return ACCELERATION;
                case 2:
                    return DECELERATION;
                case 3:
                    return ACCELERATION_AND_DECELERATION;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown MotorWithTachoAccDecProfileConfiguration %d, set to %s", x, NONE.name()));
                    return NONE;
            }
        }
    }

    //endregion
}
