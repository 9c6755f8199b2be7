/*
 * Callback for a voltage sensor, given only its newly updated Value.
 */
package dk.alnolin.devicesdk.services;

public interface VoltageSensorCallbackListener extends ServiceCallbackListener{

    void didUpdateMilliVolts(VoltageSensor voltageSensor, Value value);

}
