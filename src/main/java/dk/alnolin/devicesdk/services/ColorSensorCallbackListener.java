package dk.alnolin.devicesdk.services;

public interface ColorSensorCallbackListener extends ServiceCallbackListener {

    /**
     * The current color values.
     *
     * @param colorSensor ColorSensor.
     * @param oldValue the previous value.
     * @param currentValue from which to read current color values from.
     */
    void didUpdateMeasuredColor(ColorSensor colorSensor, Value oldValue, Value currentValue);
    /**
     * Called instead of didUpdateMeasuredColor while the sensor is in TAG mode.
     */
    void didUpdateTag(ColorSensor colorSensor, Value oldValue, Value currentValue);
    /**
     * Called while the sensor is in REFLECTION mode.
     */
    void didUpdateReflection(ColorSensor colorSensor, Value oldValue, Value currentValue);
}
