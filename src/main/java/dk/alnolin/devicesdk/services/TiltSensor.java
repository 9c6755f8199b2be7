/*
 * Represents a tilt sensor on a port and routes each value update to the angle, direction or crash
 * callback picked by the port's current input-format mode. Instances come only from createService,
 * since the constructor is private. The default input format uses the port ID and type from
 * ConnectInfo together with mode number 0.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Locale;

/**
 * The tilt sensor reports, depending on its mode, its angle, its tilt direction or a crash count.
 */
public class TiltSensor extends LegoService {

    private static final String SERVICE_TILT_SENSOR_NAME = "Tilt Sensor";

    private TiltSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static TiltSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new TiltSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_TILT_SENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The sensor starts in ANGLE mode.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), 1, true);
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Generic observers run first, then the callback for the current mode.
        super.notifyValueObservers(oldValue, newValue);

        // For example mode 2 maps to TILT_SENSOR_MODE_CRASH and reaches performDidUpdateTiltCrash
        // with both values; a number outside 0 to 2 maps to UNKNOWN, and only the generic
        // observers see the update.
        switch (TiltSensorMode.fromInteger(getInputFormatMode())) {
            case TILT_SENSOR_MODE_ANGLE:
                callbackHelper.performDidUpdateTiltAngle(this, oldValue, newValue);
                break;
            case TILT_SENSOR_MODE_TILT:
                callbackHelper.performDidUpdateTiltDirection(this, oldValue, newValue);
                break;
            case TILT_SENSOR_MODE_CRASH:
                callbackHelper.performDidUpdateTiltCrash(this, oldValue, newValue);
                break;
            default:
                break;
        }
    }

    public enum TiltSensorMode {
        TILT_SENSOR_MODE_UNKNOWN(-1),
        TILT_SENSOR_MODE_ANGLE(0),
        TILT_SENSOR_MODE_TILT(1),
        TILT_SENSOR_MODE_CRASH(2);

        private final int value;

        TiltSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static TiltSensorMode fromInteger(int x) {
            // Each recognised number is listed explicitly; -1, the UNKNOWN value's own number, is
            // not, so it also logs a warning before returning UNKNOWN.
            switch (x) {
                case 0:
                    return TILT_SENSOR_MODE_ANGLE;
                case 1:
                    return TILT_SENSOR_MODE_TILT;
                case 2:
                    return TILT_SENSOR_MODE_CRASH;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown TiltSensorMode %d, mode set to %s", x, TILT_SENSOR_MODE_UNKNOWN.name()));
                    return TILT_SENSOR_MODE_UNKNOWN;
            }
        }
    }
}
