/*
 * Defines an input/output service of four characteristics as one lazily created instance: two that
 * notify and two that accept writes with or without response. All UUIDs go through
 * UUIDWithPrefixCustomBaseV2. Init runs once from the private constructor to fill the inherited
 * fields. Each characteristic is reachable through its getter and, in creation order, through
 * characteristicDefinitions.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V2;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;

import java.util.UUID;

public class IOServiceV2Definition extends BluetoothServiceDefinition {

    /**
     * Shared by serviceUUID and getShortServiceUUID, so changing it moves both.
     */
    private static final String INPUT_SERVICE_UUID = "0x4F0E";

    private static final String CHARACTERISTIC_INPUT_VALUE_UUID = "0x1560";
    private static final String CHARACTERISTIC_INPUT_FORMAT_UUID = "0x1561";
    /**
     * Each characteristic constant is used exactly once below, so editing one moves only that
     * characteristic's UUID.
     */
    private static final String CHARACTERISTIC_INPUT_COMMAND_UUID = "0x1563";
    private static final String CHARACTERISTIC_OUTPUT_COMMAND_UUID = "0x1565";

    private CharacteristicDefinition inputValue;
    private CharacteristicDefinition inputFormat;
    private CharacteristicDefinition inputCommand;
    private CharacteristicDefinition outputCommand;

    /**
     * The Holder idiom defers construction to the first call. JVM class initialization guarantees
     * that concurrent first callers still get one shared instance.
     */
    @NonNull
    public static IOServiceV2Definition getInstance()
    {
        return Holder.INSTANCE;
    }

    private static class Holder
    {
        static final IOServiceV2Definition INSTANCE = new IOServiceV2Definition();
    }

    private IOServiceV2Definition()
    {
        init();
    }

    /**
     * Must not be called again. A second call would replace the fields but append four more
     * entries to characteristicDefinitions, leaving the getters and the list out of step.
     */
    private void init()
    {
        // Add service
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(INPUT_SERVICE_UUID));
        serviceName = "IOService";

        inputValue = new CharacteristicDefinition(
                "InputValue",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(CHARACTERISTIC_INPUT_VALUE_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        inputFormat = new CharacteristicDefinition(
                "InputFormat",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(CHARACTERISTIC_INPUT_FORMAT_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // Shares its property mask and permission with outputCommand; the two differ only in name
        // and UUID.
        inputCommand = new CharacteristicDefinition(
                "InputCommand",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(CHARACTERISTIC_INPUT_COMMAND_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() | BluetoothHelper.Properties.PROPERTY_WRITE.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        outputCommand = new CharacteristicDefinition(
                "OutputCommand",
                this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(CHARACTERISTIC_OUTPUT_COMMAND_UUID)),
                true,
                BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() | BluetoothHelper.Properties.PROPERTY_WRITE.ordinal(),
                0,
                BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // List order follows these adds: value, format, input command, output command. Code that
        // walks characteristicDefinitions sees them in that order.
        characteristicDefinitions.add(inputValue);
        characteristicDefinitions.add(inputFormat);
        characteristicDefinitions.add(inputCommand);
        characteristicDefinitions.add(outputCommand);
    }

    public CharacteristicDefinition getInputValue() {
        return inputValue;
    }

    public CharacteristicDefinition getInputFormat() {
        return inputFormat;
    }

    public CharacteristicDefinition getInputCommand() {
        return inputCommand;
    }

    public CharacteristicDefinition getOutputCommand() {
        return outputCommand;
    }

    /**
     * Repeats the expansion used for serviceUUID, so each call returns a new UUID equal to
     * serviceUUID.
     */
    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBaseV2(INPUT_SERVICE_UUID));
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
