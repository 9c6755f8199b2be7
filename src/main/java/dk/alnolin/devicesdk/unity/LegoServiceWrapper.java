/*
 * Declares the operations Unity can run on one service of a connected device, each addressed by a
 * device identifier and a port ID. One implementation looks up the service for that pair on each
 * call.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.Nullable;

public interface LegoServiceWrapper {
    void updateServiceData(@Nullable String deviceUUID, int portID);

    void updateInputFormat(@Nullable String deviceUUID, int portID,
                           int mode, int deltaInterval, boolean notificationEnabled);

    /**
     * Takes the device identifier and port after the mode settings, unlike the other methods, so
     * callers must match this argument order.
     */
    void addCombinedMode(int modeNumber, int deltaInterval,
                         boolean notificationEnabled, @Nullable String deviceUUID, int portID);

    void activateCombinedModes(@Nullable String deviceUUID, int portID);

    void resetCombinedModeConfiguration(@Nullable String deviceUUID, int portID);

    void activateBehaviorNumber(@Nullable String deviceUUID, int portID, int behavior);

    void deactivateActiveBehavior(@Nullable String deviceUUID, int portID);

    void sendReadValueRequest(@Nullable String deviceUUID, int portID);

    void sendResetStateRequest(@Nullable String deviceUUID, int portID);

    void sendServiceMessage(@Nullable String deviceUUID, int portID, @Nullable String jsonString);
}
