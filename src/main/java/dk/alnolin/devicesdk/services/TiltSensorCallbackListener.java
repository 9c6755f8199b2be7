package dk.alnolin.devicesdk.services;

/**
 * TiltSensor calls the method matching its current mode (angle, tilt direction or crash), after
 * the generic observers.
 */
public interface TiltSensorCallbackListener extends ServiceCallbackListener {

    void didUpdateDirection(TiltSensor tiltSensor, Value oldDirection, Value direction);

    void didUpdateAngle(TiltSensor tiltSensor, Value oldAngle, Value angle);

    void didUpdateCrash(TiltSensor tiltSensor, Value oldCrash, Value crash);
}
