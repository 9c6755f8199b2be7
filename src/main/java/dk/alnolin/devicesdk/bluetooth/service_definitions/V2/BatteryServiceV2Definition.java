/*
 * Describes one service with a single notifying, readable characteristic, held as one lazily
 * created instance per process. Its UUIDs come from short hexadecimal strings that BluetoothHelper
 * expands and UUID.fromString parses. The characteristic is kept in a field for its getter and
 * also appended to the inherited characteristicDefinitions list.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V2;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;

import java.util.UUID;

public class BatteryServiceV2Definition extends BluetoothServiceDefinition {

    private static final String BATTERY_SERVICE_UUID = "0x180F";
    private static final String BATTERY_LEVEL_CHARACTERISTIC_UUID = "0x2A19";

    private CharacteristicDefinition batteryLevel;

    /**
     * Touching Holder here is what triggers construction; the JVM runs Holder's static initializer
     * only once, so concurrent first calls still share one instance.
     */
    @NonNull
    public static BatteryServiceV2Definition getInstance()
    {
        return Holder.INSTANCE;
    }

    private static class Holder
    {
        static final BatteryServiceV2Definition INSTANCE = new BatteryServiceV2Definition();
    }

    private BatteryServiceV2Definition()
    {
        init();
    }

    private void init()
    {
        // Add service
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(BATTERY_SERVICE_UUID));
        serviceName = "BatteryService";

        // Add characteristics to service
        batteryLevel = new CharacteristicDefinition(
                "BatteryLevel",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(BATTERY_LEVEL_CHARACTERISTIC_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());
        characteristicDefinitions.add(batteryLevel);
    }

    public CharacteristicDefinition getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Builds from the same short string as serviceUUID but through UUIDWithPrefixCustomBaseV2
     * instead of the standard-base helper, so the result need not equal serviceUUID; a new UUID is
     * built on each call.
     */
    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(BATTERY_SERVICE_UUID));
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
