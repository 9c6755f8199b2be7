/*
 * Holds at most one BluetoothGatt handle and wraps its teardown and service lookup so callers need
 * no null checks of their own. A handle is stored with setBluetoothGatt; disconnect leaves it
 * stored, while closeGatt closes it and clears the field, after which getServices returns an empty
 * list.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;
import android.util.Log;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothGattHelper {

    /**
     * Standard Client Characteristic Configuration descriptor UUID, the descriptor written to
     * switch notifications or indications on for a characteristic.
     */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Nullable
    private BluetoothGatt bluetoothGatt;

    public void setBluetoothGatt(@Nullable final BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    @Nullable
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void disconnect() {
        Log.i("GattHelper", "disconnect: bluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void closeGatt() {
        Log.i("GattHelper", "closeGatt: bluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt != null) {
            try {
                LDSDKLogger.d("Closing BluetoothGatt");
                bluetoothGatt.close();
                // Cleared only after close succeeds; if close throws, the handle stays stored and
                // a later closeGatt call tries again.
                bluetoothGatt = null;
            } catch (final Exception e) {
                LDSDKLogger.e("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
            }
        }
    }

    public List<BluetoothGattService> getServices() {
        return bluetoothGatt != null ? bluetoothGatt.getServices() : Collections.<BluetoothGattService>emptyList();
    }
}
