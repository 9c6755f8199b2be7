/*
 * Runs the CUBBNative Unity plug-in end to end under Robolectric. Tests feed it pipe-separated
 * text commands through handleMessageFromUnity, a BlePeripheral stub plays the remote device, and
 * asserts read the messages it sends back through the recording UnityPlayer stub. Commands are
 * batched with the main looper paused and then run together, and timed behaviour is driven by
 * advancing the looper clock. In these messages, strings and bytes travel as unwrapped Base64 and
 * % marks a null.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.cubb.logging.DefaultAndroidCustomLogger;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.DeviceVisibilityState;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.model.Model;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.bluetooth.BlePeripheral;

// Instrumenting the plug-in lets its System.currentTimeMillis() follow Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "dk.alnolin.cubb")
public class CUBBNativeTest {
    static final UUID SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * Declares one GATT service with one notifying characteristic. Only devices advertising this
     * service are reported by scans and can be connected.
     */
    static final String INIT = "Initialize|{\"GattServices\":[{\"Uuid\":\"" + SVC
            + "\",\"Characteristics\":[{\"Uuid\":\"" + CHR + "\",\"NotifyValue\":true}]}]}";
    /**
     * The service and characteristic IDs as they sit between the address and the payload in send
     * and receive messages.
     */
    static final String IDS = "|" + SVC + "|" + CHR + "|";

    /**
     * A single plug-in instance serves every test, so setUp replaces its stateful parts by
     * reflection.
     */
    final CUBBNative cubb = CUBBNative.getInstance();
    BlePeripheral peripheral;

    @Before
    public void setUp() throws Exception {
        // A wall clock far past zero, as on a device: the throttler's send times start at 0.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The singleton outlives each test: give it a fresh adapter wrapper, model and loggers.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        set(cubb, "adapterWrapper", null);
        set(cubb, "model", new Model((IModel.IModelUpwardMessageSender) field(cubb, "modelEventHandler").get(cubb)));
        set(LDSDKLogger.getInstance(), "customLoggers", new HashSet<>(List.of(DefaultAndroidCustomLogger.getInstance())));
        // The level is reset to DEBUG in each test, so a level set by one test does not carry into
        // the next.
        LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.DEBUG);
        cubb.setApplication(RuntimeEnvironment.getApplication());
        peripheral = peripheral(ADDR, SVC);
        // Messages sent during setup are dropped, so each test asserts only on its own output.
        UnityPlayer.messages.clear();
    }

    // C1
    @Test
    public void initializeForwardsLogsAtTheSetLevel() {
        // Level 2 is INFO; the level change itself is logged, with both the text and the level
        // name Base64-encoded.
        run(INIT, "SetLogLevel|2");
        assertTrue(got("Log").contains("Log|" + b64("Setting log level to: INFO") + "|" + b64("INFO")));
        UnityPlayer.messages.clear();
        run("SetLogLevel|4");
        // Once level 4 is set, not even the log of that change is forwarded.
        assertEquals(List.of(), got("Log"));
    }

    // C2
    @Test
    public void scanReportsDevicesOfKnownServicesUntilTheyDisappear() {
        run(INIT, "SetScanState|T");
        assertEquals(List.of("ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning"), got("ScanStateChanged"));
        // A result without a scan record is passed over.
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peripheral.device, null, -50, 0L));
        }
        peripheral.advertise(-50);
        // A second device advertises CHR as its service, which Initialize never declared, so it
        // produces no report.
        peripheral(ADDR.replace('5', '6'), CHR).advertise(-50);
        idle();
        // The report holds the address, the state, the Base64 name, the service, the RSSI and the
        // advertised bytes 1,2,3 as AQID.
        String seen = "DeviceStateChanged|" + ADDR + "|Visible|" + b64("Peripheral") + "|" + SVC + "|-50|AQID";
        assertEquals(List.of(seen), got("DeviceStateChanged"));
        // Sixty-four seconds without a new advertisement are enough for the device to be reported
        // Invisible and then DeviceDisappeared.
        idleFor(Duration.ofSeconds(64));
        assertEquals(seen.replace("Visible", "Invisible"), got("DeviceStateChanged").get(1));
        assertEquals(List.of("DeviceDisappeared|" + ADDR), got("DeviceDisappeared"));
    }

    // C2: the model publishes the visibility it is given
    @Test
    public void modelPublishesTheVisibilityItIsGiven() throws Exception {
        Model model = (Model) field(cubb, "model").get(cubb);
        // The update is posted to the main handler and run by idle(); the null advertised data is
        // serialized as %.
        HandlerHelper.post(() -> model.updateDeviceProperties(peripheral.device, DeviceVisibilityState.Invisible, SVC, -50, null));
        idle();
        assertEquals(List.of("DeviceStateChanged|" + ADDR + "|Invisible|" + b64("Peripheral") + "|" + SVC + "|-50|%"), got("DeviceStateChanged"));
    }

    // C3, and the connection priority taken from the options
    @Test
    public void connectsWithOptionsAndDisconnects() {
        // The options reach ConnectToDevice Base64-encoded, and "low" selects the low-power
        // connection priority.
        connect("connectionPriority=low");
        BluetoothGatt gatt = shadowOf(peripheral.device).getBluetoothGatts().get(0);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt).getConnectionPriority());
        // The first write to the peripheral on connect goes to the CCCD descriptor.
        assertEquals(BlePeripheral.CCCD, peripheral.writes.get(0).uuid());
        run("DisconnectFromDevice|" + ADDR);
        assertEquals(List.of(state("Connecting"), state("Connected"), state("Disconnected")), got("DeviceConnectionStateChanged"));
        // Disconnecting also closes the GATT object, not just the link.
        assertTrue(shadowOf(gatt).isClosed());
    }

    // C3: closing a device that was never connected
    @Test
    public void closeGattBeforeConnectGattDoesNotThrow() {
        new AndroidBluetoothDeviceWrapperImpl(peripheral.device, new BluetoothGattHelper(), null).closeGatt();
    }

    // C4: queued packets are written; SetNoAckParameters paces them
    @Test
    public void sendPacketWritesWithinTheNoAckWindow() {
        connect("");
        // With parameters 1 and 1000, only packet 1 goes out at once, and packet 2 follows once a
        // second of clock has passed.
        run("SetNoAckParameters|" + ADDR + "|1|1000", packet(0, 0, 1), packet(0, 0, 2));
        assertEquals(List.of(1), written());
        idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(1, 2), written());
    }

    // C5
    @Test
    public void acknowledgedSendReportsPacketTransmitted() {
        connect("");
        run("SendPacketNotifyOnDataTransmitted|" + ADDR + IDS + "AwQ=|7|F");
        // Index 1 because write 0 is the CCCD write made on connect; "AwQ=" carries the bytes 3, 4
        // and 7 is the packet ID reported back.
        assertArrayEquals(new byte[]{3, 4}, peripheral.writes.get(1).bytes());
        assertEquals(List.of("PacketTransmitted|" + ADDR + IDS + "7"), got("PacketTransmitted"));
    }

    // C5: a write the stack refuses is not reported and does not hold up the next one
    @Test
    public void refusedWriteIsNotReportedAndLaterSendsGoOut() {
        connect("");
        BluetoothGatt gatt = shadowOf(peripheral.device).getBluetoothGatts().get(0);
        // The stack refuses the first write as busy, so that packet is neither written nor
        // reported, and the second one goes out normally.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        run("SendPacketNotifyOnDataTransmitted|" + ADDR + IDS + "AQ==|1|F");
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        run("SendPacketNotifyOnDataTransmitted|" + ADDR + IDS + "Ag==|2|F");
        assertEquals(List.of(2), written());
        assertEquals(List.of("PacketTransmitted|" + ADDR + IDS + "2"), got("PacketTransmitted"));
    }

    // C6
    @Test
    public void notificationBecomesReceivedPacket() {
        connect("");
        peripheral.notify(CHR, new byte[]{5, 6});
        idle();
        // The notified bytes 5,6 reach Unity as BQY=, tagged with the device, service and
        // characteristic.
        assertEquals(List.of("ReceivedPacket|" + ADDR + IDS + "BQY="), got("ReceivedPacket"));
    }

    // C7
    @Test
    public void requestMtuSizeReportsMtuSizeChanged() {
        connect("");
        run("RequestMtuSize|" + ADDR + "|64");
        // The reported size is the 64 that was requested.
        assertEquals(List.of("MtuSizeChanged|" + ADDR + "|64"), got("MtuSizeChanged"));
    }

    // Send queue: while a write is pending, a later packet of the same group takes the queued one's place.
    @Test
    public void replacedPacketGivesPacketDropped() {
        connect("");
        // Packet 1 goes out and stays pending, while 2, 3 and 4 queue behind it. Packet 5 shares
        // group 1 with the queued 2, so it takes 2's slot and 2 is reported dropped. Packets 3 and
        // 4, both in group 0, both stay.
        run(packet(0, 0, 1), packet(1, 0, 2), packet(0, 0, 3), packet(0, 0, 4), packet(1, 0, 5));
        assertEquals(List.of(1, 5, 3, 4), written());
        assertEquals(List.of("PacketDropped|" + ADDR + IDS + "2"), got("PacketDropped"));
    }

    @Test
    public void nonReplaceableAndDoNotOvertakeKeepTheOrder() {
        connect("");
        run(packet(0, 0, 1), packet(1, 1, 2), packet(2, 0, 3), packet(1, 0, 4), packet(1, 2, 5), packet(3, 0, 6), packet(3, 2, 7));
        // Flags 1 and 2 change how same-group packets meet the queue. The expected writes keep
        // arrival order, and packet 4 is absent without any PacketDropped.
        assertEquals(List.of(1, 2, 3, 5, 6, 7), written());
        assertEquals(List.of(), got("PacketDropped"));
    }

    // Throttler: when soft-acked packets are reported (the CCCD write counts as a non-acked send).
    @Test
    public void packetTransmittedFollowsTheSendStrategy() {
        // Each strategy gets its own device so the connections share no state; afterTwo counts how
        // many of the two acknowledged sends are reported straight away.
        String[] strategies = {"HardAck", "NoAck", "SoftAck"};
        int[] afterTwo = {2, 2, 0};
        for (int i = 0; i < 3; i++) {
            // The last device, ending in 02, is the SoftAck one that receives the third send
            // below.
            peripheral = peripheral("00:11:22:33:44:0" + i, SVC);
            String ack = "SendPacketNotifyOnDataTransmitted|" + peripheral.device.getAddress() + IDS + "AQ==|";
            UnityPlayer.messages.clear();
            connect("sendStrategy=" + strategies[i]);
            run(ack + "1|T", ack + "2|T");
            assertEquals(strategies[i], afterTwo[i], got("PacketTransmitted").size());
        }
        run("SendPacketNotifyOnDataTransmitted|00:11:22:33:44:02" + IDS + "AQ==|3|T");
        // Messages were cleared before the SoftAck round. Three reports after one more send means
        // that send released the two held packets as well as its own.
        assertEquals(3, got("PacketTransmitted").size());
    }

    @Test
    public void errorsForUnknownDeviceNotConnectedAndBadUuid() {
        // Before the scan, ADDR is unknown, so its packet is refused as an unknown device; the
        // unparsable service "x" appears as null in the error.
        run(INIT, "ConnectToDevice|nope|", "DisconnectFromDevice|nope", packet(0, 0, 1),
                "SendPacket|" + ADDR + "|x|" + CHR + "|AQ==|0|0|1", "SetScanState|T");
        peripheral.advertise(-50);
        // After advertising, ADDR is known but not connected, and it gets the same not-connected
        // errors as an unknown address.
        run("SetNoAckParameters|nope|1|1000", "SetNoAckParameters|" + ADDR + "|1|1000", "RequestMtuSize|nope|64", "RequestMtuSize|" + ADDR + "|64");
        // The packet comes before the connect in the same batch, so it still fails as not
        // connected.
        run(packet(0, 0, 1), "ConnectToDevice|" + ADDR + "|");
        // Once connected, putting the service UUID in the characteristic slot fails the
        // characteristic lookup.
        run("SendPacket|" + ADDR + "|" + SVC + "|" + SVC + "|AQ==|0|0|1");
        assertEquals(List.of(error("Connect requested for unknown device: nope"),
                error("Disconnect requested for unknown device: nope"),
                error("Cannot send packet to unknown device: " + ADDR),
                error("SendPacket: bad UUID: null / " + CHR),
                error("Cannot set no-ack parameters: device nope is not connected."),
                error("Cannot set no-ack parameters: device " + ADDR + " is not connected."),
                error("Cannot request MTU size: device nope is not connected."),
                error("Cannot request MTU size: device " + ADDR + " is not connected."),
                error("Cannot send packet: device " + ADDR + " is not connected."),
                error("Cannot send packet: unknown characteristic " + SVC + " / " + SVC + " for device " + ADDR)), got("Error"));
    }

    /**
     * Builds a stub device named "Peripheral" that advertises the given service with the bytes
     * 1,2,3. CHR sits under that service with write, write-without-response and notify properties.
     */
    private static BlePeripheral peripheral(String address, UUID service) {
        BlePeripheral p = new BlePeripheral(address, "Peripheral", service, 919, new byte[]{1, 2, 3});
        p.addCharacteristic(service, CHR, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return p;
    }

    /**
     * Initializes the plug-in, scans, and advertises once so the device becomes known before it is
     * connected; an empty option string takes the same path.
     */
    private void connect(String options) {
        run(INIT, "SetScanState|T");
        peripheral.advertise(-50);
        run("ConnectToDevice|" + peripheral.device.getAddress() + "|" + b64(options));
    }

    private void run(String... messages) {
        // The plug-in's thread is held, so it takes the messages together, as from one Unity frame.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).pause();
        for (String m : messages) cubb.handleMessageFromUnity(m);
        idle();
    }

    private static void idle() {
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idle();
    }

    private static void idleFor(Duration d) {
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(d);
    }

    /** A one-byte packet holding its ID. */
    private static String packet(int group, int flags, int id) {
        // The ID goes both into the single payload byte and into the last field, so written() can
        // recognise each packet.
        return "SendPacket|" + ADDR + IDS + Base64.encodeToString(new byte[]{(byte) id}, Base64.NO_WRAP) + "|" + group + "|" + flags + "|" + id;
    }

    /** The first byte of each characteristic write. */
    private List<Integer> written() {
        List<Integer> ids = new ArrayList<>();
        // Only writes to CHR are counted, which leaves out the CCCD write made on connect.
        for (BlePeripheral.Write w : peripheral.writes) if (w.uuid().equals(CHR)) ids.add((int) w.bytes()[0]);
        return ids;
    }

    private static List<String> got(String type) {
        List<String> payloads = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            // Matching on the type plus a pipe keeps out types whose names merely begin with the
            // requested one.
            for (String[] m : UnityPlayer.messages) if (m[2].startsWith(type + "|")) payloads.add(m[2]);
        }
        return payloads;
    }

    private static String state(String s) {
        return "DeviceConnectionStateChanged|" + ADDR + "|" + s + "|%";
    }

    private static String error(String s) {
        return "Error|" + b64(s);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the fields must be declared
        // there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }
}
