/*
 * Stand-in for a hub of the older (V2) protocol of the device SDK. It advertises the hub service 1523 with
 * its service data (button, system type), offers device information (0x180A), the hub service 1523 and
 * the IO service 4F0E, tells of its attached IO on 1527 once that is switched on, answers an input
 * format written to 1563 on 1561 and sends sensor values on 1560 when told to. Writes to 1563/1565 are
 * kept in `writes`. Like a real link it answers after the call that asked has returned (on the main looper).
 */
package stubs.bluetooth;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class V2Hub extends BlePeripheral {
    public static final UUID HUB = v2(0x1523), NAME = v2(0x1524), BUTTON = v2(0x1526), ATTACHED_IO = v2(0x1527),
            LOW_VOLTAGE = v2(0x1528), IO = v2(0x4F0E), VALUE = v2(0x1560), FORMAT = v2(0x1561),
            INPUT_COMMAND = v2(0x1563), OUTPUT_COMMAND = v2(0x1565), INFO = standard(0x180A);

    private final byte[] serviceData;
    private final List<byte[]> attached = new ArrayList<>();
    private final Map<Integer, int[]> valueSizes = new HashMap<>();
    private int formatRevision;

    /** serviceData: button, system type (and optionally hub kind, network id). */
    public V2Hub(String address, String name, byte[] serviceData, String firmware, String software) {
        super(address, name, HUB, 0, null);
        this.serviceData = serviceData;
        addCharacteristic(INFO, standard(0x2A26), PROPERTY_READ).setValue(firmware);
        addCharacteristic(INFO, standard(0x2A27), PROPERTY_READ).setValue("0.1.00.0000");
        addCharacteristic(INFO, standard(0x2A28), PROPERTY_READ).setValue(software);
        addCharacteristic(INFO, standard(0x2A29), PROPERTY_READ).setValue("Hub maker");
        addCharacteristic(HUB, NAME, PROPERTY_READ | PROPERTY_WRITE).setValue(name);
        addCharacteristic(HUB, BUTTON, PROPERTY_READ | PROPERTY_NOTIFY);
        addCharacteristic(HUB, ATTACHED_IO, PROPERTY_NOTIFY);
        addCharacteristic(HUB, LOW_VOLTAGE, PROPERTY_READ | PROPERTY_NOTIFY);
        addCharacteristic(IO, VALUE, PROPERTY_NOTIFY);
        addCharacteristic(IO, FORMAT, PROPERTY_NOTIFY);
        addCharacteristic(IO, INPUT_COMMAND, PROPERTY_WRITE_NO_RESPONSE | PROPERTY_WRITE);
        addCharacteristic(IO, OUTPUT_COMMAND, PROPERTY_WRITE_NO_RESPONSE | PROPERTY_WRITE);
    }

    static UUID v2(int id) {
        return UUID.fromString(String.format("%08x-1212-efde-1523-785feabcd123", id));
    }

    static UUID standard(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** An IO on a port (revisions 1.0.00.0000); valueSizes[mode] = bytes of its value in that mode. */
    public void attach(int port, int ioType, int... valueSizes) {
        attached.add(new byte[]{(byte) port, 1, 0, (byte) ioType, 0, 0, 0, 0x10, 0, 0, 0, 0x10});
        this.valueSizes.put(port, valueSizes);
    }

    /** Sends a value of a port in the last input format: [format revision, port, value]. */
    public void sendValue(int port, byte... value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(formatRevision);
        out.write(port);
        out.writeBytes(value);
        notify(VALUE, out.toByteArray());
    }

    /** Service data for 0x1523 after the usual advertising data. */
    @Override
    protected byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(super.advertisingData());
        out.write(serviceData.length + 3);
        out.write(0x16);
        out.writeBytes(new byte[]{0x23, 0x15});
        out.writeBytes(serviceData);
        return out.toByteArray();
    }

    @Override
    protected void acknowledge(Runnable ack) {
        new Handler(Looper.getMainLooper()).post(ack);
    }

    /** Notifications switched on for 1527: the hub tells of each attached IO. */
    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] bytes) {
        if (descriptor.getCharacteristic().getUuid().equals(ATTACHED_IO) && bytes[0] == 1) {
            attached.forEach(io -> acknowledge(() -> notify(ATTACHED_IO, io)));
        }
    }

    /** An input format written (01 02 port type mode delta4 unit notify): answered on 1561 with a new revision. */
    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] b) {
        if (characteristic.getUuid().equals(INPUT_COMMAND) && b.length == 11 && b[0] == 1 && b[1] == 2) {
            int[] sizes = valueSizes.getOrDefault((int) b[2], new int[0]);
            byte size = (byte) (b[4] < sizes.length ? sizes[b[4]] : 0);
            byte[] format = {(byte) ++formatRevision, b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], size};
            acknowledge(() -> notify(FORMAT, format));
        }
    }
}
