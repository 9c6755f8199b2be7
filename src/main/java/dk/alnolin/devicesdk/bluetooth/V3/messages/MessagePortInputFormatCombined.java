/*
 * Message for a port's combined input format, holding the port number, a combined control byte and
 * a 16-bit data set pointer. It adds four bytes after the LegoMessage fields; unparse writes and
 * parse reads them as byte, byte, then two-byte value, and the two must stay in step.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInputFormatCombined extends LegoMessage {

    public final short portID;
    public final short combinedControlByte;
    /**
     * Kept as char so the full unsigned 16-bit range fits.
     */
    public final char dataSetPointer;

    public MessagePortInputFormatCombined(int propHubID,
                                          int propPortID,
                                          int propCombinedControlByte,
                                          int propDataSetPointer) {
        super(propHubID,
              LegoMessageType.PORT_INPUT_FORMAT_COMBINED);

        portID = (short)propPortID;
        combinedControlByte = (short)propCombinedControlByte;
        // Casting to char keeps the low 16 bits: 70000 becomes 4464.
        dataSetPointer = (char)propDataSetPointer;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portID
        totalLength += 1; // combinedControlByte
        totalLength += 2; // dataSetPointer
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)combinedControlByte);
        buffer.putChar (dataSetPointer);
    }

    protected static MessagePortInputFormatCombined parse (ByteBuffer buffer,
                                                           short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        // Masked so a control byte of 0x80 reads as 128, not -128.
        short combinedControlByte = (short)(buffer.get() & 0xff);
        char dataSetPointer = buffer.getChar();

        return new MessagePortInputFormatCombined (hubID,
                                                   portID,
                                                   combinedControlByte,
                                                   dataSetPointer);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInputFormatCombined (this, info);
    }
}
