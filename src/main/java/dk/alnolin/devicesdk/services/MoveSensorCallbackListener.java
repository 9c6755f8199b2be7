/*
 * Receives MoveSensor speed updates with the previous and new value.
 */
package dk.alnolin.devicesdk.services;

public interface MoveSensorCallbackListener extends ServiceCallbackListener {

    void didUpdateSpeed(MoveSensor moveSensor, Value oldValue, Value newValue);
}
