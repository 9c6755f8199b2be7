/*
 * Defines a service of four characteristics, all expanded from short hex strings through
 * UUIDWithPrefixCustomBaseV2, and exposes it as one lazily built instance. The constructor's
 * single init call fills the inherited serviceUUID, serviceName and characteristicDefinitions. The
 * getters return the same objects that sit in that list. DeviceName is the only characteristic
 * here with write properties and write permission, and the other three carry the notify property.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V2;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;

import java.util.UUID;

public class DeviceServiceV2Definition extends BluetoothServiceDefinition {

    private static final String HUB_SERVICE_16_BIT_UUID = "0x1523";
    private static final String HUB_CHARACTERISTIC_NAME_UUID = "0x1524";
    private static final String HUB_CHARACTERISTIC_COLOR = "0x1525";
    private static final String HUB_CHARACTERISTIC_BUTTON_STATE = "0x1526";
    private static final String HUB_CHARACTERISTIC_ATTACHED_IO = "0x1527";
    private static final String HUB_CHARACTERISTIC_LOW_VOLTAGE_ALERT = "0x1528";

    private CharacteristicDefinition deviceName;
    private CharacteristicDefinition attachedIO;
    private CharacteristicDefinition deviceButton;
    private CharacteristicDefinition lowVoltageAlert;

    /**
     * The Holder idiom defers construction to the first call. JVM class initialization guarantees
     * that concurrent first callers still get one shared instance.
     */
    @NonNull
    public static DeviceServiceV2Definition getInstance()
    {
        return Holder.INSTANCE;
    }

    private static class Holder
    {
        static final DeviceServiceV2Definition INSTANCE = new DeviceServiceV2Definition();
    }

    private DeviceServiceV2Definition()
    {
        init();
    }

    private void init()
    {
        // Add service
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_SERVICE_16_BIT_UUID));
        serviceName = "DeviceService";

        // Properties and permissions are each combined by OR-ing enum ordinal() values. The
        // resulting int therefore depends on the declaration order of BluetoothHelper's Properties
        // and Permissions enums, and reordering those enums changes every mask built here.
        deviceName = new CharacteristicDefinition(
                "DeviceName",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_CHARACTERISTIC_NAME_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_WRITE.ordinal() | BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() | BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_WRITE.ordinal() | BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        attachedIO = new CharacteristicDefinition(
                "AttachedIO",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_CHARACTERISTIC_ATTACHED_IO)),
                true,
                BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        deviceButton = new CharacteristicDefinition(
                "DeviceButton",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_CHARACTERISTIC_BUTTON_STATE)),
                true,
                BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal() | BluetoothHelper.Properties.PROPERTY_READ.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // This characteristic gets false for the boolean argument, unlike the three
        // characteristics above.
        lowVoltageAlert = new CharacteristicDefinition(
                "LowVoltageAlert",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_CHARACTERISTIC_LOW_VOLTAGE_ALERT)),
                false,
                BluetoothHelper.Properties.PROPERTY_READ.ordinal() | BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // List order follows these adds: name, attached IO, button, low-voltage alert. Code that
        // walks characteristicDefinitions sees them in that sequence.
        characteristicDefinitions.add(deviceName);
        characteristicDefinitions.add(attachedIO);
        characteristicDefinitions.add(deviceButton);
        characteristicDefinitions.add(lowVoltageAlert);
    }

    public CharacteristicDefinition getDeviceName() {
        return deviceName;
    }

    public CharacteristicDefinition getAttachedIO() {
        return attachedIO;
    }

    public CharacteristicDefinition getDeviceButton() {
        return deviceButton;
    }

    public CharacteristicDefinition getLowVoltageAlert() {
        return lowVoltageAlert;
    }

    /**
     * Repeats the expansion used for serviceUUID, so each call returns a new UUID equal to
     * serviceUUID.
     */
    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(HUB_SERVICE_16_BIT_UUID));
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
