/*
 * Stand-in for a Bluetooth LE peripheral (a device that advertises and offers GATT services), built on
 * Robolectric's Bluetooth shadows. It advertises a service UUID, a name and manufacturer data, accepts
 * a GATT connection and service discovery, records every write and sends notifications when told to.
 * Subclasses that answer a protocol override onWrite / onDescriptorWrite.
 */
package stubs.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlePeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One write the central made: the characteristic's or descriptor's UUID and the bytes. */
    public record Write(UUID uuid, byte[] bytes) {}

    public final BluetoothDevice device;
    public final List<Write> writes = new ArrayList<>();
    protected final List<BluetoothGattService> services = new ArrayList<>();
    private final String name;
    private final UUID serviceUuid;
    private final int companyId;
    private final byte[] manufacturerData;
    protected BluetoothGatt gatt;
    private BluetoothGattCallback central;

    public BlePeripheral(String address, String name, UUID serviceUuid, int companyId, byte[] manufacturerData) {
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.companyId = companyId;
        this.manufacturerData = manufacturerData;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Adds a characteristic (and its service when new); a notifying one gets its 0x2902 descriptor. */
    public BluetoothGattCharacteristic addCharacteristic(UUID service, UUID uuid, int properties) {
        BluetoothGattService s = services.stream().filter(x -> x.getUuid().equals(service)).findFirst().orElse(null);
        if (s == null) {
            services.add(s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        s.addCharacteristic(c);
        return c;
    }

    public BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(uuid) != null) return s.getCharacteristic(uuid);
        }
        return null;
    }

    /** Delivers one advertisement to every running scan. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi, 0L);
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the complete 128-bit service UUID, the complete name and the manufacturer data. */
    protected byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.writeBytes(uuid.array());
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.writeBytes(n);
        if (manufacturerData != null) {
            out.write(manufacturerData.length + 3);
            out.write(0xFF);
            out.write(companyId & 0xFF);
            out.write(companyId >> 8);
            out.writeBytes(manufacturerData);
        }
        return out.toByteArray();
    }

    /** Sends a notification of the characteristic with the given bytes. */
    public void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        central.onCharacteristicChanged(gatt, c, value);
    }

    /** Hands a write acknowledgement to the central: at once here; a subclass may deliver it later. */
    protected void acknowledge(Runnable ack) {
        ack.run();
    }

    /** Called after each characteristic write, once its acknowledgement has been handed on. */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] bytes) {
    }

    /** Called after each descriptor write (e.g. the 0x2902 notification switch). */
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] bytes) {
    }

    /** Accepts the connection: offers the services, watches writes and reports the link up. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        services.forEach(shadow::addDiscoverableService);
        central = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                central.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                central.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] bytes = c.getValue().clone();
                writes.add(new Write(c.getUuid(), bytes));
                acknowledge(() -> central.onCharacteristicWrite(g, c, status));
                onWrite(c, bytes);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                byte[] bytes = d.getValue().clone();
                writes.add(new Write(d.getUuid(), bytes));
                acknowledge(() -> central.onDescriptorWrite(g, d, status));
                BlePeripheral.this.onDescriptorWrite(d, bytes);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                central.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                acknowledge(() -> central.onCharacteristicRead(g, c, status));
            }
        });
        shadow.notifyConnection(device.getAddress());
    }
}
