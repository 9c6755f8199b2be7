/*
 * Spreads device-manager events to every registered DeviceManagerCallbackListener. Each perform
 * method captures its arguments, wraps a loop over the listeners in a Runnable, and posts it
 * through the HandlerHelper singleton. Listeners therefore run when the handler executes the task,
 * not inside the perform call. The listener set is read when the task runs, not when it is posted,
 * so a listener registered or removed in between is affected.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DeviceManagerCallbackHelper {
    /**
     * A set backed by ConcurrentHashMap lets listeners register or unregister while a posted loop
     * is iterating, without a ConcurrentModificationException. It rejects a null listener with a
     * NullPointerException, on both add and remove. Adding the same listener twice keeps one
     * entry, so it is notified once.
     */
    private final Set<DeviceManagerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<DeviceManagerCallbackListener, Boolean>());

    void registerCallbackListener(DeviceManagerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    void unregisterCallbackListener(DeviceManagerCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    /**
     * The device is captured as a final when the call is made. Every listener present when the
     * task runs gets that same object.
     */
    void performDeviceAppearedCallback(final LegoDevice legoDevice) {
        Runnable deviceAppeared = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceAppeared(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(deviceAppeared);
    }

    void performBootLoaderAppearedCallback(final LegoDevice legoDevice) {
        Runnable bootLoaderDeviceAppeared = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onBootLoaderDeviceAppeared(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(bootLoaderDeviceAppeared);
    }

    void performDeviceDisappearedCallback(final LegoDevice legoDevice) {
        Runnable deviceDisappeared = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceDisappeared(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(deviceDisappeared);
    }

    void performBootLoaderDisappearedCallback(final LegoDevice legoDevice) {
        Runnable bootLoaderDisappeared = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onBootLoaderDeviceDisappeared(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(bootLoaderDisappeared);
    }

    void performWillStartConnectingToDeviceCallback(final LegoDevice legoDevice) {
        Runnable willStartConnectingToDevice = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onWillStartConnectingToDevice(legoDevice);
                }
            }
        };
        postRunnableFromSuitedHandler(willStartConnectingToDevice);
    }

    void performDidStartInterrogatingDevice(final LegoDevice legoDevice) {
        Runnable didStartInterrogatingDevice = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidStartInterrogatingDevice(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(didStartInterrogatingDevice);
    }

    void performDidFinishInterrogratingDevice(final LegoDevice legoDevice) {
        Runnable didFinishInterrogratingDevice = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFinishInterrogatingDevice(legoDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(didFinishInterrogratingDevice);
    }

    /**
     * autoReconnect and error are forwarded unchanged, and error may be null for a clean
     * disconnect.
     */
    void performDidDisconnectFromDevice(final LegoDevice legoDevice, final boolean autoReconnect, final LDSDKError error) {
        Runnable didDisconnectFromDevice = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidDisconnectFromDevice(legoDevice, autoReconnect, error);
                }
            }
        };
        postRunnableFromSuitedHandler(didDisconnectFromDevice);
    }

    void performDidFailToConnectToDevice(final LegoDevice legoDevice, final boolean autoReconnect, final LDSDKError error) {
        Runnable didFailtoConnectToDevice = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFailToConnectToDevice(legoDevice, autoReconnect, error);
                }
            }
        };
        postRunnableFromSuitedHandler(didFailtoConnectToDevice);
    }


    /**
     * The same array instance is given to each listener in turn, so a change made by one listener
     * is seen by the next.
     */
    public void performOnDidFailPermissionsCheck(final String[] requiredPermissions) {
        Runnable failPermissionsCheck = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFailPermissionsCheck(requiredPermissions);
                }
            }
        };

        postRunnableFromSuitedHandler(failPermissionsCheck);
    }

    public void performDidUpdateFlashState(final LegoDeviceManager.FlashFirmwareState state, final LDSDKError status) {
        Runnable didUpdateFlashState = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidUpdateFlashState(state, status);
                }
            }
        };

        postRunnableFromSuitedHandler(didUpdateFlashState);
    }

    /**
     * The percentage is passed on with no range check or clamping.
     */
    public void performDidUpdateFlashProgress(final int percentage) {
        Runnable didUpdateFlashProgress = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidUpdateFlashProgress(percentage);
                }
            }
        };

        postRunnableFromSuitedHandler(didUpdateFlashProgress);
    }

    public void performDidChangeState(final LegoDeviceManager.DeviceManagerState state) {
        Runnable didChangeState = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidChangeState(state);
                }
            }
        };

        postRunnableFromSuitedHandler(didChangeState);
    }

    /**
     * Every event goes through this one method, so changing how or where callbacks are delivered
     * needs a change only here.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
