/*
 * Exercises a V3 hub stub through the JSON commands Unity sends and the Unity messages the SDK
 * queues. Each test resets the SDK singletons and builds a hub with a tacho motor on port 0 and a
 * vision sensor on port 1. tearDown disconnects that hub so it leaves nothing registered for the
 * next test. events() and message(i) index the same UnityPlayer.messages list, so
 * message(events().indexOf(name)) gives the payload of a named event. Scans and connections
 * advance Robolectric's looper clock; the scan age-out also needs real time to pass.
 */
package dk.alnolin.devicesdk.unity;

import static dk.alnolin.devicesdk.unity.DeviceSdkTests.manager;
import static dk.alnolin.devicesdk.unity.DeviceSdkTests.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.utils.FileManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.BlePeripheral;
import stubs.bluetooth.V3Hub;

@RunWith(RobolectricTestRunner.class)
public class DeviceSdkV3Test {
    static final String ADDR = "90:84:2B:00:00:01";
    /**
     * ID is the whole JSON body with the device ID, not the address; ADDR is the bare address.
     */
    static final String ID = "{\"DeviceID\":\"" + ADDR + "\"}";

    /**
     * The same application is handed to reset and used to grant or deny permissions in the tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    V3Hub hub;

    @Before
    public void setUp() throws Exception {
        DeviceSdkTests.reset(app);
        hub = new V3Hub(ADDR, "Hub", 0x41, V3Hub.motorWithTacho(0), V3Hub.visionSensor(1));
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // A hub left connected stays registered on the SDK's singletons (under its address).
        manager("DisconnectDevice", ID);
        // The looper must run here so the disconnect callbacks finish before the next test resets
        // the singletons.
        idleMainLooper();
    }

    // D1
    @Test
    public void bluetoothStateTellsOnOffOrMissingPermission() {
        assertEquals("{\"BluetoothState\":\"On\"}", manager("BluetoothState", "{}"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("{\"BluetoothState\":\"Off\"}", manager("BluetoothState", "{}"));
        // Bluetooth is still off at this point, yet the answer is LocationPermission, so the
        // missing permission is reported ahead of the adapter state.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{\"BluetoothState\":\"LocationPermission\"}", manager("BluetoothState", "{}"));
    }

    // D2
    @Test
    public void scanReportsTheHubUntilItStopsAdvertising() throws Exception {
        manager("Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        // Although the hub advertises twice, only one DeviceDidAppear is expected below.
        hub.advertise(-50);
        idleMainLooper();
        // The hub stops advertising: the SDK ages it out by the wall clock on its next 4 s pass.
        Thread.sleep(4100);
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("DidChangeState", "DidChangeState", "DeviceDidAppear", "DeviceDidChangeButtonState",
                "DeviceDidDisappear"), events());
        manager("StopScanning", "{}");
        idleMainLooper();
        // StopScanning adds the sixth event, at index 5.
        assertEquals("DidChangeState", events().get(5));
        // Messages 0, 1 and 5 are the three DidChangeState events, carrying states 0, 1 and 2.
        assertEquals("0 1 2", message(0).get("State") + " " + message(1).get("State") + " " + message(5).get("State"));
        JSONObject appeared = message(2);
        assertEquals("Hub " + ADDR + " 2 1", appeared.getString("DeviceName") + " " + appeared.getString("DeviceID") + " "
                + appeared.getInt("SystemType") + " " + appeared.getInt("DeviceNumber"));
    }

    // D2: connecting stops the scan; a hub found by a later scan while the first stays connected is aged out too.
    @Test
    public void aHubFoundInALaterScanIsAgedOutWhileAnotherStaysConnected() throws Exception {
        connect();
        manager("Scan", "{}");
        new V3Hub("90:84:2B:00:00:04", "Other", 0x41).advertise(-60);
        idleMainLooper();
        Thread.sleep(4100);
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        // Only the hub that was never connected disappears; the connected hub is not aged out.
        assertEquals(List.of("90:84:2B:00:00:04"), eventIds("DeviceDidDisappear"));
    }

    // D2: the first scan of a freshly loaded plug-in, without the location permission.
    @Test
    public void scanWithoutLocationPermissionTellsUnityWhichIsMissing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("{\"BluetoothState\":\"LocationPermission\"}", manager("BluetoothState", "{}"));
        manager("Scan", "{}");
        idleMainLooper();
        assertEquals(List.of("DidFailPermissionCheck"), events());
        assertEquals("[\"android.permission.ACCESS_COARSE_LOCATION\"]", message(0).getJSONArray("RequiredPermissions").toString());
    }

    // D2: a scan without an application reuses the context the Bluetooth state was asked with.
    @Test
    public void scanWithoutApplicationUsesTheContextOfTheBluetoothState() throws Exception {
        manager("BluetoothState", "{}");
        // Calling the manager directly with a null application skips the wrapper, which is the
        // path under test.
        LegoDeviceManagerImpl.getInstance().scan(null);
        idleMainLooper();
        // With the permission granted by reset, there is no DidFailPermissionCheck, only the two
        // state changes.
        assertEquals(List.of("DidChangeState", "DidChangeState"), events());
    }

    // Strings such as the required permissions are serialized as a JSON array of their values.
    @Test
    public void serializeArrayGivesAJsonArrayOfTheStrings() {
        assertEquals("{\"RequiredPermissions\":[\"a\",\"b\"]}", WrapperSerialization.serializeArray("RequiredPermissions", new String[]{"a", "b"}).toString());
    }

    // D11: the mode information cache is asked for a file before any scan gave the SDK a context.
    @Test
    public void noCachedFileExistsBeforeTheSdkHasAContext() {
        // reset cleared the manager's applicationContext, and no scan has run in this test to set
        // it.
        assertFalse(FileManager.getInstance().fileExists("ModeInfo", "0026"));
    }

    // D3
    @Test
    public void deviceListsSplitHubsAndBootLoaders() throws Exception {
        // The boot loader is a plain peripheral with a different service UUID and its own
        // manufacturer data, not a V3Hub.
        BlePeripheral bootLoader = new BlePeripheral("90:84:2B:00:00:02", "Boot", UUID.fromString("00001625-1212-efde-1623-785feabcd123"),
                919, new byte[]{0, 0, 0, 0, 0x41, 0});
        manager("Scan", "{}");
        bootLoader.advertise(-70);
        hub.advertise(-50);
        idleMainLooper();
        // The hub is listed before the boot loader even though the boot loader advertised first.
        assertEquals(List.of(ADDR, "90:84:2B:00:00:02"), ids(manager("AllDevices", "{}")));
        assertEquals(List.of(ADDR), ids(manager("AllNonBootLoaderDevices", "{}")));
        assertEquals(List.of("90:84:2B:00:00:02"), ids(manager("AllBootLoaderDevices", "{}")));
    }

    // D4
    @Test
    public void connectInterrogatesTheHubAndReportsItsServices() throws Exception {
        manager("Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        UnityPlayer.messages.clear();
        // An unknown ID gets an empty reply, no events and no writes to the hub that was found.
        assertEquals("", manager("ConnectToDevice", "{\"DeviceID\":\"00:00:00:00:00:09\"}"));
        idleMainLooper();
        assertEquals(List.of(), events());
        assertEquals(0, hub.writes.size());

        connect();
        List<String> events = events();
        // Alert, battery, RSSI and button events are interleaved with the connection events, so
        // they are filtered out before the order is compared.
        assertEquals(List.of("WillStartConnectingToDevice", "DidStartInterrogatingDevice", "DeviceDidAddService",
                "DeviceDidAddService", "DidFinishInterrogatingDevice"), events.stream().filter(e -> e.contains("Device")
                && !e.contains("Alert") && !e.contains("Battery") && !e.contains("RSSI") && !e.contains("Button")).toList());
        assertTrue(events.containsAll(List.of("DeviceDidUpdateBatteryLevel", "DidUpdateAlertType")));
        // containsAll checks only that these requests were sent, in any order and among other
        // messages.
        assertTrue(hub.messages().containsAll(List.of("0500210001", "060022000280", "0500210101", "060022010580")));
        // The first added service is the port-0 motor, and the last one is the vision sensor.
        JSONObject motor = message(events.indexOf("DeviceDidAddService"));
        assertEquals("Single Motor With Tacho 0", motor.getString("ServiceName") + " " + motor.getJSONObject("ConnectInfo").getInt("PortID"));
        assertEquals("Vision Sensor", message(events.lastIndexOf("DeviceDidAddService")).getString("ServiceName"));
        JSONObject hubInfo = message(events.indexOf("DidFinishInterrogatingDevice"));
        assertEquals(4, hubInfo.getInt("ConnectedState"));
        assertEquals("1.0.00.0032 100", hubInfo.getJSONObject("DeviceInfo").getString("FirmwareRevision") + " " + hubInfo.getInt("BatteryLevel"));
    }

    // D5
    @Test
    public void disconnectSwitchOffAndDisconnectRequestEndTheLink() throws Exception {
        connect();
        UnityPlayer.messages.clear();
        hub.detach(1);
        idleMainLooper();
        assertEquals(List.of("DeviceDidRemoveService"), events());
        assertEquals("Vision Sensor", message(0).getString("ServiceName"));
        // Each row holds the command, the last hub message it must cause (or null) and an event
        // expected before the two disconnect events (or null).
        String[][] cases = {{"RequestToSwitchOffDevice", "04000201", "DeviceWillSwitchOff"},
                {"RequestToDisconnectDeviceName", "04000202", "DeviceWillDisconnect"}, {"DisconnectDevice", null, null}};
        for (String[] c : cases) {
            // Every case connects again, because the previous case ended the link.
            connect();
            manager(c[0], ID);
            idleMainLooper();
            // The extra 100 ms lets delayed disconnect steps run before the events are read.
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            List<String> messages = hub.messages();
            if (c[1] != null) assertEquals(c[1], messages.get(messages.size() - 1));
            List<String> expected = new ArrayList<>(List.of("DidDisconnectFromDevice", "DeviceDidDisappear"));
            // Prepending keeps the expected list in the order the events arrive, and it is
            // compared with the tail of events().
            if (c[2] != null) expected.add(0, c[2]);
            assertEquals(expected, events().subList(events().size() - expected.size(), events().size()));
        }
    }

    // D6
    @Test
    public void connectionSettingsApplyAndSdkInfoIsReported() throws Exception {
        // These are the values reset set: 10000 ms and no automatic reconnect.
        assertEquals("{\"ConnectionRequestTimeout\":10000}", manager("ConnectionRequestTimeoutValue", "{}"));
        assertEquals("{\"AutomaticReconnectOnConnection\":false}", manager("AutomaticReconnectOnConnectionLostEnabledValue", "{}"));
        manager("ConnectionRequestTimeoutValueUpdate", "{\"Value\":500}");
        manager("AutomaticReconnectOnConnectionLostEnabledValueUpdate", "{\"Value\":true}");
        assertEquals("{\"ConnectionRequestTimeout\":500}", manager("ConnectionRequestTimeoutValue", "{}"));
        assertEquals("{\"AutomaticReconnectOnConnection\":true}", manager("AutomaticReconnectOnConnectionLostEnabledValue", "{}"));
        // This matches the firmware revision the connect test reads from the hub, "1.0.00.0032".
        assertEquals("1.0.00.0032", new JSONObject(manager("SDKVersionInfo", "{}")).getString("V3FirmwareVersion"));

        connect();
        // Automatic reconnect was enabled above, so a dropped link is followed by a new connection
        // and interrogation.
        hub.drop();
        idleMainLooper();
        assertEquals(List.of("DidDisconnectFromDevice", "WillStartConnectingToDevice", "DidStartInterrogatingDevice"),
                events().subList(events().size() - 3, events().size()));

        V3Hub mute = new V3Hub("90:84:2B:00:00:03", "Mute", 0x41);
        // With an interceptor that does nothing, the connection never completes, so only the 500
        // ms timeout set above can end it.
        shadowOf(mute.device).setGattConnectionInterceptor(gatt -> { });
        manager("Scan", "{}");
        mute.advertise(-60);
        idleMainLooper();
        UnityPlayer.messages.clear();
        manager("ConnectToDevice", "{\"DeviceID\":\"90:84:2B:00:00:03\"}");
        shadowMainLooper().idleFor(Duration.ofMillis(499));
        assertFalse(events().contains("DidFailToConnectToDevice"));
        // 499 ms plus 2 ms is 501 ms, just past the 500 ms timeout, so the failure event must
        // arrive now and not before.
        shadowMainLooper().idleFor(Duration.ofMillis(2));
        assertEquals("DidFailToConnectToDevice", events().get(events().size() - 1));
    }

    // D6: a hub that loses its link while another one is reconnecting is reconnected as well.
    @Test
    public void twoHubsThatLoseTheirLinkAreBothReconnected() throws Exception {
        manager("AutomaticReconnectOnConnectionLostEnabledValueUpdate", "{\"Value\":true}");
        V3Hub other = new V3Hub("90:84:2B:00:00:04", "Other", 0x41, V3Hub.motor(0));
        connect();
        manager("Scan", "{}");
        other.advertise(-60);
        manager("ConnectToDevice", "{\"DeviceID\":\"90:84:2B:00:00:04\"}");
        // Three seconds is allowed so that both hubs finish interrogation before the links drop.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        UnityPlayer.messages.clear();
        hub.drop();
        other.drop();
        idleMainLooper();
        assertEquals(List.of(ADDR, "90:84:2B:00:00:04"), eventIds("WillStartConnectingToDevice"));
        // tearDown disconnects only ADDR, so the second hub is disconnected here.
        manager("DisconnectDevice", "{\"DeviceID\":\"90:84:2B:00:00:04\"}");
    }

    // D7
    @Test
    public void deviceCommandsWriteToTheHubAndReportBack() throws Exception {
        connect();
        UnityPlayer.messages.clear();
        // Only messages sent after this snapshot are compared, leaving out the connection traffic.
        int before = hub.messages().size();
        device("UpdateDeviceName", "\"Value\":\"Robot\"");
        device("EnableValueUpdate", "\"Value\":false,\"Type\":3");
        device("EnableValueUpdate", "\"Value\":false,\"Type\":4");
        device("ValueUpdate", "\"Type\":2");
        device("ValueUpdate", "\"Type\":3");
        device("ValueReset", "\"Type\":1");
        device("ActivateBusyIndication", "\"Value\":true");
        device("SetConnectedNetworkID", "\"Value\":7");
        // This command is answered synchronously in the reply rather than through an event.
        assertEquals("{\"CompatibleProtocolSpecification\":1}", device("CompatibleProtocolSpecificationEnabledCommandName", ""));
        idleMainLooper();
        // subList(before, size) must equal the expected list exactly, order included.
        assertEquals(List.of("0A00010101526F626F74", "0500010603", "0500030102", "0500010605", "0500030103", "0500010C04", "04000205"),
                hub.messages().subList(before, hub.messages().size()));
        List<String> events = events();
        assertEquals(List.of("DeviceDidChangeName", "DidChangeConnectedNetworkID", "DeviceDidUpdateBatteryLevel", "DidUpdateAlertType"), events);
        assertEquals("Hub Robot", message(0).getString("OldDeviceName") + " " + message(0).getString("DeviceName"));
        assertEquals(7, message(1).getInt("Active"));
    }

    // D8
    @Test
    public void logMessagesReachUnityAtTheSetLevelWhileEnabled() throws Exception {
        LegoLoggerWrapperImpl logger = LegoLoggerWrapperImpl.getInstance();
        logger.setLogLevel(3);
        logger.setLogCallbacksEnabled(true);
        manager("Nonsense", "{}");
        assertEquals(List.of("LELoggerDidLogMessage"), events());
        // At level 3, the warning for the unknown command is passed to Unity with its level name
        // and text.
        assertEquals("{\"Level\":\"LOGGER_LEVEL_WARN\",\"Message\":\"Did not recognize command name Nonsense\"}", UnityPlayer.messages.get(0)[2]);
        logger.setLogLevel(4);
        // At level 4 the same warning is not delivered, nor is it after callbacks are switched
        // off, so only one message remains.
        manager("Nonsense", "{}");
        logger.setLogLevel(3);
        logger.setLogCallbacksEnabled(false);
        manager("Nonsense", "{}");
        assertEquals(1, UnityPlayer.messages.size());
    }

    // Direct writes carry exactly the given bytes.
    @Test
    public void writeDirectSendsTheGivenBytes() {
        connect();
        LegoServiceWrapperImpl.getInstance().sendServiceMessage(ADDR, 0,
                "{\"CommandHandler\":\"Service\",\"CommandName\":\"WriteDirect\",\"HexDataString\":\"0102\"}");
        idleMainLooper();
        List<String> messages = hub.messages();
        // The given hex 0102 appears as the last two bytes of the message the hub receives on port
        // 0.
        assertEquals("0800810011500102", messages.get(messages.size() - 1));
    }

    /** Scans, lets the hub appear, connects and waits for the interrogation to finish. */
    void connect() {
        manager("Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        UnityPlayer.messages.clear();
        manager("ConnectToDevice", ID);
        idleMainLooper();
        // Three seconds of looper time gives the interrogation room to finish; the last idle then
        // runs anything it posted.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        idleMainLooper();
    }

    static String device(String command, String fields) {
        // When fields is empty, the body carries only the DeviceID, with no trailing comma.
        return send("LEGODevice", command, "{\"DeviceID\":\"" + ADDR + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    static List<String> ids(String reply) throws Exception {
        JSONArray devices = new JSONObject(reply).getJSONArray("Devices");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) ids.add(devices.getJSONObject(i).getString("DeviceID"));
        return ids;
    }

    /** The device IDs of the device and manager events of that name. */
    static List<String> eventIds(String name) throws Exception {
        // optString gives "" for events without a DeviceID, so every event of that name is still
        // counted.
        return DeviceSdkTests.event(name).stream().map(m -> m.optString("DeviceID")).toList();
    }

    /** The names of the events Unity got, in order. */
    static List<String> events() throws Exception {
        List<String> names = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            // Device and manager events are named by their CommandName; any other message, such as
            // a log callback, is named by its Unity method.
            names.add(m[1].equals("LEGODeviceMessage_Native_to_Unity") ? new JSONObject(m[2]).getString("CommandName") : m[1]);
        }
        return names;
    }

    /** The payload of the i-th message Unity got (the "Message" of device and manager events). */
    static JSONObject message(int i) throws Exception {
        String[] m = UnityPlayer.messages.get(i);
        JSONObject o = new JSONObject(m[2]);
        // Only device and manager events wrap their payload in "Message"; other messages are
        // returned as parsed.
        return m[1].equals("LEGODeviceMessage_Native_to_Unity") ? o.getJSONObject("Message") : o;
    }
}
