/*
 * Tracks one port's output command state from the feedback values the port reports and turns each
 * one into per-command results for a listener. handleEvent matches the feedback against exact flag
 * combinations allowed in the current state. For each result it calls onCommandDone once, with
 * false for a discarded command and true for a completed one, and then stores the next state.
 * isCommandInProgress and isBufferFull only read the stored state, so they reflect the latest
 * feedback.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.EnumSet;
import java.util.Locale;

import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.getPortOutputFeedbackValue;
import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_BUSY_EMPTY;
import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_BUSY_FULL;
import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_COMPLETED;
import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_DISCARDED;
import static dk.alnolin.devicesdk.bluetooth.V3.MessageUtils.PortOutputCommandFeedbackTypeBitFlagEnum.BIT_IDLE;

class PortStateMachine {

    /**
     * Starts as IDLE and changes only through handleEvent.
     */
    private PortStateMachineState state;
    private final PortStateMachineCallbackListener listener;

    public PortStateMachine(PortStateMachineCallbackListener listener) {
        state = PortStateMachineState.IDLE;
        this.listener = listener;
    }

    boolean isCommandInProgress() {
        return state != PortStateMachineState.IDLE;
    }

    boolean isBufferFull() {
        return state == PortStateMachineState.BUSY_FULL;
    }

    /**
     * The state is always replaced, even for unexpected feedback, which resets it to IDLE.
     */
    void handleEvent(int feedback) {
        state = handleEventCalculatingNewState(feedback);
    }
    @NonNull
    private PortStateMachineState handleEventCalculatingNewState(int feedback) {
        // Feedback is compared with ==, so only the exact flag set listed matches, and a value
        // with an extra or missing flag falls to the error path. For example, in BUSY_EMPTY a
        // feedback of BUSY_EMPTY alone is not listed, so it is logged as unexpected and the state
        // becomes IDLE.
        switch (state) {
            case IDLE:
                // A completion can arrive while already IDLE. It is reported as done without a
                // state change.
                if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_COMPLETED))) {
                    listener.onCommandDone(true);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_BUSY_EMPTY))) {
                    return PortStateMachineState.BUSY_EMPTY;
                }
                break;
            case BUSY_EMPTY:
                if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_COMPLETED))) {
                    listener.onCommandDone(true);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_DISCARDED))) {
                    listener.onCommandDone(false);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_COMPLETED, BIT_DISCARDED))) {
                    // Two results come from one event. The discard is reported first, then the
                    // completion.
                    listener.onCommandDone(false);
                    listener.onCommandDone(true);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_BUSY_EMPTY, BIT_DISCARDED))) {
                    listener.onCommandDone(false);
                    return PortStateMachineState.BUSY_EMPTY;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_BUSY_FULL))) {
                    return PortStateMachineState.BUSY_FULL;
                }
                break;
            case BUSY_FULL:
                // Leaving BUSY_FULL for IDLE reports two results per event. This branch reports
                // two completions, and IDLE plus DISCARDED reports two discards.
                if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_COMPLETED))) {
                    listener.onCommandDone(true);
                    listener.onCommandDone(true);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_DISCARDED))) {
                    listener.onCommandDone(false);
                    listener.onCommandDone(false);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_IDLE, BIT_COMPLETED, BIT_DISCARDED))) {
                    // There are three results here: two discards, then one completion.
                    listener.onCommandDone(false);
                    listener.onCommandDone(false);
                    listener.onCommandDone(true);
                    return PortStateMachineState.IDLE;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_BUSY_EMPTY, BIT_COMPLETED))) {
                    listener.onCommandDone(true);
                    return PortStateMachineState.BUSY_EMPTY;
                } else if (feedback == getPortOutputFeedbackValue(EnumSet.of(BIT_BUSY_EMPTY, BIT_DISCARDED))) {
                    listener.onCommandDone(false);
                    listener.onCommandDone(false);
                    return PortStateMachineState.BUSY_EMPTY;
                }
                break;
        }


        // Reached by any feedback not matched above. It is logged with the state it arrived in, no
        // listener call is made, and the caller stores IDLE.
        LDSDKLogger.e(String.format(Locale.getDefault(), "Unexpected event %d in state: %s", feedback, state.name()));
        return PortStateMachineState.IDLE;
    }

    /**
     * The stored states: IDLE means no command in progress, and BUSY_FULL is the only state
     * isBufferFull reports as true.
     */
    static private enum PortStateMachineState {
        IDLE,
        BUSY_EMPTY,
        BUSY_FULL,
    }


}
