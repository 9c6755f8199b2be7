/*
 * Connects a stub V3 hub carrying fourteen IOs through the same wrapper calls and string messages
 * Unity uses, then checks both sides: the hex messages the hub received and the JSON messages the
 * stub UnityPlayer collected. Before each test setUp resets the SDK, builds the hub, connects it
 * with scan, connect and looper idling, and clears the hub's writes so that only the test's own
 * traffic remains. Work is posted to the main looper, so tests idle it after each step before
 * reading results. The helpers service, sent, completed and unity turn commands and captured
 * messages into short strings for the assertions.
 */
package dk.alnolin.devicesdk.unity;

import static dk.alnolin.devicesdk.unity.DeviceSdkTests.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOModeInformation;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOModeInformationAdapter;
import dk.alnolin.devicesdk.bluetooth.V3.ModeInformationAdapter;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.services.VisionSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.BlePeripheral;
import stubs.bluetooth.V2Hub;
import stubs.bluetooth.V3Hub;

/** D9-D12: the services of a V3 hub driven as Unity drives them, with what the hub got and what Unity got. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkServicesTest {
    /**
     * The address the stub hub advertises under and the device key passed to every wrapper call.
     */
    static final String ID = "90:84:2B:00:00:03";
    /**
     * The wrapper is a singleton fetched once for the class; DeviceSdkTests.reset runs before each
     * test.
     */
    static final LegoServiceWrapperImpl services = LegoServiceWrapperImpl.getInstance();
    V3Hub hub;

    @Before
    public void setUp() throws Exception {
        DeviceSdkTests.reset(RuntimeEnvironment.getApplication());
        // Tests address these port numbers directly: motors with tacho on 0 and 3 (the pair for
        // the virtual motor), a plain motor on 2, and sensors, light and sound on the rest.
        hub = new V3Hub(ID, "Hub", 0x41, V3Hub.motorWithTacho(0), V3Hub.visionSensor(1), V3Hub.motor(2),
                V3Hub.motorWithTacho(3), V3Hub.tiltSensor(4), V3Hub.motionSensor(5), V3Hub.moveSensor(6),
                V3Hub.colorSensor(7), V3Hub.rgbLight(50), V3Hub.currentOrVoltage(51, 0x15),
                V3Hub.currentOrVoltage(52, 0x14), V3Hub.threeAxisTiltSensor(53), V3Hub.sound(54, 0x2A),
                V3Hub.sound(55, 0x16));
        connect(hub, ID);
        // Dropping what the connection wrote keeps the interrogation traffic out of sent() and
        // hub.messages().
        hub.writes.clear();
    }

    // D9
    @Test
    public void motorCommandsReachTheHubAndUnityHearsTheyCompleted() throws Exception {
        // Commands to one port are numbered 1, 2, 3 by the service helper; the port 2 motor's
        // completions come back with CommandID 0.
        service(2, "Motor", true, "SetPower\",\"Power\":50", "Brake\"", "Drift\"");
        service(0, "MotorWithTacho", true, "PresetEncoder\",\"Preset\":90",
                "SetAccProfileDuration\",\"Duration\":1000,\"ProfileNo\":1", "SetDecProfileDuration\",\"Duration\":500,\"ProfileNo\":2",
                "SetSpeed\",\"Speed\":50,\"MaxPower\":80,\"ProfileConfig\":3",
                "SetSpeedDegrees\",\"Speed\":-50,\"Degrees\":360,\"MaxPower\":100,\"ProfileConfig\":0,\"EndState\":126",
                "SetSpeedMilliSeconds\",\"Speed\":20,\"MilliSeconds\":2000,\"MaxPower\":100,\"ProfileConfig\":1,\"EndState\":127",
                "SetSpeedPosition\",\"Speed\":30,\"Position\":-90,\"MaxPower\":60,\"ProfileConfig\":2,\"EndState\":0",
                "SetPower\",\"Power\":-40", "Brake\"", "Drift\"", "Hold\",\"MaxPower\":70");
        // One write per command in the order sent: three for port 2, then eleven for port 0.
        assertEquals(List.of("0800810211510032", "080081021151007F", "0800810211510000",
                "0B0081001151025A000000", "090081001105E80301", "090081001106F40102", "090081001107325003",
                "0E008100110B68010000CE647E00", "0C0081001109D00714647F01", "0E008100110DA6FFFFFF1E3C0002",
                "08008100115100D8", "080081001151007F", "0800810011510000", "090081001107004600"), sent());
        assertEquals(List.of("2 0 true", "2 0 true", "2 0 true", "0 1 true", "0 2 true", "0 3 true", "0 4 true", "0 5 true",
                "0 6 true", "0 7 true", "0 8 true", "0 9 true", "0 10 true", "0 11 true"), completed());
        // distinct keeps the first-seen order, so port 2 is expected to become ready before port
        // 0.
        assertEquals(List.of("2", "0"), unity("LEServiceDidBecomeReadyForNewCommandForService", "PortID").stream().distinct().toList());
    }

    // D9
    @Test
    public void aVirtualMotorPairRunsBothMotorsThroughItsPort() throws Exception {
        // Attaches virtual port 16 built from ports 0 and 3.
        hub.attachVirtual(16, 0, 3);
        idleMainLooper();
        // The last message Unity got is the added pair; index 2 of each captured message holds its
        // JSON payload.
        JSONObject pair = new JSONObject(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]).getJSONObject("Message");
        assertEquals("Virtual Motor With Tacho 0 3", pair.getString("ServiceName") + " "
                + pair.getJSONObject("ConnectInfo").getInt("PortID1") + " " + pair.getJSONObject("ConnectInfo").getInt("PortID2"));
        service(16, "VirtualMotorWithTacho", true, "PresetVirtualEncoder\",\"Preset1\":10,\"Preset2\":-10",
                "SetVirtualSpeed\",\"Speed1\":10,\"Speed2\":20,\"MaxPower\":100,\"ProfileConfig\":0",
                "SetVirtualSpeedDegrees\",\"Speed1\":10,\"Speed2\":-10,\"Degrees\":180,\"MaxPower\":50,\"ProfileConfig\":3,\"EndState\":127",
                "SetVirtualSpeedMilliSeconds\",\"Speed1\":10,\"Speed2\":10,\"MilliSeconds\":1000,\"MaxPower\":50,\"ProfileConfig\":0,\"EndState\":0",
                "SetVirtualSpeedPosition\",\"Speed\":40,\"Position1\":90,\"Position2\":-90,\"MaxPower\":50,\"ProfileConfig\":0,\"EndState\":126",
                "SetVirtualPower\",\"Power1\":30,\"Power2\":-30");
        assertEquals(List.of("0E00811011140A000000F6FFFFFF", "0A00811011080A146400", "0F008110110CB40000000AF6327F03",
                "0D008110110AE8030A0A320000", "12008110110E5A000000A6FFFFFF28327E00", "0800811011021EE2"), sent());
        assertEquals(List.of("16 1 true", "16 2 true", "16 3 true", "16 4 true", "16 5 true", "16 6 true"), completed());
    }

    // D9: a port holds two buffered commands; a third sent before either finished is discarded.
    @Test
    public void aThirdBufferedCommandIsDiscardedWhenTheBufferIsFull() throws Exception {
        String speed = "SetSpeed\",\"Speed\":50,\"MaxPower\":80,\"ProfileConfig\":0";
        // With immediately false the commands are buffered, and all three are queued before the
        // helper's single idle lets the hub answer.
        service(0, "MotorWithTacho", false, speed, speed, speed);
        // Only two writes arrive: the third command never reaches the hub.
        assertEquals(List.of("090081000107325000", "090081000107325000"), sent());
        // Unity is told of port 0 and the discarded CommandID 3.
        assertEquals(List.of("0 3"), unity("LEServiceDidReachBufferFullAndDiscardedCommandID", "PortID", "CommandID"));
        assertEquals(List.of("0 1 true", "0 2 true"), completed());
        // Ready is reported once per completed command.
        assertEquals(List.of("0", "0"), unity("LEServiceDidBecomeReadyForNewCommandForService", "PortID"));
    }

    // D10
    @Test
    public void lightsAndSoundsAreWrittenToTheirPorts() throws Exception {
        service(50, "RGBLight", true, "SetColorIndex\",\"ColorIndex\":9", "SetColor\",\"RGBColor\":{\"R\":1,\"G\":0.5,\"B\":0}",
                "SwitchOff\"", "SetDefaultColor\"");
        service(1, "VisionSensor", true, "SetColorIndex\",\"ColorIndex\":5", "SwitchOff\"", "SetDefaultColor\"");
        service(54, "SoundPlayer", true, "PlayTone\",\"Value\":9", "PlaySound\",\"Value\":3");
        // The Service handler on the same port numbers its command from 1 again.
        service(54, "Service", true, "UpdateMode\",\"Mode\":1");
        service(54, "SoundPlayer", true, "PlaySound\",\"Value\":3");
        assertEquals(List.of("0800813211510009", "0A008132115101FF7F00", "0800813211510000", "0800813211510003",
                "0800810111510505", "08008101115105FF", "0800810111510503", "0800813611510009", "0800813611510103"), sent());
        assertEquals(List.of("50 1 true", "50 2 true", "50 3 true", "50 4 true", "1 1 true", "1 2 true", "1 3 true", "54 1 true",
                "54 1 true"), completed());
    }

    // D10: the piezo tone player plays on a V2 hub; the V3 IO has no piezo commands (it logs a warning).
    @Test
    public void thePiezoTonePlayerPlaysFrequenciesAndNotes() throws Exception {
        service(55, "PiezoTonePlayer", true, "Stop\"");
        assertEquals(List.of(), hub.messages());
        // A V2 hub under its own address, so the same wrapper can reach it.
        V2Hub v2 = new V2Hub("00:16:53:00:00:04", "V2 Hub", new byte[]{0, 0x41}, "1.0.09.0000", "1.0.00.0180");
        v2.attach(5, 0x16);
        connect(v2, "00:16:53:00:00:04");
        for (String c : List.of("PlayFrequency\",\"Frequency\":440,\"Milliseconds\":500",
                "PlayNote\",\"Note\":10,\"Octave\":5,\"Milliseconds\":200", "PlayNote\",\"Note\":1,\"Octave\":4,\"Milliseconds\":200",
                "PlayFrequency\",\"Frequency\":1500,\"Milliseconds\":70000", "Stop\"")) {
            // Sent one at a time rather than through service so that 100 ms of looper time passes
            // between commands.
            services.sendServiceMessage("00:16:53:00:00:04", 5, "{\"CommandHandler\":\"PiezoTonePlayer\",\"CommandName\":\"" + c + "}");
            shadowMainLooper().idleFor(Duration.ofMillis(100));
        }
        // C4 is 262 Hz; the longest duration the 16-bit field holds is 65535 ms.
        assertEquals(List.of("050204B801F401", "0502047003C800", "0502040601C800", "050204DC05FFFF", "050300"),
                hex(v2, V2Hub.OUTPUT_COMMAND));
    }

    // D11: every sensor service the hub offers reports the values it reads, in its value format and ranges.
    @Test
    public void sensorValuesReachUnityDecodedAndScaled() throws Exception {
        // Each row: port, mode, the hex bytes the hub answers a read with, and the expected raw,
        // percent and SI arrays.
        String[][] sensors = {{"4", "0", "F712", "[-9,18] [-20,40] [-9,18]"}, {"5", "1", "87D61200", "[1234567] [100] [100]"},
                {"6", "0", "07", "[7] [70] [7]"}, {"7", "0", "09", "[9] [90] [9]"}, {"1", "3", "2A", "[42] [42] [42]"},
                {"53", "4", "0000003F000080BF00000040", "[0.5,-1,2] [25,-50,100] [0.5,-1,2]"},
                {"51", "0", "E803", "[1000] [25] [500]"}, {"52", "0", "E803", "[1000] [25] [2500]"}, {"0", "2", "5A000000", "[90] [25] [90]"}};
        List<String> expected = new ArrayList<>(), got = new ArrayList<>();
        for (String[] s : sensors) {
            int port = Integer.parseInt(s[0]);
            // The stub hub answers reads on this port with these bytes.
            hub.values.put(port, HexFormat.of().parseHex(s[2]));
            services.updateInputFormat(ID, port, Integer.parseInt(s[1]), 1, true);
            idleMainLooper();
            services.sendReadValueRequest(ID, port);
            idleMainLooper();
            // Expected entries take the form "port mode raw pct si", matching how got is built
            // below.
            expected.add(s[0] + " " + s[1] + " " + s[3]);
        }
        for (String[] m : UnityPlayer.messages) {
            JSONObject o = new JSONObject(m[2]);
            // Each input-format update starts a new entry, and the next value update is appended
            // to the latest entry, so a value arriving before any format update would make
            // got.size() - 1 equal -1 and throw.
            if (m[1].equals("LEServiceDidUpdateInputFormat")) got.add(o.getInt("PortID") + " " + o.getJSONObject("NewInputFormat").getInt("Mode"));
            if (m[1].equals("LEServiceDidUpdateValueData")) {
                JSONObject v = o.getJSONObject("NewValue");
                got.set(got.size() - 1, got.get(got.size() - 1) + " " + v.get("RawValues") + " " + v.get("PctValues") + " " + v.get("SIValues"));
            }
        }
        assertEquals(expected, got);
        // The second message the hub got since setUp.
        assertEquals("0500210400", hub.messages().get(1));
    }

    // D11: in its default colour mode the vision sensor reads a colour and gives no RGB value.
    @Test
    public void theVisionSensorGivesNoRgbValueInColourMode() {
        // In mode 0 the byte 9 read from port 1 must come out as RED.
        hub.values.put(1, new byte[]{9});
        services.updateInputFormat(ID, 1, 0, 1, true);
        idleMainLooper();
        services.sendReadValueRequest(ID, 1);
        idleMainLooper();
        // Reads the service object from the manager to check typed values instead of Unity
        // messages.
        VisionSensor sensor = (VisionSensor) LegoDeviceManagerWrapperImpl.getInstance().getService(ID, 1);
        assertEquals(VisionSensor.VisionSensorColorReading.RED, sensor.getMeasuredColor());
        assertEquals(0, sensor.getRGB());
    }

    // D11: a copied input format takes a delta interval beyond a byte.
    @Test
    public void aCopiedInputFormatKeepsALargeDeltaInterval() {
        InputFormat format = InputFormat.inputFormat(1, ConnectInfo.IOType.IO_TYPE_VISION_SENSOR, 0, 1, true);
        // The delta interval 200 is set on a copy of a format created with 1, and the copy's bytes
        // are compared.
        assertEquals("2500C80000000001", HexFormat.of().withUpperCase().formatHex(format.inputFormatBySettingDeltaInterval(200).writeFormatData()));
    }

    // D11: two modes of the motor reported together, as the hub allows them to be combined.
    @Test
    public void combinedModesAreSetUpReportedTogetherAndReset() throws Exception {
        // Modes 1 and 2 of port 0 are added and then activated together, giving the five setup
        // messages checked at 415.
        services.addCombinedMode(1, 1, false, ID, 0);
        services.addCombinedMode(2, 1, false, ID, 0);
        services.activateCombinedModes(ID, 0);
        idleMainLooper();
        assertEquals(List.of("0500420002", "0A004100010100000001", "0A004100020100000001", "0800420001001020", "0500420004"), hub.messages());
        // send returns the wrapper's synchronous answer as a JSON string; the two added modes
        // appear as combination entries 0 and 1.
        assertEquals("{\"InputFormatCombined\":{\"PortID\":0,\"CombinationIndex\":0,\"MultiUpdateEnabled\":false,\"ModeDataSetCombinations\":[0,1]}}",
                send("Service", "InputFormatCombined", "{\"DeviceID\":\"" + ID + "\",\"PortID\":0}"));
        // One hub message carries the values of both combined modes, and Unity gets them as two
        // separate value updates.
        hub.send(V3Hub.message(0x46, 0, 0x03, 0x00, 0x32, 0x5A, 0, 0, 0));
        idleMainLooper();
        assertEquals(List.of("[50]", "[90]"), unity("LEServiceDidUpdateValueData", "NewValue.RawValues"));
        services.resetCombinedModeConfiguration(ID, 0);
        idleMainLooper();
        // The reset is the sixth message the hub got since setUp.
        assertEquals("0500420006", hub.messages().get(5));
        // The old combination list [0,1] is replaced by an empty one.
        assertEquals(List.of("[0,1] []"), unity("LEServiceDidUpdateInputFormatCombined", "OldInputFormatCombined.ModeDataSetCombinations",
                "NewInputFormatCombined.ModeDataSetCombinations"));
    }

    // D11: the Service handler: mode change, direct writes, reset; the service's data and mode information.
    @Test
    public void theServiceHandlerChangesTheModeAndWritesDirectly() throws Exception {
        service(0, "Service", true, "UpdateMode\",\"Mode\":2", "WriteDirect\",\"HexDataString\":\"0102\"",
                "WriteDirectForMode\",\"Mode\":0,\"HexDataString\":\"32\"");
        // Both requests are queued and then run by a single idle.
        services.sendResetStateRequest(ID, 0);
        services.updateServiceData(ID, 0);
        idleMainLooper();
        // Four messages: the mode 2 format write followed by three writes from the commands and
        // the reset.
        assertEquals(List.of("0A004100020100000001", "0800810011500102", "0800810011510032", "0900810011504411AA"),
                hub.messages());
        assertEquals(List.of("2"), unity("LEServiceDidUpdateInputFormat", "NewInputFormat.Mode"));
        assertEquals(List.of("0 0 true", "0 3 true", "0 0 true"), completed());
        assertEquals(List.of("Single Motor With Tacho 2"), unity("LEServiceUpdateServiceData", "ServiceName", "InputFormat.Mode"));
        // Asked synchronously; the entry at index 2 of the mode list is the POS mode checked
        // below.
        JSONObject info = new JSONObject(send("Service", "ModeInformation", "{\"DeviceID\":\"" + ID + "\",\"PortID\":0}"))
                .getJSONObject("ModeInformation");
        JSONObject pos = info.getJSONArray("attachedIOModeInformation").getJSONObject(2);
        assertEquals("[[1,2]] POS DEG -360 TYPE_32BIT", info.get("allowedModeCombinations") + " " + pos.get("name") + " "
                + pos.get("symbol") + " " + pos.get("minRaw") + " " + pos.get("valueFormatDataSetType"));
    }

    // D11
    @Test
    public void theThreeAxisTiltSensorIsConfigured() throws Exception {
        service(53, "ThreeAxisTiltSensor", true, "PresetImpactCount\",\"Count\":5",
                "ConfigureImpactThresholdHoldOff\",\"Threshold\":10,\"HoldOff\":200", "ConfigureOrientation\",\"Orientation\":5");
        assertEquals(List.of("0B00813511510305000000", "090081351151060A7F", "0800813511510505"), sent());
        assertEquals(List.of("53 1 true", "53 2 true", "53 3 true"), completed());
    }

    // D11: mode information is kept between connections until the cache is cleared.
    @Test
    public void clearingTheModeInformationCacheMakesTheNextConnectionAskAgain() throws Exception {
        // A disconnect and reconnect with the in-memory mode information still present must not
        // ask the hub for it again.
        send("LEGODeviceManager", "DisconnectDevice", "{\"DeviceID\":\"" + ID + "\"}");
        idleMainLooper();
        connect(hub, ID);
        assertFalse(hub.messages().contains("0500210001"));
        send("LEGODeviceManager", "DisconnectDevice", "{\"DeviceID\":\"" + ID + "\"}");
        idleMainLooper();
        // Clearing the persisted cache makes the next connection send the mode information
        // request.
        send("LEGODeviceManager", "ClearPersistedModeInformationCache", "{}");
        connect(hub, ID);
        assertTrue(hub.messages().contains("0500210001"));
        // connect clears Unity's messages after scanning, so only the last connection counts: one
        // added service per attached IO, fourteen.
        assertEquals(14, unity("LEGODeviceMessage_Native_to_Unity", "CommandName").stream().filter("DeviceDidAddService"::equals).count());
    }

    // D11: after a restart mode information comes from the cache files; a sensor that allows no combinations writes nothing.
    @Test
    public void modeInformationFromTheCacheFilesKeepsNoCombinationsForASensorWithout() throws Exception {
        send("LEGODeviceManager", "DisconnectDevice", "{\"DeviceID\":\"" + ID + "\"}");
        idleMainLooper();
        // Empties the in-memory mode map of the manager singleton through reflection, so the next
        // connection must rely on the cache files.
        Field memory = AttachedIOManager.class.getDeclaredField("attachedIOModeInformationMap");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(AttachedIOManager.getInstance())).clear();
        connect(hub, ID);
        hub.writes.clear();
        // Mode 0 of the port 4 sensor is added and activated; with no allowed combinations nothing
        // is written to the hub.
        services.addCombinedMode(0, 1, false, ID, 4);
        services.activateCombinedModes(ID, 4);
        idleMainLooper();
        assertEquals(List.of(), hub.messages());
    }

    // D11: the cache file of a device whose modes are not known yet has no mode list; it reads back empty.
    @Test
    public void cachedModeInformationWithoutModesReadsBack() throws Exception {
        // Round-trips an empty mode information object through the adapters; its mode list reads
        // back as an empty list.
        assertEquals(List.of(), modeInformationCache().fromJson(modeInformationCache().toJson(new AttachedIOModeInformation()))
                .allModeInformation());
    }

    // D11: cached mode information comes back under the modes it was stored under.
    @Test
    public void cachedModeInformationReadsBackUnderItsModes() throws Exception {
        // The one stored mode sits at list position 0 but is found by its number 2.
        AttachedIOModeInformation info = modeInformationCache().fromJson("{\"modeCount\":3,\"attachedIOModeInformation\":"
                + "[{\"name\":\"POS\",\"number\":2,\"valueFormatDataSetType\":\"TYPE_32BIT\"}]}");
        assertEquals("POS", info.getModeInformation(2).name);
    }

    /**
     * Builds a new Moshi instance on each call with both custom adapters registered before the
     * adapter for the outer type is taken.
     */
    static JsonAdapter<AttachedIOModeInformation> modeInformationCache() {
        return new Moshi.Builder().add(new AttachedIOModeInformationAdapter()).add(new ModeInformationAdapter()).build()
                .adapter(AttachedIOModeInformation.class);
    }

    // D12
    @Test
    public void behavioursAreActivatedAndDeactivated() throws Exception {
        // Behaviour 3, a deactivation and behaviour 12 are all queued before one idle, and the
        // three writes must appear in that order.
        services.activateBehaviorNumber(ID, 0, 3);
        services.deactivateActiveBehavior(ID, 0);
        services.activateBehaviorNumber(ID, 0, 12);
        idleMainLooper();
        assertEquals(List.of("07008100114A03", "06008100114B", "07008100114A09"), sent());
        // Behaviour commands complete with CommandID 0.
        assertEquals(List.of("0 0 true", "0 0 true", "0 0 true"), completed());
    }

    // D9: one feedback message for two ports completes the command waiting on each.
    @Test
    public void feedbackForTwoPortsInOneMessageCompletesTheCommandOnEach() throws Exception {
        // SetPower with CommandID 1 to ports 2, 0 and 3, port 2 through the plain Motor handler.
        for (int port : new int[]{2, 0, 3}) {
            services.sendServiceMessage(ID, port, "{\"CommandHandler\":\"" + (port == 2 ? "Motor" : "MotorWithTacho") + "\",\"ExecuteImmediately\":true,"
                    + "\"RequestFeedback\":true,\"CommandID\":1,\"CommandName\":\"SetPower\",\"Power\":50}");
        }
        // The writes go one at a time: the hub reports ports 0 and 3 done before it answers their own writes.
        hub.send(V3Hub.message(0x82, 0, 0x0A, 3, 0x0A));
        idleMainLooper();
        // Port 2's completion comes first and carries CommandID 0.
        assertEquals(List.of("2 0 true", "0 1 true", "3 1 true"), completed());
    }

    /** Scans, lets the hub appear, connects and waits for the interrogation to finish. */
    static void connect(BlePeripheral hub, String id) {
        // The scan has to start before the hub advertises for the device to be found.
        send("LEGODeviceManager", "Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        // Unity's messages are cleared after the scan, so assertions see only what the connection
        // and later steps produced.
        UnityPlayer.messages.clear();
        send("LEGODeviceManager", "ConnectToDevice", "{\"DeviceID\":\"" + id + "\"}");
        idleMainLooper();
        // Three seconds of looper time let the timed steps of the interrogation run; the idle
        // after that runs what they posted.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        idleMainLooper();
    }

    /** Sends each command to the service on the port as Unity does, with CommandIDs from 1, and lets the hub answer. */
    static void service(int port, String handler, boolean immediately, String... commands) {
        // Pre-incremented in the message, so the first command gets CommandID 1.
        int id = 0;
        for (String c : commands) {
            // Each command string closes the CommandName quote itself and adds its own fields, and
            // the helper supplies the closing brace.
            services.sendServiceMessage(ID, port, "{\"CommandHandler\":\"" + handler + "\",\"ExecuteImmediately\":" + immediately
                    + ",\"RequestFeedback\":true,\"CommandID\":" + ++id + ",\"CommandName\":\"" + c + "}");
        }
        // A single idle after every command is queued, so the hub sees them all before answering
        // any.
        idleMainLooper();
    }

    /** The port output commands the hub got. */
    List<String> sent() {
        // Keeps the messages whose third byte, hex characters 4 and 5, is 81.
        return hub.messages().stream().filter(m -> m.startsWith("81", 4)).toList();
    }

    static List<String> completed() throws Exception {
        // Each entry reads "port commandID completed".
        return unity("LEServiceDidCompleteCommandID", "PortID", "CommandID", "Completed");
    }

    /** For each message Unity got through that method: the values of the keys (paths such as "NewValue.RawValues"). */
    static List<String> unity(String method, String... keys) throws Exception {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (!m[1].equals(method)) continue;
            JSONObject o = new JSONObject(m[2]);
            List<String> values = new ArrayList<>();
            for (String k : keys) {
                Object v = o;
                // A dotted key walks nested objects; a key that is absent makes org.json throw,
                // and a path through a non-object fails the cast.
                for (String part : k.split("\\.")) v = ((JSONObject) v).get(part);
                // Arrays print in compact JSON form, such as "[50]".
                values.add(v.toString());
            }
            out.add(String.join(" ", values));
        }
        return out;
    }

    static List<String> hex(BlePeripheral p, java.util.UUID uuid) {
        // Keeps only the writes to the given characteristic and renders each as upper-case hex.
        return p.writes.stream().filter(w -> w.uuid().equals(uuid)).map(w -> HexFormat.of().withUpperCase().formatHex(w.bytes())).toList();
    }
}
