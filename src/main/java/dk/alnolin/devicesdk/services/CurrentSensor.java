/*
 * Current sensor service built on LegoService. It reads the value for the current mode as
 * milliamps, and on each update it notifies the base observers and then the milliamp callback.
 */
package dk.alnolin.devicesdk.services;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class CurrentSensor extends LegoService {

    private static final String SERVICE_CURRENT_SENSOR_NAME = "Current Sensor";

    private CurrentSensor(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        super(connectInfo, io);
    }

    @NonNull
    @Override
    public String getServiceName() {
        return CurrentSensor.SERVICE_CURRENT_SENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // The default input format uses mode 0 on this sensor's port and type, with the further
        // arguments 30 and true.
        return InputFormat.inputFormat(this.getConnectInfo().getPortID(),
                this.getConnectInfo().getType(), 0, 30, true);
    }

    @NonNull
    public static CurrentSensor createService(@NonNull ConnectInfo connectInfo, @NonNull IO io) {
        return new CurrentSensor(connectInfo, io);
    }

    public float getValueAsMilliAmps() {
        // The raw reading is returned as a float with no scaling applied.
        return super.valueForMode(this.getInputFormatMode()).raw.floatValue();
    }

    @Override
    void notifyValueObservers(Value oldValue, Value newValue) {
        super.notifyValueObservers(oldValue, newValue);
        // Unlike ColorSensor, this callback receives only the new value, not the old one.
        callbackHelper.performDidUpdateMilliAmps(this, newValue);
    }
}
