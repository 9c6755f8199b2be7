package dk.alnolin.devicesdk.services;

public interface CurrentSensorCallbackListener extends ServiceCallbackListener {

    /**
     * The current measured in milli amps.
     *
     * @param currentSensor CurrentSensor.
     * @param value the new value.
     */
    void didUpdateMilliAmps(CurrentSensor currentSensor, Value value);
}
