/*
 * Exposes the raw first number of the Value for the current input mode as the sensor's millivolt
 * reading; the default input format uses mode 0. After the generic observers are told of an
 * update, a millivolt callback receives only the new Value.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class VoltageSensor extends LegoService {

    private static final String SERVICE_VOLTAGE_SENSOR_NAME = "Voltage Sensor";

    private VoltageSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    public static VoltageSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new VoltageSensor(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return SERVICE_VOLTAGE_SENSOR_NAME;
    }

    @NonNull
    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getPortID(), getConnectInfo().getType(), 0, 30, true);
    }

    public float getValueAsMilliVolts() {
        // Returns the raw number unconverted; the percent and SI conversions derived from
        // ModeInformation are not used here.
        return valueForMode(getInputFormatMode()).raw.floatValue();
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        super.notifyValueObservers(oldValue, newValue);
        callbackHelper.performDidUpdateMilliVolts(this, newValue);
    }
}
