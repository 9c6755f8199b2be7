/*
 * Delivers IO events to registered IOCallbackListeners, filtered per listener by port. For each
 * event, every listener is first asked for its ConnectInfo through didRequestConnectInfo. Only
 * listeners whose port ID equals the event's port receive the event method. Each perform method
 * wraps its final arguments in a Runnable and posts it through HandlerHelper's shared instance. As
 * a result, both the listener set and each listener's ConnectInfo are read when the Runnable runs,
 * not when the event is reported.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.BluetoothIOV3;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper Class for performing IO callback actions (register/unregister listeners and call listeners)
 * this behavior is consistent for all LegoBluetoothDevices, especially the internal IO callback actions
 * All callbacks are called on the thread of the Handler in runnables created from the parameters given
 */
public class IoCallbackHelper {
    // IO callback listeners
    private final Set<IOCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOCallbackListener, Boolean>());


    /**
     * The set is backed by a ConcurrentHashMap, so duplicate registrations collapse to one entry
     * and a null listener throws NullPointerException.
     */
    public void registerCallbackListener(IOCallbackListener callback) {
        callbackListeners.add(callback);
    }

    public void unregisterCallbackListener(IOCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    /**
     * This method is public here, unlike in DeviceCallbackHelper. Afterwards, Runnables that were
     * already posted find no listeners.
     */
    public void reset() {
        callbackListeners.clear();
    }

    /**
     * Asks every listener for its ConnectInfo and discards the results. This is the only method
     * with no port filter.
     */
    public void performDidRequestConnectInfoCallback(final IO io) {
        final Runnable requestConnectInfoRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didRequestConnectInfo(io);
                }
            }
        };
        postRunnableFromSuitedHandler(requestConnectInfoRunnable);
    }

    public void performDidReceiveValueDataCallback(final IO io, final int portID, final @Nullable byte[] value) {
        final Runnable didReceiveValueDataRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    // didRequestConnectInfo is called once per listener per event, even when value
                    // is null and nothing will be delivered.
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    // A null payload is dropped for every listener. Example: a listener whose
                    // ConnectInfo reports port 1 receives a payload for port 1, ignores one for
                    // port 2, and gets nothing for a null array on port 1.
                    boolean dataIsValid = value != null;
                    if (dataIsValid && (connectInfo.getPortID() == portID)) {
                        callbackListener.didReceiveValueData(io, value);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didReceiveValueDataRunnable);
    }

    /**
     * Uses the same null and port filtering as the overload above. The mode/data-set configuration
     * list is passed untouched to the three-argument listener method.
     */
    public void performDidReceiveValueDataCallback(final IO io, final int portID, final @Nullable byte[] value, final List<Integer> modeDataSetConfiguration) {
        final Runnable didReceiveValueDataRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    boolean dataIsValid = value != null;
                    if (dataIsValid && (connectInfo.getPortID() == portID)) {
                        callbackListener.didReceiveValueData(io, value, modeDataSetConfiguration);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didReceiveValueDataRunnable);
    }

    /**
     * Here the port to match is read from the format itself rather than from a separate argument.
     */
    public void performDidReceiveInputFormatCallback(final IO io, final @NonNull InputFormat format) {
        final Runnable didReceiveInputFormatRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    if (connectInfo.getPortID() == format.getPortID()) {
                        callbackListener.didReceiveInputFormat(io, format);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didReceiveInputFormatRunnable);
    }

    /**
     * Takes a BluetoothIOV3 rather than a plain IO, and reads the port through portID() on the
     * combined format.
     */
    public void performDidReceiveInputFormatCombinedCallback(final BluetoothIOV3 io, final @NonNull InputFormatCombined format) {
        final Runnable didReceiveInputFormatCombinedRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    if (connectInfo.getPortID() == format.portID()) {
                        callbackListener.didReceiveInputFormatCombined(io, format);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didReceiveInputFormatCombinedRunnable);
    }

    /**
     * The port filter applies here; commandID and completed are passed through without inspection.
     */
    public void performDidCompleteCommandCallback(final IO io, final int commandID, final int portID, final boolean completed) {
        final Runnable didCompleteCommandRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    if (connectInfo.getPortID() == portID) {
                        callbackListener.didCompleteCommand(io, commandID, portID, completed);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didCompleteCommandRunnable);
    }

    public void performDidBecomeReadyForNewCommandCallback(final IO io, final int portID) {
        final Runnable didBecomeReadyForNewCommandRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    if (connectInfo.getPortID() == portID) {
                        callbackListener.didBecomeReadyForNewCommand(io, portID);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didBecomeReadyForNewCommandRunnable);
    }

    public void performDidReachBufferFullAndDiscardedCommandCallback(final IO io, final int portID, final int commandID) {
        final Runnable didReachBufferFullAndDiscardedCommandRunnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    if (connectInfo.getPortID() == portID) {
                        // The listener receives commandID before portID, which is the reverse of
                        // this method's own parameter order.
                        callbackListener.didReachBufferFullAndDiscardedCommand(io, commandID, portID);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(didReachBufferFullAndDiscardedCommandRunnable);
    }

    /**
     * This is the single dispatch point for every perform method in this helper.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }

}
