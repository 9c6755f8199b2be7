/*
 * Holds the listeners of AttachedIOManager and delivers each completion notice by posting one
 * runnable through HandlerHelper, which calls every listener in turn.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class for dispatching {@link AttachedIOManager} callbacks to the registered listeners.
 */
class AttachedIOManagerCallbackHelper {
    /**
     * The set is backed by ConcurrentHashMap, so registering a listener twice keeps one entry, and
     * changes made while a runnable iterates do not throw.
     */
    private final Set<AttachedIOManagerCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<AttachedIOManagerCallbackListener, Boolean>());

    void registerCallbackListener(AttachedIOManagerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    void unregisterCallbackListener(AttachedIOManagerCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    void performDidFindModeInformation(final AttachedIOIdentificationKey key) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The set is read when the runnable runs, not when it is posted, so a listener
                // removed in between is not called.
                for (AttachedIOManagerCallbackListener listener : callbackListeners) {
                    listener.didFindModeInformationForAttachedIOWithKey(key);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
