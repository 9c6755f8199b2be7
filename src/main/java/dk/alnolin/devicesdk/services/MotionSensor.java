/*
 * Represents a motion sensor on a port and turns each value update into a distance or count
 * callback, chosen by the port's current input-format mode. Instances are made only through
 * createService, because the constructor is private; the port ID and device type for the default
 * input format come from the ConnectInfo passed there. notifyValueObservers calls the base
 * implementation first and then reads the mode, so the mode in force when the update arrives
 * decides the callback.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Locale;

/**
 * The motion sensor reports, depending on its mode, the distance to an object or a count of
 * detections.
 */
public class MotionSensor extends LegoService {

    private static final String SERVICE_MOTION_SENSOR_NAME = "Motion Sensor";

    private MotionSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static MotionSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new MotionSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_MOTION_SENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The sensor starts in DETECT mode.
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), 1, true);
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        // Generic observers run first, then the callback for the current mode. The count callback
        // receives only the new value.
        super.notifyValueObservers(oldValue, newValue);

        // Mode 0 goes to the distance callback and 1 to the count callback; any other number, for
        // example 3, maps to MOTION_SENSOR_MODE_UNKNOWN and falls through to default, so only the
        // generic observers are told.
        switch (MotionSensorMode.fromInteger(getInputFormatMode())) {
            case MOTION_SENSOR_MODE_DETECT:
                callbackHelper.performDidUpdateMotionSensorDistanceCallback(this, oldValue, newValue);
                break;
            case MOTION_SENSOR_MODE_COUNT:
                callbackHelper.performDidUpdateMotionSensorCountCallback(this, newValue);
                break;
            default:
                break;
        }
    }

    public enum MotionSensorMode {
        MOTION_SENSOR_MODE_UNKNOWN(-1),
        MOTION_SENSOR_MODE_DETECT(0),
        MOTION_SENSOR_MODE_COUNT(1);

        private final int value;

        MotionSensorMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static MotionSensorMode fromInteger(int x) {
            // -1 is not a case here, so even the UNKNOWN value's own number logs a warning.
            switch (x) {
                case 0:
                    return MOTION_SENSOR_MODE_DETECT;
                case 1:
                    return MOTION_SENSOR_MODE_COUNT;
                default:
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Unknown MotionSensorMode %d, mode set to %s", x, MOTION_SENSOR_MODE_UNKNOWN.name()));
                    return MOTION_SENSOR_MODE_UNKNOWN;
            }
        }
    }
}
