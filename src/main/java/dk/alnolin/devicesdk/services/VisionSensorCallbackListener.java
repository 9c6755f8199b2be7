/*
 * Callbacks for a vision sensor, one per reading kind, each given the sensor and the Value before
 * and after an update; VisionSensor picks the kind from its current mode through its callback
 * helper.
 */
package dk.alnolin.devicesdk.services;

public interface VisionSensorCallbackListener extends ServiceCallbackListener {

    void didUpdateMeasuredColor(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateDetect(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateCount(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateReflection(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateAmbient(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateColorIndex(VisionSensor visionSensor, Value oldValue, Value newValue);

    void didUpdateRGB(VisionSensor visionSensor, Value oldValue, Value newValue);
}
