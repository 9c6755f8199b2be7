package dk.alnolin.devicesdk.services;

/**
 * MotorWithTacho calls the method matching its current mode (speed or position), after the
 * generic observers.
 */
public interface MotorWithTachoCallbackListener extends ServiceCallbackListener {

    void didUpdateSpeed(MotorWithTacho motorWithTacho, Value oldValue, Value newValue);

    void didUpdatePosition(MotorWithTacho motorWithTacho, Value oldValue, Value newValue);
}
