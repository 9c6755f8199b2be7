/*
 * Keeps the set of tracker listeners and delivers each event to all of them by posting a Runnable
 * through HandlerHelper instead of calling them directly. Each perform method captures its
 * arguments in a Runnable that loops over the listener set when it runs.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class PortOutputCommandTrackerManagerCallbackHelper {

    /**
     * A set backed by a ConcurrentHashMap. Registering the same listener twice keeps one entry,
     * and adding or removing during a delivery loop does not throw
     * ConcurrentModificationException.
     */
    private final Set<PortOutputCommandTrackerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<PortOutputCommandTrackerCallbackListener, Boolean>());

    void registerCallbackListener(final PortOutputCommandTrackerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    void unregisterCallbackListener(final PortOutputCommandTrackerCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    /**
     * The listener set is read when the Runnable runs, not when it is posted. A listener
     * unregistered in between misses the event, and one registered in between receives it.
     */
    void performOnCommandCompletedCallback(final int commandID, final boolean completed, final int portID) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (PortOutputCommandTrackerCallbackListener listener : callbackListeners) {
                    listener.onCommandCompleted(commandID, completed, portID);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    void performOnBufferFullCallback(final int portID, final int commandID) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (PortOutputCommandTrackerCallbackListener listener : callbackListeners) {
                    listener.onBufferFull(portID, commandID);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    void performOnReadyForNextCommandCallback(final int portID) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (PortOutputCommandTrackerCallbackListener listener : callbackListeners) {
                    listener.onReadyForNextCommand(portID);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * This is the single posting point for all three event kinds, so delivery goes through
     * HandlerHelper in every case.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
