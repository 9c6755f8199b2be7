/*
 * Stand-in for a V3 hub (one characteristic, 1624 in service 1623). It advertises its name, the
 * service and six bytes of manufacturer data, reports the attached devices it is given once the
 * central has switched notifications on, and answers the requests of the hub protocol: hub
 * properties and alerts, port and mode information, input format setup, value reads, actions
 * (switch off, disconnect) and port output commands (command feedback). It keeps every write
 * (BlePeripheral.writes) and acknowledges writes and sends replies later on the main looper, as a
 * radio does.
 */
package stubs.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class V3Hub extends BlePeripheral {
    public static final UUID SERVICE = UUID.fromString("00001623-1212-efde-1623-785feabcd123");
    public static final UUID CHARACTERISTIC = UUID.fromString("00001624-1212-efde-1623-785feabcd123");

    /**
     * One mode of an attached device as the mode information requests report it: name, raw, percent
     * and SI ranges ({min, max}), unit symbol, input/output mapping and value format (count of
     * values, type 0 int8 / 1 int16 / 2 int32 / 3 float, figures, decimals).
     */
    public record Mode(String name, float[] raw, float[] pct, float[] si, String symbol, int mapIn, int mapOut,
                       int count, int type, int figures, int decimals) {}

    /**
     * A device attached to a port: IO type id, hardware and software revisions (4 bytes each, sent
     * little-endian, e.g. 0x10000000 = 1.0.00.0000), capabilities (1 output, 2 input, 4 combinable,
     * 8 synchronizable), input and output mode masks, its modes and, when combinable, the allowed
     * mode combinations (masks).
     */
    public record Io(int port, int type, int hw, int fw, int caps, int inputs, int outputs, List<Mode> modes,
                     int... combinations) {}

    /** A mode with raw and SI range min..max, percent -100..100 (0..100 when min is 0), no mapping. */
    public static Mode mode(String name, String symbol, float min, float max, int count, int type) {
        return new Mode(name, new float[]{min, max}, new float[]{min < 0 ? -100 : 0, 100}, new float[]{min, max},
                symbol, 0, 0, count, type, 4, 0);
    }

    /** A motor with tacho (type 0x26): power (output), speed and position. */
    public static Io motorWithTacho(int port) {
        return new Io(port, 0x26, 0x10000000, 0x10000000, 0x07, 0b110, 0b111, List.of(
                mode("POWER", "PCT", -100, 100, 1, 0), mode("SPEED", "PCT", -100, 100, 1, 0),
                mode("POS", "DEG", -360, 360, 1, 2)), 0b110);
    }

    /** A vision sensor (type 0x25): colour, detect, count, reflection, ambient, colour out. */
    public static Io visionSensor(int port) {
        return new Io(port, 0x25, 0x10000000, 0x10000000, 0x03, 0b11111, 0b100000, List.of(
                mode("COLOR", "IDX", 0, 10, 1, 0), mode("PROX", "DIS", 0, 10, 1, 0), mode("COUNT", "CNT", 0, 100, 1, 2),
                mode("REFLT", "PCT", 0, 100, 1, 0), mode("AMBI", "PCT", 0, 100, 1, 0), mode("COL O", "IDX", 0, 10, 1, 0)));
    }

    /** A device of that type (revisions 1.0.00.0000); inputs and outputs are masks of its modes. */
    public static Io device(int port, int type, int inputs, int outputs, Mode... modes) {
        return new Io(port, type, 0x10000000, 0x10000000, (inputs != 0 ? 2 : 0) | (outputs != 0 ? 1 : 0), inputs,
                outputs, List.of(modes));
    }

    /** A motor without tacho (type 0x01): power (output). */
    public static Io motor(int port) {
        return device(port, 0x01, 0, 1, mode("POWER", "PCT", -100, 100, 1, 0));
    }

    /** An RGB light (type 0x17): colour index and RGB (three values). */
    public static Io rgbLight(int port) {
        return device(port, 0x17, 0b11, 0b11, mode("COL O", "IDX", 0, 10, 1, 0), mode("RGB O", "", 0, 255, 3, 0));
    }

    /** A tilt sensor (type 0x22): angle (x, y), direction, crash count (three values). */
    public static Io tiltSensor(int port) {
        return device(port, 0x22, 0b111, 0, mode("ANGLE", "DEG", -45, 45, 2, 0), mode("TILT", "DIR", 0, 10, 1, 0),
                mode("CRASH", "CNT", 0, 100, 3, 0));
    }

    /** A three-axis tilt sensor (type 0x28): angle, tilt, orientation, impact count, acceleration; configurations out. */
    public static Io threeAxisTiltSensor(int port) {
        return device(port, 0x28, 0b11111, 0b1101000, mode("POS", "DEG", -180, 180, 3, 1), mode("TILT", "DIR", 0, 10, 1, 0),
                mode("ORINT", "", 0, 5, 1, 0), mode("IMPCT", "CNT", 0, 100, 1, 2), mode("ACCEL", "G", -2, 2, 3, 3),
                mode("OR_CF", "", 0, 6, 1, 0), mode("IM_CF", "", 0, 127, 2, 0));
    }

    /** A motion sensor (type 0x23): detect (distance), count. */
    public static Io motionSensor(int port) {
        return device(port, 0x23, 0b11, 0, mode("DETECT", "DIS", 0, 10, 1, 0), mode("COUNT", "CNT", 0, 100, 1, 2));
    }

    /** A move sensor (type 0x2C): one motion value. */
    public static Io moveSensor(int port) {
        return device(port, 0x2C, 0b1, 0, mode("MOVE", "", 0, 10, 1, 0));
    }

    /** A colour sensor (type 0x2B): colour, tag, reflection. */
    public static Io colorSensor(int port) {
        return device(port, 0x2B, 0b111, 0, mode("COLOR", "IDX", 0, 10, 1, 0), mode("TAG", "IDX", 0, 10, 1, 0),
                mode("REFLT", "PCT", 0, 100, 1, 0));
    }

    /** A current (type 0x15, 0..2000 mA) or voltage (type 0x14, 0..10000 mV) sensor: one 16-bit value, raw 0..4000. */
    public static Io currentOrVoltage(int port, int type) {
        return device(port, type, 0b1, 0, new Mode(type == 0x15 ? "CUR L" : "VLT L", new float[]{0, 4000}, new float[]{0, 100},
                new float[]{0, type == 0x15 ? 2000 : 10000}, type == 0x15 ? "mA" : "mV", 0, 0, 1, 1, 4, 0));
    }

    /** A piezo tone player (type 0x16, 16-bit frequency out) or sound player (type 0x2A: tone, sound). */
    public static Io sound(int port, int type) {
        return type == 0x16 ? device(port, type, 0, 1, mode("TONE", "HZ", 0, 1500, 1, 1))
                : device(port, type, 0, 0b11, mode("TONE", "", 0, 10, 1, 0), mode("SOUND", "", 0, 10, 1, 0));
    }

    /** The hub joins two attached ports on a virtual port (event 02): `09 00 04 PP 02 tt tt AA BB`. */
    public void attachVirtual(int port, int portA, int portB) {
        Io a = ios.stream().filter(x -> x.port == portA).findFirst().orElseThrow();
        ios.add(new Io(port, a.type, a.hw, a.fw, a.caps, a.inputs, a.outputs, a.modes, a.combinations));
        send(message(0x04, port, 0x02, a.type, a.type >> 8, portA, portB));
    }

    public final List<Io> ios = new ArrayList<>();
    /** Hub property id to the payload it reports (name 01, button 02, firmware 03, ..., MACs 0D/0E). */
    public final Map<Integer, byte[]> properties = new HashMap<>();
    /** Alert id (1-4) to its status byte; unknown alerts report 0. */
    public final Map<Integer, Integer> alerts = new HashMap<>();
    /** Port to the value bytes a read request (or a notifying input format) reports. */
    public final Map<Integer, byte[]> values = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public V3Hub(String address, String name, int systemType, Io... ios) {
        super(address, name, SERVICE, 919, new byte[]{0, (byte) systemType, 0, 0, 0, 0});
        addCharacteristic(SERVICE, CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        this.ios.addAll(List.of(ios));
        properties.put(0x01, name.getBytes(StandardCharsets.UTF_8));
        properties.put(0x02, new byte[]{0});
        properties.put(0x03, new byte[]{0x32, 0, 0, 0x10});
        properties.put(0x04, new byte[]{0, 0, 0, 0x10});
        properties.put(0x05, new byte[]{-50});
        properties.put(0x06, new byte[]{100});
        properties.put(0x07, new byte[]{0});
        properties.put(0x08, "Maker".getBytes(StandardCharsets.US_ASCII));
        properties.put(0x09, "2_02_01".getBytes(StandardCharsets.US_ASCII));
        properties.put(0x0A, new byte[]{0, 3});
        properties.put(0x0B, new byte[]{(byte) systemType});
        properties.put(0x0C, new byte[]{0});
        properties.put(0x0D, new byte[]{(byte) 0x90, (byte) 0x84, 0x2B, 1, 2, 3});
        properties.put(0x0E, new byte[]{(byte) 0x90, (byte) 0x84, 0x2B, 1, 2, 4});
    }

    /** The messages written to the hub characteristic, as hex strings ("0500010305"). */
    public List<String> messages() {
        return writes.stream().filter(w -> w.uuid().equals(CHARACTERISTIC))
                .map(w -> HexFormat.of().withUpperCase().formatHex(w.bytes())).toList();
    }

    /** Sends a message later, as the hub's notification (see {@link #message}). */
    public void send(byte[] message) {
        later(() -> notify(CHARACTERISTIC, message));
    }

    /** Reports the device on the port as detached. */
    public void detach(int port) {
        ios.removeIf(io -> io.port == port);
        send(message(0x04, port, 0x00));
    }

    /** Drops the link from the hub's side. */
    public void drop() {
        later(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    @Override
    protected void acknowledge(Runnable ack) {
        later(ack);
    }

    /** Runs the action on the main looper if the link it was meant for is still up. */
    private void later(Runnable action) {
        BluetoothGatt link = gatt;
        main.post(() -> {
            if (link != null && link == gatt && shadowOf(link).isConnected()) action.run();
        });
    }

    /** Notifications switched on: the hub reports what is attached. */
    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] bytes) {
        for (Io io : ios) {
            send(message(0x04, io.port, 0x01, io.type, io.type >> 8, le(io.hw), le(io.fw)));
        }
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] m) {
        int type = m[2] & 0xFF, a = m.length > 3 ? m[3] & 0xFF : 0, b = m.length > 4 ? m[4] & 0xFF : 0;
        Io io = ios.stream().filter(x -> x.port == a).findFirst().orElse(null);
        switch (type) {
            case 0x01 -> { // hub property: 01 set, 02 enable, 05 request
                if (b == 0x01) properties.put(a, Arrays.copyOfRange(m, 5, m.length));
                if ((b == 0x02 || b == 0x05) && properties.containsKey(a)) send(message(0x01, a, 0x06, properties.get(a)));
            }
            case 0x02 -> { // hub action: 01 switch off, 02 disconnect
                if (a == 0x01 || a == 0x02) {
                    send(message(0x02, a == 0x01 ? 0x30 : 0x31));
                    main.postDelayed(this::drop, 100);
                }
            }
            case 0x03 -> { // hub alert: 01 enable, 03 request
                if (b == 0x01 || b == 0x03) send(message(0x03, a, 0x04, alerts.getOrDefault(a, 0)));
            }
            case 0x10 -> { // firmware boot mode: the hub restarts into its boot loader and drops the link
                send(message(0x02, 0x32));
                main.postDelayed(this::drop, 100);
            }
            case 0x21 -> { // port information request: 00 value, 01 mode info, 02 combinations
                if (io == null) break;
                if (m[4] == 0x00 && values.containsKey(a)) send(message(0x45, a, values.get(a)));
                if (m[4] == 0x01) send(message(0x43, a, 0x01, io.caps, io.modes.size(), io.inputs, io.inputs >> 8,
                        io.outputs, io.outputs >> 8));
                if (m[4] == 0x02) send(message(0x43, a, 0x02, combinations(io)));
            }
            case 0x22 -> { // port mode information request
                if (io != null && m[4] < io.modes.size()) send(modeInformation(a, m[4], m[5] & 0xFF, io.modes.get(m[4])));
            }
            case 0x41 -> { // input format setup: the hub confirms the format
                byte[] reply = m.clone();
                reply[2] = 0x47;
                send(reply);
            }
            case 0x42 -> { // combined input format setup; unlock (03 with multi-update, 04 without) or reset (06) reports it
                byte[] set = writes.stream().map(Write::bytes).filter(w -> w.length > 5 && w[2] == 0x42 && w[3] == a && w[4] == 1)
                        .reduce((x, y) -> y).orElse(null);
                boolean on = (b == 3 || b == 4) && set != null;
                int pointer = on ? (1 << set.length - 6) - 1 : 0;
                if (on || b == 6) send(message(0x48, a, on ? set[5] | (b == 3 ? 0x80 : 0) : 0, pointer, pointer >> 8));
            }
            case 0x81 -> send(message(0x82, a, 0x0A)); // port output command: buffer empty, command completed
            default -> { }
        }
    }

    private static byte[] modeInformation(int port, int mode, int info, Mode d) {
        Object payload = switch (info) {
            case 0x00 -> d.name.getBytes(StandardCharsets.US_ASCII);
            case 0x01 -> floats(d.raw);
            case 0x02 -> floats(d.pct);
            case 0x03 -> floats(d.si);
            case 0x04 -> d.symbol.getBytes(StandardCharsets.US_ASCII);
            case 0x05 -> new byte[]{(byte) d.mapOut, (byte) d.mapIn};
            default -> new byte[]{(byte) d.count, (byte) d.type, (byte) d.figures, (byte) d.decimals};
        };
        return message(0x44, port, mode, info, payload);
    }

    private static byte[] combinations(Io io) {
        ByteBuffer b = ByteBuffer.allocate(io.combinations.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int c : io.combinations) b.putShort((short) c);
        return b.array();
    }

    private static byte[] floats(float[] range) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(range[0]).putFloat(range[1]).array();
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    /** A message: length, hub id 0, type, then the parts (ints as one byte each, byte arrays as they are). */
    public static byte[] message(int type, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(type);
        for (Object p : parts) {
            if (p instanceof byte[] bytes) out.writeBytes(bytes);
            else out.write((Integer) p);
        }
        byte[] m = out.toByteArray();
        m[0] = (byte) m.length;
        return m;
    }
}
