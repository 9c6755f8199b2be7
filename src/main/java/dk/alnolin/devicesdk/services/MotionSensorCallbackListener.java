package dk.alnolin.devicesdk.services;

/**
 * MotionSensor calls the method matching its current mode, after the generic observers.
 */
public interface MotionSensorCallbackListener extends ServiceCallbackListener {

    void didUpdateDistance(MotionSensor motionSensor, Value oldDistance, Value newDistance);

    /**
     * Receives only the new count, not the previous one.
     */
    void didUpdateCount(MotionSensor motionSensor, Value count);
}
