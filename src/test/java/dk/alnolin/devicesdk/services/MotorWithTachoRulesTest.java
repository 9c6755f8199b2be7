/*
 * Builds motor services on port 3 over a RecordingIO that turns each IO write it overrides into a
 * line of text, with the name followed by its values. Each test calls motor methods with values
 * outside their ranges and compares the recorded lines, in order, with the clamped values that
 * reached the IO.
 */
package dk.alnolin.devicesdk.services;

import static org.junit.Assert.assertEquals;

import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAction;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.MotorWithTacho.MotorWithTachoAccDecProfileConfiguration;
import dk.alnolin.devicesdk.services.MotorWithTacho.MotorWithTachoEndState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The motor commands clamp out-of-range values (and command IDs) before they reach the IO.
 * Robolectric: services keep their values in android.util.SparseArray.
 */
@RunWith(RobolectricTestRunner.class)
public class MotorWithTachoRulesTest {
    /**
     * Shorthand for the profile and end state; the recorded lines show them as 3 and 126.
     */
    private static final MotorWithTachoAccDecProfileConfiguration BOTH = MotorWithTachoAccDecProfileConfiguration.ACCELERATION_AND_DECELERATION;
    private static final MotorWithTachoEndState HOLD = MotorWithTachoEndState.HOLD;

    /**
     * One recorder is shared by every service a test creates, so calls from several services land
     * in a single list in call order.
     */
    private final RecordingIO io = new RecordingIO();
    private MotorWithTacho motor;

    @Before
    public void setUp() {
        // A fresh motor is built for each test, so the recorded calls start empty.
        motor = SingleMotorWithTacho.createService(connectInfo(ConnectInfo.IOType.IO_TYPE_MOTOR_WITH_TACHO), io);
    }

    private static ConnectInfo connectInfo(ConnectInfo.IOType type) {
        Revision revision = new Revision(1, 0, 0, 0);
        // Port 3 here is why every recorded portID is 3; the same revision is passed for both
        // revision arguments.
        return ConnectInfo.createConnectInfo(3, 0, type, revision, revision, false);
    }

    @Test
    public void speedAndMaxPowerAreClampedToTheirRanges() {
        // Speed 150 and max power 120 are both recorded as 100.
        motor.runWithSpeed(150, 120, BOTH, true, true, 1);
        // Speed -150 is recorded as -100 and a negative max power as 0.
        motor.runWithSpeed(-150, -5, BOTH, false, false, 2);
        // For the run-to-position command a speed of -40 is recorded as 0, not -40, while
        // runWithSpeed above keeps negative speeds down to -100.
        motor.runWithSpeedToPos(-40, 720, 50, BOTH, HOLD, true, true, 3);

        io.expect("speed 100 100 3 3 true true 1",
                "speed -100 0 3 3 false false 2",
                "toPos 0 720 50 3 126 3 true true 3");
    }

    @Test
    public void powerIsClampedButBrakeAndDriftKeepTheirCodes() {
        // Power -130 is recorded as -100 and command ID 200 as 127.
        motor.runWithPower(-130, true, false, 200);
        // Brake and drift are sent as power writes with 127 and 0, so the 127 passes even though
        // it lies above the clamped power range.
        motor.brake(true, false, 4);
        motor.drift(true, false, 5);
        // A plain motor on the same recorder uses the short power write with no feedback flags or
        // ID; 101 is recorded as 100.
        Motor.createService(connectInfo(ConnectInfo.IOType.IO_TYPE_MOTOR), io).run(101);

        io.expect("power -100 3 true false 127", "power 127 3 true false 4", "power 0 3 true false 5", "power 100 3");
    }

    @Test
    public void timeAndDegreesAreClampedToTheirRanges() {
        // 40000 ms is recorded as 32767.
        motor.runWithSpeedForTime(50, 40000, 100, BOTH, HOLD, true, true, 1);
        // A duration of -1 is recorded as 0.
        motor.setAccelerationDuration(-1, 0, true, true, 2);
        // -90 degrees is recorded as 0.
        motor.runWithSpeedForDegrees(50, -90, 100, BOTH, HOLD, true, true, 3);

        io.expect("forTime 50 32767 100 3 126 3 true true 1",
                "accDuration 0 0 3 true true 2",
                "forDegrees 50 0 100 3 126 3 true true 3");
    }

    @Test
    public void virtualMotorClampsEachMotorsValues() {
        VirtualMotorWithTacho virtual = VirtualMotorWithTacho.createService(connectInfo(ConnectInfo.IOType.IO_TYPE_MOTOR_WITH_TACHO), io);

        virtual.runWithPower(150, -150, true, true, 1);
        // Speeds 200 and -200 become 100 and -100, degrees -10 becomes 0 and max power 300 becomes
        // 100, each motor's value clamped on its own.
        virtual.runWithSpeedForDegress(200, -200, -10, 300, BOTH, HOLD, true, true, 2);

        io.expect("power2 100 -100 3 true true 1", "forDegrees2 100 -100 0 100 3 126 3 true true 2");
    }

    /** Records the IO calls the motors make, with their values. */
    static class RecordingIO extends IO {
        final List<String> calls = new ArrayList<>();

