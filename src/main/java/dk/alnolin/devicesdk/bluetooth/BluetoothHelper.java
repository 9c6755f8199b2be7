/*
 * Static helpers for the SDK's Bluetooth identifiers. They test UUIDs from scans or service
 * discovery against the V2, V3 and bootloader service definitions, and build full UUID strings
 * from short hex prefixes on a custom or the standard Bluetooth base. They also look up a
 * characteristic within a service and turn a characteristic property bit mask into enum names.
 * Nothing here holds state.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothHelper {
    /**
     * This is the tail of the Bluetooth base UUID; with the prefix 2902 it yields
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    private final static String UUID_STANDARD_BASE = "0000-1000-8000-00805f9b34fb";
    private final static String UUID_CUSTOM_BASE_V2 = "1212-EFDE-1523-785FEABCD123";
    private final static String UUID_CUSTOM_BASE_V3 = "1212-EFDE-1623-785FEABCD123";

    /**
     * Returns true only when the UUID equals the V2 definition's short service UUID; the V3 and
     * bootloader checks below work the same way against their own definitions.
     */
    static boolean discoveredBluetoothDeviceV2FromUUID(@NonNull UUID uuid) {
        boolean success = false;
        if (uuid.equals(DeviceServiceV2Definition.getInstance().getShortServiceUUID())) {
            success = true;
        }
        return success;
    }

    static boolean discoveredBluetoothDeviceV3FromUUID(@NonNull UUID uuid) {
        boolean success = false;
        if (uuid.equals(DeviceServiceV3Definition.getInstance().getShortServiceUUID())) {
            success = true;
        }
        return success;
    }

    static boolean discoveredBootLoaderServiceFromUUID(@NonNull UUID uuid) {
        boolean success = false;
        if (uuid.equals(BootLoaderServiceV3Definition.getInstance().getShortServiceUUID())) {
            success = true;
        }
        return success;
    }

    /**
     * Example: the prefix 0x1623 becomes 00001623-1212-EFDE-1523-785FEABCD123; the V3 variant
     * differs only in the fourth group, which is 1623.
     */
    public static String UUIDWithPrefixCustomBaseV2(@NonNull String prefix) {
        prefix = addLeadingZeroes(prefix);
        return String.format(Locale.getDefault(), "%s-%s", prefix, UUID_CUSTOM_BASE_V2);
    }

    public static String UUIDWithPrefixCustomBaseV3(@NonNull String prefix) {
        prefix = addLeadingZeroes(prefix);
        return String.format(Locale.getDefault(), "%s-%s", prefix, UUID_CUSTOM_BASE_V3);
    }

    public static String UUIDWithPrefixStandardBase(@NonNull String prefix) {
        prefix = addLeadingZeroes(prefix);
        return String.format(Locale.getDefault(), "%s-%s", prefix, UUID_STANDARD_BASE);
    }

    /**
     * Strips a leading 0x, then left-pads to eight characters by prepending eight zeros and
     * dropping as many leading characters as the prefix has. Example: 1623 gives 000000001623, and
     * dropping four characters leaves 00001623. A prefix that is already eight characters long
     * comes back unchanged.
     */
    private static String addLeadingZeroes(@NonNull String prefix) {
        prefix = prefix.startsWith("0x") ? prefix.substring("0x".length()) : prefix;
        return ("00000000" + prefix).substring(prefix.length());
    }

    /**
     * Returns the first characteristic in the service whose UUID matches, or null when none does,
     * so callers must check the result.
     */
    public static BluetoothGattCharacteristic create(@NonNull UUID characteristicUUID, @NonNull BluetoothGattService service) {
        BluetoothGattCharacteristic greasedLightningCharacteristic = null;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristicUUID.equals(characteristic.getUuid())) {
                greasedLightningCharacteristic = characteristic;
                break;
            }
        }
        return greasedLightningCharacteristic;
    }

    @NonNull
    public static List<String> arrayOfStringsFromCharacteristicProperties(int propertyMask) {

        //put the properties in a list.
        List<Properties> list = new ArrayList<>();

        for (Properties property : Properties.values()) {
            // Bit n of the mask selects the property whose ordinal is n, and bits above 7 have no
            // matching value and are ignored. Example: 0x12 sets bits 1 and 4, giving
            // PROPERTY_READ and PROPERTY_NOTIFY.
            if ((propertyMask & 1 << property.ordinal()) != 0) {
                list.add(property);//add the property to the interim, typesafety list.
            }
        }
        List<String> arrayToReturn = new ArrayList<String>();

        // EnumSet.copyOf throws IllegalArgumentException for an empty ordinary collection, so this
        // check makes a mask with no known bits return an empty list instead.
        if (list.size() > 0) {
            //convert the list of properties to an EnumSet of Properties.
            EnumSet<Properties> enumSet = EnumSet.copyOf(list);

            //convert the property mask into a list of string names.
            for (Properties property : enumSet) {
                String name = property.name();
                arrayToReturn.add(name);
            }
        }

        return arrayToReturn;
    }

    @Nullable
    static ParcelUuid supportsSpecificDeviceFromAdvertisementData(@Nullable List<ParcelUuid> services) {
        if (services != null) {
            for (ParcelUuid uuid : services) {
                if (uuid.equals(new ParcelUuid(DeviceServiceV2Definition.getInstance().getServiceUUID()))
                        || uuid.equals(new ParcelUuid(DeviceServiceV3Definition.getInstance().getServiceUUID()))
                        || uuid.equals(new ParcelUuid(BootLoaderServiceV3Definition.getInstance().getServiceUUID()))) {
                    return uuid;
                }
            }
        }
        return null;
    }

    // Each value's ordinal is the bit position of the matching characteristic property flag
    public enum Properties {
        PROPERTY_BROADCAST, //0x01
        PROPERTY_READ, //0x02
        PROPERTY_WRITE_NO_RESPONSE, //0x04
        PROPERTY_WRITE, //0x08
        PROPERTY_NOTIFY, //0x10
        PROPERTY_INDICATE, //0x20
        PROPERTY_SIGNED_WRITE, //0x40
        PROPERTY_EXTENDED_PROPS //0x80
    }

    /**
     * UNUSED takes ordinal 3, so the write permissions start at ordinal 4. Read as bit positions
     * in the same way as Properties, PERMISSION_WRITE would be 0x10.
     */
    public enum Permissions {
        PERMISSION_READ,
        PERMISSION_READ_ENCRYPTED,
        PERMISSION_READ_ENCRYPTED_MITM,
        UNUSED, // placeholder for a skipped bit position
        PERMISSION_WRITE,
        PERMISSION_WRITE_ENCRYPTED,
        PERMISSION_WRITE_ENCRYPTED_MITM,
        PERMISSION_WRITE_SIGNED,
        PERMISSION_WRITE_SIGNED_MITM
    }
}
