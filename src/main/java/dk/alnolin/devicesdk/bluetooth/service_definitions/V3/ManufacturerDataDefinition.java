/*
 * Holds a six-byte record of a button flag, system type, hub kind, network id, status and option,
 * one byte each in that order. Both factories go through the private constructor. It stores the
 * values and re-encodes them into the array that getData returns, so getData always reflects the
 * fields rather than the bytes originally passed in.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V3;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.SystemType;

public class ManufacturerDataDefinition {

    private final int hubKind;

    private final boolean buttonPressed;

    private final int networkId;

    @NonNull
    private final SystemType systemType;

    private int status;

    private int option;

    /**
     * Declaring this before DATA_LENGTH_IN_BYTES is legal because that constant is a compile-time
     * static constant, fixed before any instance field is initialized.
     */
    private final byte[] data = new byte[DATA_LENGTH_IN_BYTES];

    private static final int DATA_LENGTH_IN_BYTES = 6;


    private ManufacturerDataDefinition(boolean buttonPressed, @NonNull SystemType systemType, int hubKind, int networkId, int status, int option) {

        this.buttonPressed = buttonPressed;
        this.systemType = systemType;
        this.hubKind = hubKind;
        this.networkId = networkId;
        this.status = status;
        this.option = option;

        // The flag is re-encoded, not copied, so a parsed first byte of 0x05 is stored back as
        // 0x01.
        data[0] = (byte) (buttonPressed ? 1 : 0);
        data[1] = (byte) systemType.systemTypeValue();
        // Each cast keeps only the low eight bits: a hubKind of 300 is written as 44, and -56 as
        // 0xC8.
        data[2] = (byte) hubKind;
        data[3] = (byte) networkId;
        data[4] = (byte) status;
        data[5] = (byte) option;
    }

    @NonNull
    public static ManufacturerDataDefinition createFromProperties(boolean buttonPressed,
                                                                  @NonNull SystemType systemType,
                                                                  int hubKind,
                                                                  int networkId,
                                                                  int status,
                                                                  int option) {

        return new ManufacturerDataDefinition(buttonPressed, systemType, hubKind, networkId, status, option);
    }

    public static ManufacturerDataDefinition createFromData(@NonNull byte[] manufacturingData) {
        ManufacturerDataDefinition hubManufacturerDataDefinition = null;

        // Any length other than six yields null; a null array throws NullPointerException here.
        if (manufacturingData.length == DATA_LENGTH_IN_BYTES) {
            // Java bytes are signed, so only 0x01 to 0x7F count as pressed; 0x80 to 0xFF are
            // negative and read as false.
            final boolean buttonPressed = (manufacturingData[0] > 0);
            final SystemType systemType = SystemType.create(manufacturingData[1]);
            // Sign extension turns 0xC8 into -56, and the constructor's cast turns it back into
            // 0xC8, so these bytes come back unchanged in getData.
            final int hubKind = manufacturingData[2];
            final int lastNetwork = manufacturingData[3];
            final int status = manufacturingData[4];
            final int option = manufacturingData[5];
            hubManufacturerDataDefinition = new ManufacturerDataDefinition(buttonPressed, systemType, hubKind, lastNetwork, status, option);
        }
        return hubManufacturerDataDefinition;
    }

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    public int getNetworkID() {
        return networkId;
    }

    public int getHubKind() {
        return hubKind;
    }

    @NonNull
    public SystemType getSystemType() {
        return systemType;
    }

    /**
     * Returns the internal array itself; changing it alters this object's bytes but not the stored
     * fields.
     */
    @NonNull
    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getOption() {
        return option;
    }
}
