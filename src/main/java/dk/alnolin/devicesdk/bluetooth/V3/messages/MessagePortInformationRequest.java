/*
 * Request for information about one port, naming the port and the PortInformationType wanted. It
 * adds two bytes after the LegoMessage fields: the port number and the type code, written and read
 * in that order.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

/***
 * Request information for a specific port
 */
public class MessagePortInformationRequest extends LegoMessage {

    public final short  portID;
    public final PortInformationType information;

    public MessagePortInformationRequest(int propHubID,
                                         int propPortID,
                                         PortInformationType propInformation) {
        super(propHubID,
              LegoMessageType.PORT_INFORMATION_REQUEST);

        portID = (short)propPortID;
        information = propInformation;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portID
        totalLength += 1; // information
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        // The enum's value is cast to a byte, so only its low 8 bits go on the wire.
        buffer.put ((byte)information.value);
    }

    protected static MessagePortInformationRequest parse (ByteBuffer buffer,
                                                          short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        PortInformationType information =
                PortInformationType.fromInteger ((short)(buffer.get() & 0xff));

        return new MessagePortInformationRequest (hubID, portID, information);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInformationRequest (this, info);
    }
}
