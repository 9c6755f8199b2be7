/*
 * Represents the hub's three-axis tilt sensor as a service: value updates are routed to one of
 * five callbacks by the current input-format mode, and settings are written as raw bytes to
 * particular mode numbers. The three public write methods each build a small byte array and hand
 * it to writeValue. writeValue checks the command ID and calls IO.writeDirectForMode with the mode
 * number and this service's port ID. Instances come only from createService, because the
 * constructor is private.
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
 * The hub's internal three-axis tilt sensor. It reports angle, tilt direction, orientation,
 * impacts and acceleration, and is configured by writing to its configuration modes.
 */
public class TiltSensorThreeAxis extends LegoService {

    private static final String SERVICE_TILT_SENSOR_THREE_AXIS_NAME = "Tilt Sensor Three Axis";

    private TiltSensorThreeAxis(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static TiltSensorThreeAxis createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new TiltSensorThreeAxis(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_TILT_SENSOR_THREE_AXIS_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The sensor starts in ANGLE mode.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), TiltSensorThreeAxisMode.ANGLE.getValue(), 1, true);
    }

    /**
     * Sets the impact counter; the count is written as a signed 32-bit little-endian value.
     */
    public void presetImpactCount(int count, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // The 4-byte buffer goes to IMPACT (mode 3); count 5 becomes 0x05, 0x00, 0x00, 0x00, and
        // the count itself is not range-checked.
        ByteBuffer data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(count);
        writeValue(TiltSensorThreeAxisMode.IMPACT, data.array(), executeImmediately, requestFeedback, commandID);
    }

    /**
     * Threshold and hold-off are one byte each; values outside 0 to 127 are clamped.
     */
    public void configureImpactThresholdHoldOff(int threshold, int holdOff, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // Threshold comes first and hold-off second, sent to mode 6; the byte casts happen after
        // verifyRange, so a value such as 200 is handled by verifyRange before the cast can turn
        // it into a negative byte.
        byte[] data = {(byte) verifyRange("threshold", threshold, 0, INT8_MAX), (byte) verifyRange("hold-off", holdOff, 0, INT8_MAX)};
        writeValue(TiltSensorThreeAxisMode.IMPACT_CONFIGURATION, data, executeImmediately, requestFeedback, commandID);
    }

    public void configureOrientation(@NonNull TiltSensorThreeAxisOrientation orientation, boolean executeImmediately, boolean requestFeedback, int commandID) {
        // One byte holding the enum's number, written to mode 5; LEFT is sent as 3.
        writeValue(TiltSensorThreeAxisMode.ORIENTATION_CONFIGURATION, new byte[]{(byte) orientation.getValue()}, executeImmediately, requestFeedback, commandID);
    }


    /**
     * Shared by the three writers, so the command-ID check and the port lookup happen in one
     * place.
     */
    private void writeValue(TiltSensorThreeAxisMode mode, byte[] data, boolean executeImmediately, boolean requestFeedback, int commandID) {
        commandID = verifyCommandID(commandID);
        io.writeDirectForMode(mode.getValue(), data, connectInfo.getPortID(), executeImmediately, requestFeedback, commandID);
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Generic observers run first, then the callback for the current mode. The configuration
        // modes have no mode-specific callback.
        super.notifyValueObservers(oldValue, newValue);

        // Modes 0 to 4 each have a callback, e.g. 3 goes to impact and 4 to acceleration; 5, 6 and
        // unrecognised numbers end in default.
        switch (TiltSensorThreeAxisMode.fromInteger(getInputFormatMode())) {
            case ANGLE:
                callbackHelper.performDidUpdateAngleCallback(this, oldValue, newValue);
                break;
            case TILT:
                callbackHelper.performDidUpdateDirectionCallback(this, oldValue, newValue);
                break;
            case ORIENTATION:
                callbackHelper.performDidUpdateOrientationCallback(this, oldValue, newValue);
                break;
            case IMPACT:
                callbackHelper.performDidUpdateImpactCallback(this, oldValue, newValue);
                break;
            case ACCELERATION:
                callbackHelper.performDidUpdateAccelerationCallback(this, oldValue, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Mode numbers of the hub's V3 protocol.
     */
    public enum TiltSensorThreeAxisMode {
        UNKNOWN(-1),
        ANGLE(0),
        TILT(1),
        ORIENTATION(2),
        IMPACT(3),
        ACCELERATION(4),
        ORIENTATION_CONFIGURATION(5),
        IMPACT_CONFIGURATION(6);

        private final int value;

        TiltSensorThreeAxisMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static TiltSensorThreeAxisMode fromInteger(int x) {
            // The loop also visits UNKNOWN, so -1 returns UNKNOWN without a warning, unlike the
            // switch-based lookups of the other sensors; 7 logs a warning and returns UNKNOWN.
            for (TiltSensorThreeAxisMode mode : values()) {
                if (mode.value == x) {
                    return mode;
                }
            }
            LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown TiltSensorThreeAxisMode %d, mode set to %s", x, UNKNOWN.name()));
            return UNKNOWN;
        }
    }

    /**
     * The side of the hub that counts as its bottom.
     */
    public enum TiltSensorThreeAxisOrientation {
        BOTTOM(0),
        FRONT(1),
        BACK(2),
        LEFT(3),
        RIGHT(4),
        TOP(5),
        USE_ACTUAL_AS_BOTTOM(6);

        private final int value;

        TiltSensorThreeAxisOrientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static TiltSensorThreeAxisOrientation fromInteger(int x) {
            // Unknown numbers such as 9 log a warning and fall back to BOTTOM, which is also what
            // 0 returns, so the result alone does not tell the two apart.
            for (TiltSensorThreeAxisOrientation orientation : values()) {
                if (orientation.value == x) {
                    return orientation;
                }
            }
            LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown TiltSensorThreeAxisOrientation %d, orientation set to %s", x, BOTTOM.name()));
            return BOTTOM;
        }
    }
}
