/*
 * Represents a move sensor on a port; each value update goes to the generic observers and then to
 * the speed callback.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;

/**
 * The move sensor reports a speed.
 */
public class MoveSensor extends LegoService {

    private static final String SERVICE_MOVE_SENSOR_NAME = "Move Sensor";

    private MoveSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static MoveSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new MoveSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_MOVE_SENSOR_NAME;
    }

    /**
     * There is no mode switch here, so the speed callback fires for every update whatever the
     * input-format mode.
     */
    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        super.notifyValueObservers(oldValue, newValue);
        callbackHelper.performDidUpdateSpeedCallback(this, oldValue, newValue);
    }
}
