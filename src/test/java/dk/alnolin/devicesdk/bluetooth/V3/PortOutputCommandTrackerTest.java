/*
 * Drives a command tracker for port 1 whose listener writes every callback into one shared event
 * string, then checks that string after sending commands and feeding feedback flag bytes. send and
 * feed each run their inputs and then drain the string through take, so each assertion sees only
 * the events of its own step.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A port's command buffer as the hub's feedback flags move it (01 busy/empty, 02 completed, 04 discarded,
 * 08 idle, 10 busy/full): which commands are reported completed (+) or discarded (-), ready (r), full.
 */
@RunWith(RobolectricTestRunner.class)
public class PortOutputCommandTrackerTest {
    private final StringBuilder events = new StringBuilder();
    private final PortOutputCommandTracker tracker = new PortOutputCommandTracker(new PortOutputCommandTrackerCallbackListener() {
        @Override public void onReadyForNextCommand(int portID) { events.append("r"); }
        @Override public void onCommandCompleted(int commandID, boolean success, int portID) { events.append(" ").append(commandID).append(success ? "+" : "-"); }
        @Override public void onBufferFull(int portID, int commandID) { events.append(" full ").append(commandID); }
    }, 1);

    private String send(boolean immediately, int... commandIDs) {
        // The runnable adds " sent" only when the tracker actually runs the command, so a missing
        // "sent" shows a command that was held back.
        for (int id : commandIDs) tracker.execute(() -> events.append(" sent"), id, immediately);
        return take();
    }

    private String feed(int... feedbacks) {
        for (int f : feedbacks) tracker.feedbackReceived(f);
        return take();
    }

    private String take() {
        // trim drops the leading space of the first appended event, giving "1+r" rather than "
        // 1+r".
        String s = events.toString().trim();
        events.setLength(0);
        return s;
    }

    @Test
    public void feedbackFlagsCompleteOrDiscardTheOldestCommands() {
        send(false, 1, 2);
        assertEquals("", feed(0x01, 0x10));
        // Worked case: 0x03 is 0x01|0x02 and completes command 1, then 0x05 is 0x01|0x04 and
        // discards command 2, each followed by ready.
        assertEquals("1+r 2-r", feed(0x03, 0x05));
        send(false, 3, 4);
        // 0x0E carries both 0x04 and 0x02, and the expected result shows the discard taking the
        // older command 3 and the completion taking command 4.
        assertEquals("3-r 4+r", feed(0x0E));
        send(false, 5, 6);
        assertEquals("5-r 6-r", feed(0x01, 0x10, 0x0C));
        send(false, 7, 8);
        assertEquals("7+r 8+r", feed(0x01, 0x10, 0x0A));
        send(false, 9);
        assertEquals("9-r", feed(0x01, 0x0C));
        // Feedback the state does not expect leaves the port idle with the command still outstanding.
        send(false, 10);
        assertEquals("", feed(0x01, 0x02));
        assertEquals("10+r", feed(0x0A));
        // A port detached while busy discards its command.
        send(false, 11);
        feed(0x01);
        tracker.detached();
        assertEquals("11-r", take());
    }

    @Test
    public void onlyBufferedCommandsAreLimitedAndCommandsWithoutIDAreNotReported() {
        assertEquals("sent sent full 3", send(false, 1, 2, 3));
        assertEquals("sent", send(true, 4));
        // An ID of -1 is neither sent nor reported as full while two buffered commands are still
        // open.
        assertEquals("", send(false, -1));
        assertEquals("1+ 2+r 4+r", feed(0x0A, 0x0A, 0x0A));
        // Once the buffer has emptied, the ID-less command is sent, and its feedback at 70 reports
        // nothing.
        assertEquals("sent", send(false, -1));
        assertEquals("", feed(0x0A));
    }
}
