/*
 * Adds an interrogation-finished callback that DeviceCallbackHelper delivers only to listeners
 * implementing this package-private interface.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;

/**
 * Internal extension for the DeviceCallbackListener callbacks
 */
 interface DeviceCallbackListenerInternal extends DeviceCallbackListener {
    void didFinishInterrogation(LegoDevice legodevice);
}