        /**
         * Values are appended through their string form, so booleans appear as true or false and
         * ints as decimal.
         */
        void record(String name, Object... values) {
            StringBuilder call = new StringBuilder(name);
            for (Object value : values) call.append(' ').append(value);
            calls.add(call.toString());
        }

        void expect(String... expected) {
            // The whole list is compared, so an extra, missing or reordered call fails the test.
            assertEquals(Arrays.asList(expected), calls);
        }

        /**
         * The overrides from here to the acceleration duration write are the ones that record.
         */
        @Override public void writeMotorPower(int power, int portID) { record("power", power, portID); }
        @Override public void writeMotorPower(int power, int portID, boolean e, boolean f, int id) { record("power", power, portID, e, f, id); }
        @Override public void writeMotorPower(int p1, int p2, int portID, boolean e, boolean f, int id) { record("power2", p1, p2, portID, e, f, id); }
        @Override public void writeMotorSpeed(int s, int max, int profile, int portID, boolean e, boolean f, int id) { record("speed", s, max, profile, portID, e, f, id); }
        @Override public void writeMotorSpeedForDegrees(int s, int deg, int max, int profile, int end, int portID, boolean e, boolean f, int id) { record("forDegrees", s, deg, max, profile, end, portID, e, f, id); }
        @Override public void writeMotorSpeedForDegrees(int s1, int s2, int deg, int max, int profile, int end, int portID, boolean e, boolean f, int id) { record("forDegrees2", s1, s2, deg, max, profile, end, portID, e, f, id); }
        @Override public void writeMotorSpeedForTime(int s, int ms, int max, int profile, int end, int portID, boolean e, boolean f, int id) { record("forTime", s, ms, max, profile, end, portID, e, f, id); }
        @Override public void writeMotorSpeedToPos(int s, int pos, int max, int profile, int end, int portID, boolean e, boolean f, int id) { record("toPos", s, pos, max, profile, end, portID, e, f, id); }
        @Override public void writeMotorAccelerationDuration(int ms, int profileNo, int portID, boolean e, boolean f, int id) { record("accDuration", ms, profileNo, portID, e, f, id); }
        /**
         * From here on the overrides record nothing, so a call to one of them leaves no trace and
         * expect cannot catch it.
         */
        @Override public void writeMotorDecelerationDuration(int ms, int profileNo, int portID, boolean e, boolean f, int id) { }
        @Override public void writeMotorEncoderPreset(int p1, int p2, int portID, boolean e, boolean f, int id) { }
        @Override public void writeMotorSpeed(int s1, int s2, int max, int profile, int portID, boolean e, boolean f, int id) { }
        @Override public void writeMotorSpeedForTime(int s1, int s2, int ms, int max, int profile, int end, int portID, boolean e, boolean f, int id) { }
        @Override public void writeMotorSpeedToPos(int s, int pos1, int pos2, int max, int profile, int end, int portID, boolean e, boolean f, int id) { }
        @Override public void readValueForPortID(int portID) { }
        @Override public void resetStateForPortID(int portID) { }
        @Override public void writeColor(int r, int g, int b, int portID, boolean e, boolean f, int id) { }
        @Override public void writeColorIndex(int index, int mode, int portID, boolean e, boolean f, int id) { }
        @Override public void writeData(byte[] data, int portID) { }
        @Override public void writeData(byte[] data, int portID, boolean e, boolean f, int id) { }
        @Override public void writeDirectForMode(int mode, byte[] data, int portID, boolean e, boolean f, int id) { }
        @Override public void writeInitiateCombinedInputFormatSetup(int portID) { }
        @Override public void writeCombinedInputFormatSetupForCombinationIndex(int index, ArrayList<Integer> configurations, int portID) { }
        @Override public void writeFinalizeCombinedInputFormatSetupWithMultiUpdateEnabled(boolean enable, int portID) { }
        @Override public void writeResetCombinedInputFormatSetup(int portID) { }
        @Override public void writeFirmwareUpdateRestartInBootMode() { }
        @Override public void writeInputFormat(InputFormat inputFormat, int portID) { }
        @Override public void readInputFormat(int portID) { }
        @Override public void writePiezoToneFrequency(int frequency, int duration, int portID) { }
        @Override public void writePiezoToneStop(int portID) { }
        @Override public void writeColor(int r, int g, int b, int portID) { }
        @Override public void writeColorIndex(int index, int portID) { }
        @Override public void writeEnableHubPropertyUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType type) { }
        @Override public void writeEnableHubAlertUpdate(boolean enable, LegoDevice.DeviceValueEnableUpdateType type) { }
        @Override public void writeRequestHubPropertyUpdate(LegoDevice.DeviceValueUpdateType type) { }
        @Override public void writeRequestHubAlertUpdate(LegoDevice.DeviceValueUpdateType type) { }
        @Override public void writeRequestHubPropertyReset(LegoDevice.DeviceValueResetType type) { }
        @Override public void writeAction(HubAction action) { }
        @Override public void writeActivateBehaviorNo(int behavior, int portID, boolean e, boolean f, int id) { }
        @Override public void writeDeactivateActiveBehavior(int portID, boolean e, boolean f, int id) { }
    }
}
