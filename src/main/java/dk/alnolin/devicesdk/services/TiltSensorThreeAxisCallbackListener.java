/*
 * Declares the five per-mode update callbacks of a three-axis tilt sensor on top of the generic
 * service listener. Each callback receives the sensor and its previous and new Value, and an
 * implementer must supply all five.
 */
package dk.alnolin.devicesdk.services;

/**
 * TiltSensorThreeAxis calls the method matching its current mode, after the generic observers.
 */
public interface TiltSensorThreeAxisCallbackListener extends ServiceCallbackListener {

    void didUpdateOrientation(TiltSensorThreeAxis tiltSensorThreeAxis, Value oldValue, Value newValue);

    void didUpdateDirection(TiltSensorThreeAxis tiltSensorThreeAxis, Value oldValue, Value newValue);

    void didUpdateAngle(TiltSensorThreeAxis tiltSensorThreeAxis, Value oldValue, Value newValue);

    void didUpdateImpact(TiltSensorThreeAxis tiltSensorThreeAxis, Value oldValue, Value newValue);

    void didUpdateAcceleration(TiltSensorThreeAxis tiltSensorThreeAxis, Value oldValue, Value newValue);
}
