/*
 * Builds the byte packets that either ask a device port for its input value or input format, or
 * write a new input format to it. Each static factory picks a command id and a read or write type.
 * It passes these, with a payload, to the private constructor. The constructor lays out a
 * three-byte header in front of the payload and keeps the result, and getData hands out a copy of
 * those bytes.
 */
package dk.alnolin.devicesdk.input_output;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputCommand {


    //----------------------------------------------------------------------------------------------
    // Command ids
    //----------------------------------------------------------------------------------------------
    private static final int COMMAND_ID_INPUT_VALUE = 0;
    private static final int COMMAND_ID_INPUT_FORMAT = 1;


    //----------------------------------------------------------------------------------------------
    // Command types
    //----------------------------------------------------------------------------------------------
    private static final int COMMAND_TYPE_READ      = 1;
    private static final int COMMAND_TYPE_WRITE     = 2;

    //----------------------------------------------------------------------------------------------
    // General command data sizes
    //----------------------------------------------------------------------------------------------

    private static final int HEADER_SIZE = 3;


    @NonNull
    private final byte[] data;


    /**
     * The header order is command id, command type, then port id, and the payload follows. For
     * example, commandReadValue(2) yields 00 01 02. A format write with port 2 starts 01 02 02 and
     * adds the eight format bytes, eleven bytes in all.
     */
    private InputCommand(int commandId, int commandType, int portID, @NonNull byte[] payloadData) {

        ByteBuffer dataBuffer = ByteBuffer.allocate(HEADER_SIZE + payloadData.length).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(dataBuffer,commandId);
        ByteUtils.putUnsignedByte(dataBuffer,commandType);
        ByteUtils.putUnsignedByte(dataBuffer,portID);
        dataBuffer.put(payloadData);

        this.data = dataBuffer.array();
    }


    @NonNull
    public static InputCommand commandWriteInputFormat(@NonNull InputFormat format, int portID) {
        // The port travels only in this header, because the payload from writeFormatData carries
        // no port field.
        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_WRITE, portID, format.writeFormatData());
    }

    @NonNull
    public static InputCommand commandReadInputFormat(int portID) {
        // Read requests carry an empty payload, so the packet is just the three header bytes.
        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_READ, portID, new byte[]{});
    }

    @NonNull
    public static InputCommand commandReadValue(int portID) {
        return new InputCommand(COMMAND_ID_INPUT_VALUE, COMMAND_TYPE_READ, portID, new byte[]{});
    }

    @Nullable
    public byte[] getData() {
        // Returns a clone, so a caller editing the array cannot change the packet this command
        // holds.
        return data.clone();
    }
}
