/*
 * Called with the key once an attached device's mode information completes.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

public interface AttachedIOManagerCallbackListener {
    void didFindModeInformationForAttachedIOWithKey(AttachedIOIdentificationKey key);
}
