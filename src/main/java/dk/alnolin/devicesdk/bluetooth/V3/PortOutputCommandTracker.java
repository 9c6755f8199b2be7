package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Makes sure the Port Output Buffer is not exceeded when executing Port Output Commands on a
 * port. When an action is allowed, it is directly executed and its completion id is queued to
 * track the command until the port reports it done.
 */
public class PortOutputCommandTracker implements PortStateMachineCallbackListener {

    /**
     * This is the number of commands the port may hold at once.
     */
    private static final int PORT_MAXIMUM_BUFFER_SIZE = 2;
    @Nullable
    private final PortOutputCommandTrackerCallbackListener listener;
    @NonNull
    private final List<Integer> commandCompletionIDs;
    private final int portID;
    @NonNull
    private final PortStateMachine stateMachine;

    public PortOutputCommandTracker(@Nullable PortOutputCommandTrackerCallbackListener listener, int portID) {
        this.listener = listener;
        this.portID = portID;
        this.stateMachine = new PortStateMachine(this);
        this.commandCompletionIDs = new ArrayList<>(PORT_MAXIMUM_BUFFER_SIZE);
    }

    /**
     * Executes the received command if the port is ready. The completion id is used to keep track of
     * a command running on a port, and to verify it is completed.
     */
    public void execute(@NonNull PortOutputCommandTrackerAction commandAction, int commandCompletionID, boolean immediateExecution) {
        // Immediate execution bypasses the limit, so the list can grow past
        // PORT_MAXIMUM_BUFFER_SIZE. IDs are appended so completions match commands in FIFO order.
        if (commandCompletionIDs.size() < PORT_MAXIMUM_BUFFER_SIZE || immediateExecution) {
            commandCompletionIDs.add(commandCompletionIDs.size(), commandCompletionID);
            commandAction.execute();
        } else {
            // Negative completion IDs are never reported to the listener.
            if (listener != null && commandCompletionID >= 0) {
                listener.onBufferFull(portID, commandCompletionID);
            }
        }
    }

    /**
     * Passes received feedback to the state machine.
     */
    public void feedbackReceived(int feedback) {
        stateMachine.handleEvent(feedback);
    }

    /**
     * A command still in progress is fed a synthetic discarded plus idle feedback, 0x04 | 0x08 =
     * 0x0C, so its completion is still delivered.
     */
    void detached() {
        if (this.stateMachine.isCommandInProgress()) {
            this.stateMachine.handleEvent(MessageUtils.getPortOutputFeedbackValue(EnumSet.of(MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_DISCARDED, MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_IDLE)));
        }
    }

    /**
     * Each completion matches the oldest queued ID, and a done event with an empty queue is
     * ignored. The ID is removed even when it is negative or there is no listener, which keeps the
     * queue aligned. Readiness is signalled only after a reported completion.
     */
    @Override
    public void onCommandDone(boolean success) {
        if (commandCompletionIDs.size() > 0) {
            final int commandID = commandCompletionIDs.get(0);
            commandCompletionIDs.remove(0);
            if (listener != null && commandID >= 0) {
                listener.onCommandCompleted(commandID, success, portID);
                if (commandCompletionIDs.size() < PORT_MAXIMUM_BUFFER_SIZE) {
                    listener.onReadyForNextCommand(this.portID);
                }
            }
        }
    }

    public interface PortOutputCommandTrackerAction {
        /**
         * Action to be executed when execution of a new command is allowed.
         */
        void execute();
    }
}
