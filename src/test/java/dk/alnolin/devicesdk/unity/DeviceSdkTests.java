package dk.alnolin.devicesdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.V3.FlashFirmwareManager;
import dk.alnolin.devicesdk.bluetooth.V3.PortOutputCommandTrackerManager;
import dk.alnolin.devicesdk.device.LegoDeviceManager.FlashFirmwareState;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** What the device SDK tests share: a fresh start for the SDK's singletons, and talking to it as Unity does. */
final class DeviceSdkTests {
    private DeviceSdkTests() {
    }

    /** The singletons outlive each test: gives them a fresh start as a newly loaded plug-in has, on the given application. */
    static void reset(Application app) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LegoDeviceManagerImpl manager = LegoDeviceManagerImpl.getInstance();
        set(manager, "bluetoothDeviceManager", null);
        set(manager, "applicationContext", null);
        ((Set<?>) get(manager, "devices")).clear();
        ((Set<?>) get(manager, "bootLoaderDevices")).clear();
        manager.setConnectRequestTimeoutInterval(10000);
        manager.setAutomaticReconnectOnConnectionLostEnabled(false);
        HandlerHelper.getInstance().setMainHandler(null);
        AttachedIOManager.getInstance().clearCache(true);
        // Hubs of earlier tests stay connected: they still listen for mode information (as equals of this
        // test's hub) and for command feedback, which the trackers keep per port.
        ((Set<?>) get(get(AttachedIOManager.getInstance(), "callbackHelper"), "callbackListeners")).clear();
        PortOutputCommandTrackerManager trackers = PortOutputCommandTrackerManager.getInstance();
        ((SparseArray<?>) get(trackers, "portCommandTrackers")).clear();
        ((Set<?>) get(get(trackers, "callbackHelper"), "callbackListeners")).clear();
        set(FlashFirmwareManager.getInstance(), "flashFirmwareState", FlashFirmwareState.IDLE);
        LDSDKLogger.getInstance().setCustomLogger(null);
        LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_INFO);
        LegoDeviceManagerWrapperImpl.getInstance().setApplication(app);
    }

    /** Sends a command to the handler as Unity does; returns the reply. */
    static String send(String handler, String command, String message) {
        return LegoNativeWrapperImpl.getInstance().sendMessage("{\"CommandHandler\":\"" + handler
                + "\",\"CommandName\":\"" + command + "\",\"Message\":" + message + "}");
    }

    /** Sends a command to the device manager as Unity does; returns the reply. */
    static String manager(String command, String message) {
        return send("LEGODeviceManager", command, message);
    }

    /** The bodies of the device and manager events of that name. */
    static List<JSONObject> event(String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            JSONObject o = m[1].equals("LEGODeviceMessage_Native_to_Unity") ? new JSONObject(m[2]) : null;
            if (o != null && o.getString("CommandName").equals(name)) found.add(o.getJSONObject("Message"));
        }
        return found;
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
