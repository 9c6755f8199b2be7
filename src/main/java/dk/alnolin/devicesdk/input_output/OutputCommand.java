/*
 * Builds the byte packets that drive a device output port: motor power, starting and stopping a
 * piezo tone, RGB light by colour or by index, and raw pass-through data. Each factory encodes its
 * arguments into a payload. The private constructor then puts a three-byte header in front, and
 * getData returns a copy of the finished packet.
 */
package dk.alnolin.devicesdk.input_output;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OutputCommand {


    //----------------------------------------------------------------------------------------------
    // Command ids
    //----------------------------------------------------------------------------------------------
    private static final byte WRITE_MOTOR_POWER_COMMAND_ID = 1;
    private static final byte PLAY_PIEZO_TONE_COMMAND_ID = 2;
    private static final byte STOP_PIEZO_TONE_COMMAND_ID = 3;
    private static final byte WRITE_RGB_COMMAND_ID = 4;
    private static final byte WRITE_DIRECT_ID = 5;

    //----------------------------------------------------------------------------------------------
    // General command data sizes
    //----------------------------------------------------------------------------------------------

    private static final byte HEADER_SIZE = 3;


    @NonNull
    private final byte[] data;


    /**
     * The header is port id, command id, then payload length, in that order, with the port first,
     * unlike InputCommand, which puts it last. The stop-tone packet is therefore just three bytes
     * ending in a length of 0.
     */
    private OutputCommand(int portID, int commandId, @NonNull byte[] payloadData) {
        byte[] tempData = new byte[HEADER_SIZE + payloadData.length];
        tempData[0] = (byte)portID;
        tempData[1] = (byte)commandId;
        tempData[2] = (byte)payloadData.length;

        // i walks the packet from index 3 while j walks the payload from 0, copying each payload
        // byte after the header.
        for (int i= HEADER_SIZE, j = 0;i < HEADER_SIZE + payloadData.length; i++, j++ ) {
            tempData[i] = payloadData[j];
        }

        this.data = tempData;

    }


    @NonNull
    public static OutputCommand commandWriteMotorPower(int power, int portID) {
        return new OutputCommand(portID, WRITE_MOTOR_POWER_COMMAND_ID, ByteUtils.byteArrayFromByte(power));
    }

    @NonNull
    public static OutputCommand commandWritePiezoToneFrequency(int frequency, int duration, int portID) {

        // Frequency then duration, as two unsigned little-endian shorts. For example, frequency
        // 440 and duration 1000 on port 1 give the packet 01 02 04 B8 01 E8 03.
        ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedShort(payload,frequency);
        ByteUtils.putUnsignedShort(payload,duration);

        return new OutputCommand(portID, PLAY_PIEZO_TONE_COMMAND_ID, payload.array());
    }

    @NonNull
    public static OutputCommand commandWriteRGBLight(int red,int green, int blue, int portID) {
        ByteBuffer payload = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(payload, red);
        ByteUtils.putUnsignedByte(payload, green);
        ByteUtils.putUnsignedByte(payload, blue);

        return new OutputCommand(portID, WRITE_RGB_COMMAND_ID, payload.array());
    }

    @NonNull
    public static OutputCommand commandWriteRGBLightIndex(int index, int portID) {
        ByteBuffer payload = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(payload, index);

        return new OutputCommand(portID, WRITE_RGB_COMMAND_ID, payload.array());
    }

    @NonNull
    public static OutputCommand commandWithDirectWriteThroughData(@NonNull byte[] data, int portID) {
        // The caller's bytes become the payload unchanged, and only the header is added.
        return new OutputCommand(portID, WRITE_DIRECT_ID, data);
    }

    @NonNull
    public static OutputCommand commandWritePiezoToneStop(int portID) {
        return new OutputCommand(portID, STOP_PIEZO_TONE_COMMAND_ID, new byte[]{});
    }

    public byte[] getData() {
        // Returns a clone, so edits to the returned array never reach the stored packet.
        return data.clone();
    }
}
