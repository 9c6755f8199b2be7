/*
 * Stand-in for the boot loader of a V3 hub: the small program a hub restarts into to take new
 * firmware (characteristic 1626 in service 1625). It advertises under its own address with that
 * service and six bytes of manufacturer data (boot loader version, system type, hub kind), answers
 * the boot loader commands (get info, erase, initiate with the image length, program a chunk at an
 * address, start the application, disconnect) and keeps what is programmed into its flash. It
 * acknowledges writes on the main looper and answers a millisecond later, as a radio does.
 */
package stubs.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public class BootLoader extends BlePeripheral {
    public static final UUID SERVICE = UUID.fromString("00001625-1212-efde-1623-785feabcd123");
    public static final UUID CHARACTERISTIC = UUID.fromString("00001626-1212-efde-1623-785feabcd123");
    /** Where the application image starts in flash. */
    public static final int APP_START = 0x08005000;

    /** The application area as programmed (erased cells read 0xFF); sized by the initiate command. */
    public byte[] flash = new byte[0];
    /** A flash cell that keeps the inverse of what is programmed into it (-1: none), a worn-out cell. */
    public int badCell = -1;
    private final int systemType;
    private int programmed;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BootLoader(String address, int systemType) {
        super(address, "Boot Loader", SERVICE, 919, new byte[]{0, 0, 0, 0x10, (byte) systemType, 0});
        this.systemType = systemType;
        addCharacteristic(SERVICE, CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The commands written to the boot loader, as hex strings ("55", "1100", ...). */
    public List<String> messages() {
        return writes.stream().filter(w -> w.uuid().equals(CHARACTERISTIC))
                .map(w -> HexFormat.of().withUpperCase().formatHex(w.bytes())).toList();
    }

    @Override
    protected void acknowledge(Runnable ack) {
        main.post(ack);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] m) {
        ByteBuffer in = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        switch (m[0] & 0xFF) {
            case 0x55 -> { // get info: version 1.0.00.0000, then the system type at byte 13
                byte[] info = new byte[14];
                info[0] = 0x55;
                info[4] = 0x10;
                info[13] = (byte) systemType;
                answer(info);
            }
            case 0x11 -> { // erase
                Arrays.fill(flash, (byte) 0xFF);
                answer(new byte[]{0x11, 0});
            }
            case 0x44 -> { // initiate: the length of the image to come
                flash = new byte[in.getInt(1)];
                Arrays.fill(flash, (byte) 0xFF);
                programmed = 0;
                answer(new byte[]{0x44, 0});
            }
            case 0x22 -> { // program: payload length + 4, address, payload
                int at = in.getInt(2) - APP_START;
                for (int i = 6; i < m.length; i++, at++, programmed++) {
                    flash[at] = (byte) (at == badCell ? ~m[i] : m[i]);
                }
                if (programmed == flash.length) {
                    byte checksum = (byte) 0xFF;
                    for (byte b : flash) checksum ^= b;
                    answer(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x22).put(checksum)
                            .putInt(programmed).array());
                }
            }
            case 0x33, 0x88 -> main.postDelayed(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), 1);
            default -> { }
        }
    }

    private void answer(byte[] reply) {
        main.postDelayed(() -> notify(CHARACTERISTIC, reply), 1);
    }
}
