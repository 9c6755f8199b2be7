/*
 * Drives a V2 hub stub through the same JSON entry points Unity uses, then checks two things: the
 * events collected in UnityPlayer.messages, and the bytes the hub recorded for each
 * characteristic. Each test starts from setUp, which resets the SDK singletons, builds a hub with
 * devices on ports 1, 2 and 6, and empties the message list. The scan and connect helpers build on
 * each other. Every step runs the main looper through idle, so queued callbacks and paced writes
 * are delivered before anything is asserted.
 */
package dk.alnolin.devicesdk.unity;

import static dk.alnolin.devicesdk.unity.DeviceSdkTests.event;
import static dk.alnolin.devicesdk.unity.DeviceSdkTests.manager;
import static dk.alnolin.devicesdk.unity.DeviceSdkTests.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.BlePeripheral;
import stubs.bluetooth.V2Hub;

/** D15: a V2 hub driven as Unity drives the device SDK. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkV2Test {
    static final String ID = "00:16:53:00:00:02";
    V2Hub hub;

    @Before
    public void setUp() throws Exception {
        DeviceSdkTests.reset(RuntimeEnvironment.getApplication());
        hub = new V2Hub(ID, "V2 Hub", new byte[]{0, 0x41}, "1.0.09.0000", "1.0.00.0180");
        // Ports 1, 2 and 6 are the ones the connect test expects to come back as Motor, Motion
        // Sensor and RGB Light, in port order.
        hub.attach(1, 0x01);
        hub.attach(2, 0x23, 1, 4);
        hub.attach(6, 0x17, 1, 6);
        // reset leaves UnityPlayer.messages alone, so without this the messages of earlier tests
        // would show up in event() lookups.
        UnityPlayer.messages.clear();
    }

    @Test
    public void scanShowsTheHubWithItsNameAndSystemType() throws Exception {
        scan();
        JSONObject dev = event("DeviceDidAppear").get(0);
        assertEquals("V2 Hub", dev.getString("DeviceName"));
        assertEquals(2, dev.getInt("SystemType"));
        assertEquals(1, dev.getInt("DeviceNumber"));
    }

    @Test
    public void connectingAddsTheAttachedServicesReadsTheRevisionsAndFinishes() throws Exception {
        connect();
        List<String> added = new ArrayList<>();
        for (JSONObject svc : event("DeviceDidAddService")) {
            // Each service is reduced to "port name", so a single list comparison checks both the
            // order and the port-to-name mapping.
            added.add(svc.getJSONObject("ConnectInfo").getInt("PortID") + " " + svc.getString("ServiceName"));
        }
        assertEquals(List.of("1 Motor", "2 Motion Sensor", "6 RGB Light"), added);
        assertEquals(ID, event("DidFinishInterrogatingDevice").get(0).getString("DeviceID"));
        JSONObject info = event("DeviceDidUpdateDeviceInfo").get(0).getJSONObject("DeviceInfo");
        // Joining the four revision fields into one string means a single assertion shows every
        // mismatched field at once.
        assertEquals("1.0.09.0000 0.1.00.0000 1.0.00.0180 Hub maker", info.getString("FirmwareRevision") + " "
                + info.getString("HardwareRevision") + " " + info.getString("SoftwareRevision") + " " + info.getString("ManufacturerName"));
    }

    @Test
    public void motorPowerAndLightColoursAreWrittenToTheOutputCommand() {
        connect();
        service(1, "{\"CommandHandler\":\"Motor\",\"CommandName\":\"SetPower\",\"Power\":50}");
        // These shared light fields are spliced into both colour commands so they differ only in
        // name and payload.
        String light = "\"CommandHandler\":\"RGBLight\",\"ExecuteImmediately\":true,\"RequestFeedback\":false,\"CommandID\":0";
        service(6, "{" + light + ",\"CommandName\":\"SetColorIndex\",\"ColorIndex\":3}");
        // A V2 light takes an RGB colour only in its absolute mode (1).
        service(6, "{\"CommandHandler\":\"Service\",\"CommandName\":\"UpdateMode\",\"Mode\":1}");
        service(6, "{" + light + ",\"CommandName\":\"SetColor\",\"RGBColor\":{\"R\":1,\"G\":0.5,\"B\":0}}");
        // Three writes are expected, one for each colour or power command; the UpdateMode message
        // adds nothing to the output command.
        assertEquals(List.of("01010132", "06040103", "060403ff7f00"), written(V2Hub.OUTPUT_COMMAND));
    }

    // A write with response queued behind a write without response goes out too.
    @Test
    public void aNameSetRightAfterAMotorCommandIsWrittenToo() {
        connect();
        // This is called directly with no idle afterwards, so the name update below is queued
        // behind this write before the looper runs either of them.
        LegoServiceWrapperImpl.getInstance().sendServiceMessage(ID, 1, "{\"CommandHandler\":\"Motor\",\"CommandName\":\"SetPower\",\"Power\":50}");
        send("LEGODevice", "UpdateDeviceName", "{\"DeviceID\":\"" + ID + "\",\"Value\":\"Robot\"}");
        idle();
        assertEquals(List.of("01010132"), written(V2Hub.OUTPUT_COMMAND));
        assertEquals(List.of("526f626f74"), written(V2Hub.NAME));
    }

    @Test
    public void aSensorValueNotifiedOn1560ReachesUnity() throws Exception {
        connect();
        LegoServiceWrapperImpl.getInstance().updateInputFormat(ID, 2, 0, 1, true);
        idle();
        // The input-format request goes out on the input command characteristic before any value
        // arrives; the reply below reports mode 0.
        assertEquals(List.of("0102022300010000000001"), written(V2Hub.INPUT_COMMAND));
        assertEquals(0, unity("LEServiceDidUpdateInputFormat").get(0).getJSONObject("NewInputFormat").getInt("Mode"));
        // Raw byte 7 on port 2 must reach Unity unchanged, as a one-element RawValues array.
        hub.sendValue(2, (byte) 7);
        idle();
        JSONObject value = unity("LEServiceDidUpdateValueData").get(0);
        assertEquals(2, value.getInt("PortID"));
        assertEquals("[7]", value.getJSONObject("NewValue").getJSONArray("RawValues").toString());
    }

    @Test
    public void disconnectingReportsTheHubGone() throws Exception {
        connect();
        manager("DisconnectDevice", "{\"DeviceID\":\"" + ID + "\"}");
        idle();
        assertEquals(ID, event("DidDisconnectFromDevice").get(0).getString("DeviceID"));
        assertEquals(ID, event("DeviceDidDisappear").get(0).getString("DeviceID"));
    }

    private void scan() {
        manager("Scan", "{}");
        idle();
        hub.advertise(-50);
        idle();
    }

    private void connect() {
        scan();
        manager("ConnectToDevice", "{\"DeviceID\":\"" + ID + "\"}");
        idle();
    }

    private static void service(int port, String json) {
        LegoServiceWrapperImpl.getInstance().sendServiceMessage(ID, port, json);
        idle();
    }

    /** Runs the main looper, including the 15 ms pacing of writes without response. */
    private static void idle() {
        // Advancing the looper clock by 100 ms leaves room for several paced writes; anything
        // posted later than that stays queued.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    private List<String> written(UUID uuid) {
        List<String> out = new ArrayList<>();
        for (BlePeripheral.Write w : hub.writes) {
            // HexFormat.of() writes lowercase hex, which is why the expected strings in this file
            // are lowercase.
            if (w.uuid().equals(uuid)) out.add(HexFormat.of().formatHex(w.bytes()));
        }
        return out;
    }

    /** The payloads Unity got through the method of that name. */
    private static List<JSONObject> unity(String method) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) out.add(new JSONObject(m[2]));
        }
        return out;
    }
}
