/*
 * Port information reply listing allowed mode combinations as raw bytes that follow the port and
 * type fields. The bytes are written and counted as they stand, without a length prefix, so the
 * end of the message marks the end of the list.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInformationAllowedCombinations extends MessagePortInformation {

    public final byte [] allowedCombinations;

    public MessagePortInformationAllowedCombinations(int propHubID,
                                                     int propPortID,
                                                     byte [] allowedMC) {
        super(propHubID, propPortID,  PortInformationType.ALLOWED_MODE_COMBINATIONS);
        allowedCombinations = allowedMC;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 0; // no length prefix
        // The array length is the whole contribution; an empty array adds nothing.
        totalLength += allowedCombinations.length;
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put (allowedCombinations);
    }

    protected static MessagePortInformationAllowedCombinations parse (ByteBuffer buffer,
                                                                      short hubID,
                                                                      short portID) {
        // The parent parse has already consumed port and type, so whatever parseRest returns is
        // taken as the combinations list.
        byte [] allowedCombinations = parseRest (buffer);

        return new MessagePortInformationAllowedCombinations (hubID, portID, allowedCombinations);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInformationAllowedCombinations (this, info);
    }
}
