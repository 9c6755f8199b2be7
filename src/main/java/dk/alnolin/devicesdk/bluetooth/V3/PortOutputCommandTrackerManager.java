/*
 * Routes output command work to one PortOutputCommandTracker per port ID and relays tracker events
 * to registered listeners. One shared instance holds a SparseArray keyed by port ID. execute,
 * handleFeedback and handleDetachedPortID each create that port's tracker on first use and then
 * delegate to it. Each tracker is constructed with the manager itself as its
 * PortOutputCommandTrackerCallbackListener. The manager's three callback methods log the event and
 * pass it to a helper that fans it out to the listeners registered here.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.Locale;

public class PortOutputCommandTrackerManager implements PortOutputCommandTrackerCallbackListener {

    /**
     * Maps port ID to tracker. Entries are added lazily, one per port, and are removed only all at
     * once by reset.
     */
    private final SparseArray<PortOutputCommandTracker> portCommandTrackers = new SparseArray<>();
    private final PortOutputCommandTrackerManagerCallbackHelper callbackHelper = new PortOutputCommandTrackerManagerCallbackHelper();

    private PortOutputCommandTrackerManager() {
        //Singleton
    }

    @NonNull
    public static PortOutputCommandTrackerManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Drops every port's tracker, so the next call for any port starts with a fresh one.
     * Registered listeners are kept because they live in callbackHelper.
     */
    void reset() {
        portCommandTrackers.clear();
    }

    /**
     * The immediately flag and the command ID are handed to the port's tracker unchanged, after
     * the tracker is guaranteed to exist.
     */
    void execute(@NonNull final PortOutputCommandTracker.PortOutputCommandTrackerAction action, boolean immediately, final int portID, final int commandID) {
        ensurePortCommandTrackerExists(portID);
        portCommandTrackers.get(portID).execute(action, commandID, immediately);
    }

    void handleFeedback(final int feedback, final int portID) {
        ensurePortCommandTrackerExists(portID);
        portCommandTrackers.get(portID).feedbackReceived(feedback);
    }

    /**
     * An unknown port ID still gets a new tracker, only so that detached can be called on it.
     */
    public void handleDetachedPortID(int portID) {
        ensurePortCommandTrackerExists(portID);
        portCommandTrackers.get(portID).detached();
    }

    /**
     * indexOfKey returns a negative value when the key is absent. Creating the tracker here means
     * the get calls that follow never return null.
     */
    private void ensurePortCommandTrackerExists(final int portID) {
        if (portCommandTrackers.indexOfKey(portID) < 0) {
            portCommandTrackers.put(portID, new PortOutputCommandTracker(this, portID));
        }
    }

    void registerCallbackListener(final PortOutputCommandTrackerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    void unregisterCallbackListener(final PortOutputCommandTrackerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    /**
     * Each of the three overrides logs the event and forwards it to callbackHelper. The listener
     * calls themselves happen later, from the posted Runnable.
     */
    @Override
    public void onCommandCompleted(final int commandID, final boolean completed, final int portID) {
        LDSDKLogger.d(String.format(Locale.getDefault(), "Manager: PortID: %d completed commandID: %d with status: %b",
                                                            portID, commandID, completed));
        callbackHelper.performOnCommandCompletedCallback(commandID, completed, portID);
    }

    @Override
    public void onBufferFull(final int portID, final int commandID) {
        LDSDKLogger.d(String.format(Locale.getDefault(), "Manager: PortID: %d discarded commandID: %d since buffer full", portID, commandID));
        callbackHelper.performOnBufferFullCallback(portID, commandID);
    }

    @Override
    public void onReadyForNextCommand(final int portID) {
        LDSDKLogger.d(String.format(Locale.getDefault(), "Manager: PortID: %d ReadyForNextCommandForPortID", portID));
        callbackHelper.performOnReadyForNextCommandCallback(portID);
    }

    /**
     * INSTANCE is built when getInstance first touches Holder, and class initialization runs
     * exactly once.
     */
    private static class Holder {
        static final PortOutputCommandTrackerManager INSTANCE = new PortOutputCommandTrackerManager();
    }
}
