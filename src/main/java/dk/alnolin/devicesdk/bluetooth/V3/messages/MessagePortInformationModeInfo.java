/*
 * Port information reply of type MODE_INFO, carrying a capabilities byte, a mode count and two
 * 16-bit mode fields. MessagePortInformation.parse reads port and type and then calls this parse,
 * which reads the four fields in the order unparse writes them: two single bytes, then two
 * two-byte values.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInformationModeInfo extends MessagePortInformation {

    public final short capabilities;
    public final short modeCount;
    /**
     * char serves as an unsigned 16-bit holder, so values 0 to 65535 survive without a mask.
     */
    public final char inputModes;
    public final char outputModes;

    public MessagePortInformationModeInfo(int propHubID,
                                          int propPortID,
                                          int propCapabilites,
                                          int propModeCount,
                                          int propInputModes,
                                          int propOutputModes) {
        super(propHubID,
              propPortID,
              PortInformationType.MODE_INFO);

        capabilities = (short)propCapabilites;
        modeCount = (short)propModeCount;
        inputModes = (char)propInputModes;
        outputModes = (char)propOutputModes;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // capabilities
        totalLength += 1; // modeCount
        totalLength += 2; // inputModes
        // Six bytes in all: 1 + 1 + 2 + 2.
        totalLength += 2; // outputModes
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)capabilities);
        buffer.put ((byte)modeCount);
        // putChar writes two bytes in the buffer's current byte order, which must match the order
        // used by getChar when reading.
        buffer.putChar (inputModes);
        buffer.putChar (outputModes);
    }

    protected static MessagePortInformationModeInfo parse (ByteBuffer buffer,
                                                           short hubID,
                                                           short portID) {
        // Single bytes are masked to read 0 to 255; getChar below needs no mask because char is
        // already unsigned.
        short capabilities = (short)(buffer.get() & 0xff);
        short modeCount = (short)(buffer.get() & 0xff);
        char inputModes = buffer.getChar();
        char outputModes = buffer.getChar();

        return new MessagePortInformationModeInfo (hubID,
                                                   portID,
                                                   capabilities,
                                                   modeCount,
                                                   inputModes,
                                                   outputModes);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInformationModeInfo (this, info);
    }
}
