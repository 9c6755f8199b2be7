package dk.alnolin.devicesdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.V3Hub;

@RunWith(RobolectricTestRunner.class)
public class DeviceSdkV3Test {
    static final String ADDR = "90:84:2B:00:00:01";
    static final String ID = "{\"DeviceID\":\"" + ADDR + "\"}";

    final Application app = RuntimeEnvironment.getApplication();
    final LegoDeviceManagerImpl manager = LegoDeviceManagerImpl.getInstance();
    V3Hub hub;

    @Before
    public void setUp() throws Exception {
        // The singletons outlive each test: give them a fresh start as a newly loaded plug-in has.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        set(manager, "bluetoothDeviceManager", null);
        set(manager, "applicationContext", null);
        ((Set<?>) field(manager, "devices").get(manager)).clear();
        manager.setConnectRequestTimeoutInterval(10000);
        manager.setAutomaticReconnectOnConnectionLostEnabled(false);
        HandlerHelper.getInstance().setMainHandler(null);
        AttachedIOManager.getInstance().clearCache(true);
        LDSDKLogger.getInstance().setCustomLogger(null);
        LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_INFO);
        LegoDeviceManagerWrapperImpl.getInstance().setApplication(app);
        hub = new V3Hub(ADDR, "Hub", 0x41, V3Hub.motorWithTacho(0), V3Hub.visionSensor(1));
        UnityPlayer.messages.clear();
    }

    // D4
    @Test
    public void connectInterrogatesTheHubAndReportsItsServices() throws Exception {
        manager("Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        UnityPlayer.messages.clear();
        assertEquals("", manager("ConnectToDevice", "{\"DeviceID\":\"00:00:00:00:00:09\"}"));
        idleMainLooper();
        assertEquals(List.of(), events());
        assertEquals(0, hub.writes.size());

        connect();
        List<String> events = events();
        assertEquals(List.of("WillStartConnectingToDevice", "DidStartInterrogatingDevice", "DeviceDidAddService",
                "DeviceDidAddService", "DidFinishInterrogatingDevice"), events.stream().filter(e -> e.contains("Device")
                && !e.contains("Alert") && !e.contains("Battery") && !e.contains("RSSI") && !e.contains("Button")).toList());
        assertTrue(events.containsAll(List.of("DeviceDidUpdateBatteryLevel", "DidUpdateAlertType")));
        assertTrue(hub.messages().containsAll(List.of("0500210001", "060022000280", "0500210101", "060022010580")));
        JSONObject motor = message(events.indexOf("DeviceDidAddService"));
        assertEquals("Single Motor With Tacho 0", motor.getString("ServiceName") + " " + motor.getJSONObject("ConnectInfo").getInt("PortID"));
        assertEquals("Vision Sensor", message(events.lastIndexOf("DeviceDidAddService")).getString("ServiceName"));
        JSONObject hubInfo = message(events.indexOf("DidFinishInterrogatingDevice"));
        assertEquals(4, hubInfo.getInt("ConnectedState"));
        assertEquals("1.0.00.0032 100", hubInfo.getJSONObject("DeviceInfo").getString("FirmwareRevision") + " " + hubInfo.getInt("BatteryLevel"));
    }

    /** Scans, lets the hub appear, connects and waits for the interrogation to finish. */
    void connect() {
        manager("Scan", "{}");
        hub.advertise(-50);
        idleMainLooper();
        UnityPlayer.messages.clear();
        manager("ConnectToDevice", ID);
        idleMainLooper();
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        idleMainLooper();
    }

    static String manager(String command, String message) {
        return send("LEGODeviceManager", command, message);
    }

    static String send(String handler, String command, String message) {
        return LegoNativeWrapperImpl.getInstance().sendMessage("{\"CommandHandler\":\"" + handler
                + "\",\"CommandName\":\"" + command + "\",\"Message\":" + message + "}");
    }

    /** The names of the events Unity got, in order. */
    static List<String> events() throws Exception {
        List<String> names = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            names.add(m[1].equals("LEGODeviceMessage_Native_to_Unity") ? new JSONObject(m[2]).getString("CommandName") : m[1]);
        }
        return names;
    }

    /** The payload of the i-th message Unity got (the "Message" of device and manager events). */
    static JSONObject message(int i) throws Exception {
        String[] m = UnityPlayer.messages.get(i);
        JSONObject o = new JSONObject(m[2]);
        return m[1].equals("LEGODeviceMessage_Native_to_Unity") ? o.getJSONObject("Message") : o;
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
