/*
 * Delivers Bluetooth device-manager events to every registered listener. Each perform method wraps
 * one listener call in a Runnable and hands it to HandlerHelper rather than calling listeners
 * directly. The event arguments are captured when the perform method is called, but the listener
 * set is read only when the runnable runs, so a listener added or removed in between is notified
 * or skipped to match. The listener set is the only shared state, and it is backed by a
 * ConcurrentHashMap so registration can change it while a posted runnable iterates it.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BluetoothDeviceManagerCallbackHelper {

    /**
     * This set is a view over a ConcurrentHashMap. Adding the same listener twice keeps one entry,
     * and a null listener throws NullPointerException. Iteration in the runnables is weakly
     * consistent, so a listener that unregisters itself during a callback does not cause
     * ConcurrentModificationException.
     */
    private final Set<LegoBluetoothDeviceManagerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<LegoBluetoothDeviceManagerCallbackListener, Boolean>());

    // Register and unregister listeners
    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callback) {
        // Removing a listener that is not registered does nothing. A removal made after a perform
        // call but before its runnable runs stops that listener from receiving the event.
        callbackListeners.remove(callback);
    }

    // Performing of callbacks
    void performDeviceDidAppearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        // The listener is not invoked here; the device reference is captured by the anonymous
        // Runnable and delivered only when the posted runnable runs.
        Runnable deviceAppeared = new Runnable() {
            @Override
            public void run() {
                // Iteration follows the hash map's order, not registration order, so listeners
                // must not rely on being called before or after one another.
                for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDeviceDidAppear(legoBluetoothDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(deviceAppeared);
    }

    public void performBootLoaderDeviceDidAppearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable bootloaderDeviceAppeared = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onBootLoaderDeviceDidAppear(legoBluetoothDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(bootloaderDeviceAppeared);
    }

    void performDeviceDidDisappearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable deviceDisppeared = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceDidDisappear(legoBluetoothDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(deviceDisppeared);
    }

    void performBootLoaderDidDisappearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable bootloaderDeviceDisppeared = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onBootLoaderDidDisappear(legoBluetoothDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(bootloaderDeviceDisppeared);
    }

    void performWillStartConnectingToDeviceCallback(final LegoBluetoothDevice deviceThatIsConnecting) {
        Runnable willStartConnectingToDevice = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onWillStartConnectingToDevice(deviceThatIsConnecting);
                }
            }
        };
        postRunnableFromSuitedHandler(willStartConnectingToDevice);
    }

    void performDidStartInterrogatingDeviceCallback(final LegoBluetoothDevice deviceThatIsInterrogated) {
        Runnable startInterregatingDevice = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidStartInterrogatingDevice(deviceThatIsInterrogated);
                }
            }
        };
        postRunnableFromSuitedHandler(startInterregatingDevice);
    }

    void performDidFinishInterrogatingDeviceCallback(final LegoBluetoothDevice interrogatedDevice) {
        Runnable finishInterregatingDevice = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFinishInterrogatingDevice(interrogatedDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(finishInterregatingDevice);
    }

    /**
     * The autoReconnect flag and the error are passed through exactly as given; nothing here
     * checks them, so listeners may receive a null error if the caller supplies one.
     */
    void performDidDisconnectFromDeviceCallback(final LegoBluetoothDevice disconnectedDevice, final boolean autoReconnect, final LDSDKError error) {
        Runnable disconnectFromDevice = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidDisconnectFromDevice(disconnectedDevice, autoReconnect, error);
                }
            }
        };
        postRunnableFromSuitedHandler(disconnectFromDevice);
    }

    void performDidFailToConnectToDeviceCallback(final LegoBluetoothDevice notConnectedDevice, final boolean autoReconnect, final LDSDKError error) {
        Runnable didFailToConnect = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFailToConnectToDevice(notConnectedDevice, autoReconnect, error);
                }
            }
        };
        postRunnableFromSuitedHandler(didFailToConnect);
    }

    public void performDidUpdateBootLoaderFlashStateCallback(final LegoBluetoothDeviceManager legoBluetoothDeviceManager, final LegoDeviceManager.FlashFirmwareState state, final LDSDKError status) {

        Runnable didStartUpdateFirmware = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidUpdateFlashState(state, status);
                }
            }
        };
        postRunnableFromSuitedHandler(didStartUpdateFirmware);
    }

    public void performDidFlashFirmwareWithPercentageCallback(final LegoBluetoothDeviceManager legoBluetoothDeviceManager, final int percentage) {
        Runnable flashedFirmwareWithPercentageUpdate = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    // The percentage is forwarded as given with no range check, so listeners see
                    // whatever value the caller computed.
                    callbackListener.onDidUpdateFlashProgress(percentage);
                }
            }
        };
        postRunnableFromSuitedHandler(flashedFirmwareWithPercentageUpdate);
    }

    /**
     * Reports a change of the manager's state; like the other perform methods, it only schedules
     * delivery rather than notifying listeners inside the caller's stack.
     */
    public void performDidChangeStateCallback(final LegoDeviceManager.DeviceManagerState scanState) {
        Runnable didChangeState = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidChangeState(scanState);
                }
            }
        };
        postRunnableFromSuitedHandler(didChangeState);
    }

    /**
     * This is the single point through which every callback is scheduled, so changing where or how
     * callbacks run only needs a change here.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }

}
