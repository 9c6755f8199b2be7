/*
 * Defines an information service with four readable characteristics, held as one lazily built
 * instance per process. The private constructor runs init once. Init sets the inherited service
 * UUID and name, builds each characteristic from a short hex string expanded by BluetoothHelper,
 * and then appends them to characteristicDefinitions in a fixed order. Callers reach a
 * characteristic either through its getter or by walking the inherited list, and both give the
 * same objects.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V2;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;

import java.util.UUID;

public class DeviceInfoServiceV2Definition extends BluetoothServiceDefinition {

    private static final String DEVICE_INFO_SERVICE_UUID = "0x180A";
    private static final String DEVICE_INFO_FIRMWARE_REVISION_CHARACTERISTIC_UUID = "0x2A26";
    private static final String DEVICE_INFO_HARDWARE_REVISION_CHARACTERISTIC_UUID = "0x2A27";
    private static final String DEVICE_INFO_SOFTWARE_REVISION_CHARACTERISTIC_UUID = "0x2A28";
    private static final String DEVICE_INFO_MANUFACTURER_NAME_CHARACTERISTIC_UUID = "0x2A29";

    private CharacteristicDefinition firmwareRevision;
    private CharacteristicDefinition hardwareRevision;
    private CharacteristicDefinition softwareRevision;
    private CharacteristicDefinition manufacturerName;

    @NonNull
    public static DeviceInfoServiceV2Definition getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * Holder is loaded only on the first getInstance call. If UUID.fromString throws while
     * INSTANCE is being built, that call fails with ExceptionInInitializerError and later calls
     * fail with NoClassDefFoundError.
     */
    private static class Holder
    {
        static final DeviceInfoServiceV2Definition INSTANCE = new DeviceInfoServiceV2Definition();
    }

    private DeviceInfoServiceV2Definition()
    {
        init();
    }

    /**
     * Only the constructor calls this, so the four adds below run once per instance and the list
     * holds no duplicate entries.
     */
    private void init()
    {
        // Add service
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_SERVICE_UUID));
        serviceName = "DeviceInfoService";

        firmwareRevision = new CharacteristicDefinition(
                "FirmwareRevision",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_FIRMWARE_REVISION_CHARACTERISTIC_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // This characteristic is passed false for the boolean argument, where the other three
        // characteristics here get true.
        hardwareRevision = new CharacteristicDefinition(
                "HardwareRevision",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_HARDWARE_REVISION_CHARACTERISTIC_UUID)),
                false,
                BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        softwareRevision = new CharacteristicDefinition(
                "SoftwareRevision",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_SOFTWARE_REVISION_CHARACTERISTIC_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        manufacturerName = new CharacteristicDefinition(
                "ManufacturerName",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_MANUFACTURER_NAME_CHARACTERISTIC_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // The adds run only after every characteristic is built. List order follows this sequence,
        // firmware, hardware, software, manufacturer, so code that walks characteristicDefinitions
        // sees them in that order.
        characteristicDefinitions.add(firmwareRevision);
        characteristicDefinitions.add(hardwareRevision);
        characteristicDefinitions.add(softwareRevision);
        characteristicDefinitions.add(manufacturerName);
    }

    public CharacteristicDefinition getFirmwareRevision() {
        return firmwareRevision;
    }

    public CharacteristicDefinition getHardwareRevision() {
        return hardwareRevision;
    }

    public CharacteristicDefinition getSoftwareRevision() {
        return softwareRevision;
    }

    public CharacteristicDefinition getManufacturerName() {
        return manufacturerName;
    }

    /**
     * Builds from the same short string as serviceUUID but through UUIDWithPrefixCustomBaseV2
     * instead of the standard-base helper, so the two values need not match.
     */
    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(DEVICE_INFO_SERVICE_UUID));
    }

    /**
     * Delegates to the superclass, which keeps equals consistent with the hashCode override below.
     */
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
