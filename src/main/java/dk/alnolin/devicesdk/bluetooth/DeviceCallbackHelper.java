/*
 * Fans device events out to every registered DeviceCallbackListener. Each perform method captures
 * its final arguments in a new Runnable and hands it to HandlerHelper's shared instance, so
 * delivery happens later and not on the caller's stack. The listener set is read only when that
 * Runnable runs. A listener added or removed between posting and running is therefore affected by
 * that change. The listener set is the only state, and it is shared by the registration calls and
 * every queued Runnable.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.messages.ErrorType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper Class for performing LegoDevice DeviceCallbackListener callback actions (register/unregister listeners and call listeners)
 * this behavior is consistent for all LegoBluetoothDevices
 * All callbacks are called on the thread of the Handler in runnables created from the parameters given
 *
 * Free to use for all general device callbacks
 */
public class DeviceCallbackHelper {
    // Internal device callback listeners, concurrency safe and convenient to iterate
    private final Set<DeviceCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<DeviceCallbackListener, Boolean>());

    /**
     * The set is backed by a ConcurrentHashMap and keeps at most one entry per listener by equals.
     * Registering the same listener twice still yields one call per event. A null listener is
     * rejected by the map with a NullPointerException.
     */
    public void registerCallbackListener(DeviceCallbackListener callback) {
        callbackListeners.add(callback);
    }

    /**
     * Removing a listener that was never registered does nothing. Because queued Runnables read
     * the set only when they run, removal also stops events that were posted before this call but
     * have not yet run.
     */
    public void unregisterCallbackListener(DeviceCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    /**
     * This method is package-private, unlike the other members, so only code in this package can
     * drop every listener at once. Any Runnable already posted then iterates an empty set and
     * delivers nothing.
     */
    void reset() {
        callbackListeners.clear();
    }

    /**
     * The device info and the error are passed on exactly as given; the helper does not check
     * which of them is set. Every perform method below follows this same shape: capture the final
     * arguments, build one Runnable, post it.
     */
    public void performDidUpdateDeviceInfoCallback(final LegoDevice device, final DeviceInfo deviceInfo, final LDSDKError error) {
        Runnable didUpdateDeviceInfoRunnable = new Runnable() {
            @Override
            public void run() {
                // Iteration over the ConcurrentHashMap-backed set is weakly consistent, so a
                // listener may unregister itself or others inside a callback without a
                // ConcurrentModificationException. The order in which listeners are called is not
                // defined.
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateDeviceInfo(device, deviceInfo, error);
                }
            }
        };
        postRunnableFromSuitedHandler(didUpdateDeviceInfoRunnable);
    }


    public void performDidChangeButtonStateCallback(final LegoDevice device, final boolean buttonPressed) {
        Runnable didChangeButtonStateRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didChangeButtonState(device, buttonPressed);
                }
            }
        };
        postRunnableFromSuitedHandler(didChangeButtonStateRunnable);
    }

    /**
     * Both raising and clearing an alert go through here, told apart only by the active flag.
     */
    public void performDidUpdateAlertTypeCallback(final LegoDevice device, final HubAlert alert, final boolean active) {
        Runnable didUpdateAlertTypeRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateAlertType(device, alert, active);
                }
            }
        };
        postRunnableFromSuitedHandler(didUpdateAlertTypeRunnable);
    }

    /**
     * The battery level is forwarded unchanged; no range check is done here.
     */
    public void performDidUpdateBatteryLevelCallback(final LegoDevice device, final int batteryLevel) {
        Runnable didUpdateBatteryLevelRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateBatteryLevel(device, batteryLevel);
                }
            }
        };
        postRunnableFromSuitedHandler(didUpdateBatteryLevelRunnable);
    }

    /**
     * The old and new names are both passed, so listeners need not keep the previous name
     * themselves.
     */
    public void performDidChangeNameCallback(final LegoDevice device, final String oldName, final String newName) {
        Runnable didChangeNameRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didChangeName(device, oldName, newName);
                }
            }
        };
        postRunnableFromSuitedHandler(didChangeNameRunnable);
    }

    public void performDidFailToAddServiceWithErrorCallback(final LegoDevice device, final LDSDKError error) {
        Runnable didFailToAddServiceWithErrorRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didFailToAddServiceWithError(device, error);
                }
            }
        };
        postRunnableFromSuitedHandler(didFailToAddServiceWithErrorRunnable);
    }

    public void performDidRemoveServiceCallback(final LegoDevice device, final LegoService service) {
        Runnable didRemoveServiceRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didRemoveService(device, service);
                }
            }
        };
        postRunnableFromSuitedHandler(didRemoveServiceRunnable);
    }

    public void performDidAddServiceCallback(final LegoDevice device, final LegoService service) {
        Runnable didAddServiceRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didAddService(device, service);
                }
            }
        };
        postRunnableFromSuitedHandler(didAddServiceRunnable);
    }

    /**
     * This method has no Callback suffix but posts like the others. The listener method it calls
     * is didChangeNetworkID, with the old ID first.
     */
    public void performDidChangeConnectedNetworkID(final LegoDevice device, final int oldNetworkID, final int networkId) {
        Runnable didChangeNetworkIDRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didChangeNetworkID(device, oldNetworkID, networkId);
                }
            }
        };
        postRunnableFromSuitedHandler(didChangeNetworkIDRunnable);
    }

    public void performDidUpdateRSSIValueCallback(final LegoDevice device, final int rssi) {
        Runnable didUpdateRSSIValueRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateRSSIValue(device, rssi);
                }
            }
        };
        postRunnableFromSuitedHandler(didUpdateRSSIValueRunnable);
    }

    /**
     * Raw RSSI and hub-calculated RSSI reach two separate listener methods, so a listener that
     * wants both must handle both.
     */
    public void performDidUpdateCalculatedRSSIValueCallback(final LegoDevice device, final int rssi) {
        Runnable didUpdateCalculatedRSSIValue = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateHubCalculatedRSSIValue(device, rssi);
                }
            }
        };
        postRunnableFromSuitedHandler(didUpdateCalculatedRSSIValue);
    }

    /**
     * The error type, the free-text description and the related message type are forwarded without
     * inspection.
     */
    public void performDidExperienceError(final LegoDevice device, final ErrorType errorType, final String description, final LegoMessageType msgType) {
        Runnable didExperienceErrorRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didExperienceError(device, errorType, description, msgType);
                }
            }
        };
        postRunnableFromSuitedHandler(didExperienceErrorRunnable);
    }

    public void performWillSwitchOffCallback(final LegoDevice device) {
        Runnable willSwitchOffRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.deviceWillSwitchOff(device);
                }
            }
        };
        postRunnableFromSuitedHandler(willSwitchOffRunnable);
    }

    public void performWillDisconnectCallback(final LegoDevice device) {
        Runnable willDisconnectRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.deviceWillDisconnect(device);
                }
            }
        };
        postRunnableFromSuitedHandler(willDisconnectRunnable);
    }

    public void performWillGoIntoBootMode(final LegoDevice device) {
        Runnable willGoIntoBootModeRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.deviceWillGoIntoBootMode(device);
                }
            }
        };
        postRunnableFromSuitedHandler(willGoIntoBootModeRunnable);
    }

    /**
     * Unlike every other perform method, this event reaches only listeners that also implement the
     * package-private DeviceCallbackListenerInternal.
     */
    public void performDidFinishDeviceInterrogation(final LegoDevice device) {
        Runnable didFinishDeviceInterrogationRunnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    // The instanceof test is the filter: a plain public listener is skipped
                    // silently, with no error and no call.
                    if (callbackListener instanceof DeviceCallbackListenerInternal) {
                        DeviceCallbackListenerInternal internal_listener =
                                (DeviceCallbackListenerInternal) callbackListener;
                        internal_listener.didFinishInterrogation(device);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didFinishDeviceInterrogationRunnable);
    }

    /**
     * Every perform method posts through this single point, so a change to how callbacks are
     * dispatched touches only this line.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
