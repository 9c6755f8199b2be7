package example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnolin.integrationhub.nativeviews.NativeViewsManager;
import com.obnefen.unityandroidhelper.Util;
import com.obnefen.verne.permissions.PermissionUtil;
import com.obnefen.verne.permissions.PermissionsFragment;
import com.unity3d.player.UnityPlayer;

import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;
import dk.alnolin.devicesdk.unity.LegoDeviceManagerWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoLoggerWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoNativeWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoServiceWrapperImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.bluetooth.BlePeripheral;
import stubs.bluetooth.V3Hub;

/**
 * The start: plays Unity's part under Robolectric (the Android host). It starts each plug-in the way
 * Unity does and the Unity player stand-in prints every message that reaches UnitySendMessage.
 * Run it with: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityExample {

    @Test
    public void a_smallPlugins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // U1: list a zip archive
        File zip = File.createTempFile("example", ".zip");
        zip.deleteOnExit();
        // Writes two entries under the assets prefix (one nested) and one outside it, so the
        // prefixed listing and the full listing differ.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"assets/a.txt", "assets/bin/b.dat", "readme.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
            }
        }
        System.out.println("listFilesInZip " + Util.getInstance().listFilesInZip(zip.getPath(), "assets"));
        System.out.println("listAllFilesInZip " + Util.getInstance().listAllFilesInZip(zip.getPath()));

        // U2: native alert, the user taps accept
        new NativeViewsManager().showAlertView(activity, "Title", "Message", "OK", "Cancel",
                idx -> System.out.println("onButtonTapped " + idx));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted to the main looper before the permission steps begin.
        idleMainLooper();

        // U3: permission 10, asked by the system dialog and granted
        PermissionsFragment.initialize();
        // Lets any work initialize posted to the main looper finish before
        // PermissionsFragment.instance is used.
        idleMainLooper();
        PermissionsFragment.instance.requestPermissionStatus(10);
        String location = "android.permission.ACCESS_COARSE_LOCATION";
        PermissionsFragment.instance.requestPermission(10);
        // The request leaves as an activity started for result; it is captured here so the test
        // can answer it the way the system permission dialog would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Location is granted before the result is delivered, so a later permission check already
        // sees it granted; the result extras name the permission with result 0,
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(location);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{location})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        idleMainLooper();

        // U4: Bluetooth (off) and location features
        PermissionsFragment.instance.requestFeatureStatus(10);
        PermissionsFragment.instance.requestFeatureStatus(20);
        idleMainLooper();

        // U5: "never ask again" after the permission was shown
        PermissionUtil.setPermissionShown(activity, "android.permission.RECORD_AUDIO");
        // Asked after setPermissionShown has marked RECORD_AUDIO, which this test never grants.
        System.out.println("isNerverAskAgainSelected "
                + PermissionUtil.isNerverAskAgainSelected(activity, "android.permission.RECORD_AUDIO"));
    }

    @Test
    public void b_cubb() throws Exception {
        UUID service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        UUID characteristic = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        // Bluetooth must be on for the scan and the connection below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral peripheral = new BlePeripheral("00:11:22:33:44:55", "Peripheral", service, 919, new byte[]{1, 2, 3});
        // Because the characteristic notifies, BlePeripheral gives it its 0x2902 descriptor, which
        // lets the plug-in switch notifications on.
        peripheral.addCharacteristic(service, characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Address, service and characteristic, pipe-separated with a trailing pipe, reused as the
        // addressing part of each SendPacket command.
        String ids = "|00:11:22:33:44:55|" + service + "|" + characteristic + "|";
        CUBBNative cubb = CUBBNative.getInstance();
        cubb.setApplication(RuntimeEnvironment.getApplication());
        cubb.handleMessageFromUnity("Initialize|{\"GattServices\":[{\"Uuid\":\"" + service
                + "\",\"Characteristics\":[{\"Uuid\":\"" + characteristic + "\",\"NotifyValue\":true}]}]}");
        cubb.handleMessageFromUnity("SetLogLevel|4");
        cubb.handleMessageFromUnity("SetScanState|T");
        idleCubb();
        // BlePeripheral.advertise reaches only scan callbacks that are already registered, so the
        // scan must have started in the idle above; an advertisement sent earlier would be lost.
        peripheral.advertise(-50);
        idleCubb();
        // BlePeripheral's connection interceptor answers the GATT connect by offering its services
        // and reporting the link up.
        cubb.handleMessageFromUnity("ConnectToDevice|00:11:22:33:44:55|");
        idleCubb();
        cubb.handleMessageFromUnity("SendPacket" + ids + "AQI=|0|0|1");
        cubb.handleMessageFromUnity("SendPacketNotifyOnDataTransmitted" + ids + "AwQ=|7|F");
        idleCubb();
        // Goes straight to the plug-in's GATT callback without passing through any looper.
        peripheral.notify(characteristic, new byte[]{5, 6});
        cubb.handleMessageFromUnity("RequestMtuSize|00:11:22:33:44:55|64");
        cubb.handleMessageFromUnity("DisconnectFromDevice|00:11:22:33:44:55");
        idleCubb();
    }

    @Test
    public void c_deviceSdk() throws Exception {
        String hub = "90:84:2B:00:00:01";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted to the application up front, because no permission dialog is answered in this
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        // A motor with tacho on port 0 and a vision sensor on port 1; V3Hub reports both as
        // attached once the central writes the notification descriptor.
        V3Hub v3Hub = new V3Hub(hub, "Hub", 0x41, V3Hub.motorWithTacho(0), V3Hub.visionSensor(1));
        LegoDeviceManagerWrapperImpl.getInstance().setApplication(RuntimeEnvironment.getApplication());
        LegoLoggerWrapperImpl.getInstance().setLogLevel(4);
        LegoLoggerWrapperImpl.getInstance().setLogCallbacksEnabled(true);
        LegoNativeWrapperImpl sdk = LegoNativeWrapperImpl.getInstance();
        sdk.sendMessage("{\"CommandHandler\":\"LEGODeviceManager\",\"CommandName\":\"Scan\"}");
        // Sent only after Scan, since advertise reaches only scan callbacks that are already
        // running.
        v3Hub.advertise(-50);
        idleMainLooper();
        String id = "{\"DeviceID\":\"" + hub + "\"}";
        sdk.sendMessage("{\"CommandHandler\":\"LEGODeviceManager\",\"CommandName\":\"ConnectToDevice\",\"Message\":" + id + "}");
        // V3Hub posts every acknowledgement and reply to the main looper and drops them if the
        // link has changed or is down; idling runs them along with the writes they lead to.
        idleMainLooper();
        shadowMainLooper().idleFor(Duration.ofSeconds(3)); // the SDK interrogates the hub for at least 3 s
        idleMainLooper();
        LegoServiceWrapperImpl services = LegoServiceWrapperImpl.getInstance();
        // Port 0 is the motor; V3Hub answers any port output command (type 0x81) with a feedback
        // message of type 0x82.
        services.sendServiceMessage(hub, 0, "{\"CommandHandler\":\"MotorWithTacho\",\"CommandName\":\"SetSpeed\",\"Speed\":50,"
                + "\"MaxPower\":100,\"ProfileConfig\":0,\"ExecuteImmediately\":true,\"RequestFeedback\":true,\"CommandID\":1}");
        services.updateInputFormat(hub, 1, 0, 1, true); // the vision sensor in its colour mode
        idleMainLooper();
        v3Hub.values.put(1, new byte[]{9}); // the colour the hub reads: red (9)
        // If this reaches the hub as a value request for port 1 (type 0x21, info 00), V3Hub sends
        // message(0x45, 1, {9}), which is 05 00 45 01 09 with the length first.
        services.sendReadValueRequest(hub, 1);
        idleMainLooper();
        sdk.sendMessage("{\"CommandHandler\":\"LEGODeviceManager\",\"CommandName\":\"DisconnectDevice\",\"Message\":" + id + "}");
        idleMainLooper();
    }

    /** The CUBB plug-in handles everything on its own handler thread: let it run out. */
    private static void idleCubb() {
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idle();
    }
}
