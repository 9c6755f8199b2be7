package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.UUID;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bluetooth.BlePeripheral;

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
    }

    @Test
    public void b_cubb() throws Exception {
        UUID service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        UUID characteristic = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlePeripheral peripheral = new BlePeripheral("00:11:22:33:44:55", "Peripheral", service, 919, new byte[]{1, 2, 3});
        peripheral.addCharacteristic(service, characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        String ids = "|00:11:22:33:44:55|" + service + "|" + characteristic + "|";
        CUBBNative cubb = CUBBNative.getInstance();
        cubb.setApplication(RuntimeEnvironment.getApplication());
        cubb.handleMessageFromUnity("Initialize|{\"GattServices\":[{\"Uuid\":\"" + service
                + "\",\"Characteristics\":[{\"Uuid\":\"" + characteristic + "\",\"NotifyValue\":true}]}]}");
        cubb.handleMessageFromUnity("SetLogLevel|4");
        cubb.handleMessageFromUnity("SetScanState|T");
        idleCubb();
        peripheral.advertise(-50);
        idleCubb();
        cubb.handleMessageFromUnity("ConnectToDevice|00:11:22:33:44:55|");
        idleCubb();
        cubb.handleMessageFromUnity("SendPacket" + ids + "AQI=|0|0|1");
        cubb.handleMessageFromUnity("SendPacketNotifyOnDataTransmitted" + ids + "AwQ=|7|F");
        idleCubb();
        peripheral.notify(characteristic, new byte[]{5, 6});
        cubb.handleMessageFromUnity("RequestMtuSize|00:11:22:33:44:55|64");
        cubb.handleMessageFromUnity("DisconnectFromDevice|00:11:22:33:44:55");
        idleCubb();
    }

    @Test
    public void c_deviceSdk() throws Exception {
    }

    /** The CUBB plug-in handles everything on its own handler thread: let it run out. */
    private static void idleCubb() {
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idle();
    }
}
