/*
 * Static helpers for GATT characteristics: one finds a characteristic in a service by UUID, and
 * the other turns a characteristic property bitmask into the names of the Properties constants
 * whose bits are set.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class BluetoothHelper {

    public enum Permissions {
        PERMISSION_READ,
        PERMISSION_READ_ENCRYPTED,
        PERMISSION_READ_ENCRYPTED_MITM,
        UNUSED,
        PERMISSION_WRITE,
        PERMISSION_WRITE_ENCRYPTED,
        PERMISSION_WRITE_ENCRYPTED_MITM,
        PERMISSION_WRITE_SIGNED,
        PERMISSION_WRITE_SIGNED_MITM
    }

    /**
     * Characteristic properties; each ordinal is the bit position in the property bitmask.
     */
    public enum Properties {
        PROPERTY_BROADCAST,
        PROPERTY_READ,
        PROPERTY_WRITE_NO_RESPONSE,
        PROPERTY_WRITE,
        PROPERTY_NOTIFY,
        PROPERTY_INDICATE,
        PROPERTY_SIGNED_WRITE,
        PROPERTY_EXTENDED_PROPS
    }

    /**
     * Looks up rather than builds: returns the service's first characteristic whose UUID equals
     * characteristicUUID, or null if none matches or the service has no characteristics.
     */
    public static BluetoothGattCharacteristic create(
            @NonNull final UUID characteristicUUID,
            @NonNull final BluetoothGattService service) {
        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristicUUID.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }

        return null;
    }

    @NonNull
    public static List<String> arrayOfStringsFromCharacteristicProperties(final int properties) {
        final List<Properties> propertiesAsEnums = new ArrayList<>();

        // create an array of enums
        for (final Properties property : Properties.values()) {

            // test to check if that bit is in the bitmask.  If so, add it.
            if ((properties & (1 << property.ordinal())) != 0) {
                propertiesAsEnums.add(property);
            }
        }

        // now convert our array of enums to an array of strings
        final List<String> propertyNamesAsStrings = new ArrayList<>();

        // EnumSet.copyOf throws IllegalArgumentException for an empty collection, so a zero
        // bitmask skips it and returns an empty list; the set yields names in ordinal order.
        if (propertiesAsEnums.size() > 0) {
            final EnumSet<Properties> propertiesEnumSet = EnumSet.copyOf(propertiesAsEnums);
            for (final Properties property : propertiesEnumSet) {
                propertyNamesAsStrings.add(property.name());
            }
        }

        return propertyNamesAsStrings;
    }
}
