/*
 * Encodes and decodes a six-byte record made of a boot loader version, a system type and a hub
 * kind. Both static factories go through the one private constructor. It keeps the decoded values
 * and also writes them into the array that getData returns, so a record built from properties and
 * one parsed from bytes expose the same fields and the same byte layout.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions.V3;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.device.SystemType;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BootLoaderManufacturerDataDefinition {

    /**
     * This is both the only length createFromData accepts and the size of the buffer the
     * constructor fills.
     */
    private static final int DATA_LENGTH_IN_BYTES = 6;

    private final byte[] bootLoaderVersion;

    @NonNull
    private final SystemType systemType;

    private final int hubKind;

    @NonNull
    private byte[] data = new byte[DATA_LENGTH_IN_BYTES];

    /**
     * The version array must hold exactly four bytes so that system type and hub kind land at
     * indices 4 and 5, where createFromData reads them; more than six bytes makes put throw
     * BufferOverflowException.
     */
    private BootLoaderManufacturerDataDefinition(byte[] bootLoaderVersion, @NonNull SystemType systemType, int hubKind) {

        this.bootLoaderVersion = bootLoaderVersion;
        this.systemType = systemType;
        this.hubKind = hubKind;

        // The four version bytes come first, then the system type and the hub kind.
        final ByteBuffer dataBuffer = ByteBuffer.wrap(data).put(bootLoaderVersion);
        ByteUtils.putUnsignedByte(dataBuffer, systemType.systemTypeValue());
        ByteUtils.putUnsignedByte(dataBuffer, hubKind);
        // array() returns the backing array, data itself.
        data = dataBuffer.array();
    }

    @NonNull
    public static BootLoaderManufacturerDataDefinition createFromProperties(@NonNull Revision bootLoaderVersion,
                                                                            @NonNull SystemType systemType,
                                                                            int hubKind,
                                                                            int networkId,
                                                                            int status,
                                                                            int option) {
        return new BootLoaderManufacturerDataDefinition(bootLoaderVersion.unparse(), systemType, hubKind);
    }

    /**
     * Returns null for any array whose length is not six, so callers must check the result; a null
     * array throws NullPointerException at the length check.
     */
    public static BootLoaderManufacturerDataDefinition createFromData(@NonNull byte[] manufacturingData) {

        BootLoaderManufacturerDataDefinition hubManufacturerDataDefinition = null;

        if (manufacturingData.length == DATA_LENGTH_IN_BYTES) {
            // The end index is exclusive: this copies indices 0 to 3, the four version bytes.
            byte[] bootLoaderVersion = Arrays.copyOfRange(manufacturingData, 0, Revision.BYTE_LENGTH);
            final SystemType systemType = SystemType.create(manufacturingData[4]);
            // The byte is sign-extended, so a stored 0xC8 gives hubKind -56, while 0x05 gives 5.
            int hubKind = manufacturingData[5];
            hubManufacturerDataDefinition = new BootLoaderManufacturerDataDefinition(bootLoaderVersion, systemType, hubKind);
        }
        return hubManufacturerDataDefinition;
    }

    @NonNull
    public Revision getBootLoaderVersion() {
        // Parses the stored bytes again on every call rather than keeping a Revision.
        return Revision.parse(bootLoaderVersion);
    }

    public int getHubKind() {
        return hubKind;
    }

    @NonNull
    public SystemType getSystemType() {
        return systemType;
    }

    /**
     * Returns this object's own array, not a copy, so writing into it changes this record's bytes.
     */
    @NonNull
    public byte[] getData() {
        return data;
    }
}
