/*
 * Defines a second GATT service of the same shape: one characteristic that can be read and
 * written, built once inside a singleton. init fills the inherited serviceUUID, serviceName and
 * characteristicDefinitions fields. getShortServiceUUID returns that same UUID again for the
 * adapter wrapper's scan whitelist.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V3;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;

import java.util.UUID;

public class DeviceServiceV3Definition extends BluetoothServiceDefinition {

    private static final String HUB_SERVICE_16_BIT_UUID         = "0x1623";

    private static final String HUB_CHARACTERISTIC_NAME_UUID    = "0x1624";

    private CharacteristicDefinition device;

    @NonNull
    public static DeviceServiceV3Definition getInstance() {
        return Holder.INSTANCE;
    }

    private DeviceServiceV3Definition() {
        init();
    }

    private void init() {

        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV3(HUB_SERVICE_16_BIT_UUID));
        serviceName = "DeviceServiceV3";

        final UUID characteristicUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV3(HUB_CHARACTERISTIC_NAME_UUID));

        // Each enum constant sets the bit at its ordinal position, so distinct constants never
        // overlap; for example, ordinals 0, 1 and 3 give 1 | 2 | 8 = 11.
        final int propertiesDevice = 1 << BluetoothHelper.Properties.PROPERTY_WRITE.ordinal() |
                1 << BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() |
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal();

        // Permissions use the same one-bit-per-ordinal encoding as the properties above.
        final int permissionsDevice = 1 << BluetoothHelper.Permissions.PERMISSION_WRITE.ordinal() |
                1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal();

        device = new CharacteristicDefinition("Device",
                this,
                characteristicUUID,
                true,
                propertiesDevice, 0,
                permissionsDevice);

        // Added once, because init runs only from the private constructor and that runs only
        // through Holder.
        characteristicDefinitions.add(device);
    }

    public CharacteristicDefinition getDevice() {
        return device;
    }

    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV3(HUB_SERVICE_16_BIT_UUID));
    }

    /**
     * Creation is deferred to the first getInstance call and made thread-safe by JVM class
     * initialization.
     */
    private static class Holder {
        static final DeviceServiceV3Definition INSTANCE = new DeviceServiceV3Definition();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
