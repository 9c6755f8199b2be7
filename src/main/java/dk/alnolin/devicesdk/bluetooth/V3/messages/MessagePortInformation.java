/*
 * Abstract base for port information replies, holding the port number and information type shared
 * by its two concrete forms. parse reads those two bytes and then hands the buffer to the subclass
 * chosen by the type, so each subclass parse starts reading just after them.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public abstract class MessagePortInformation extends LegoMessage {

    public final short portID;
    public final PortInformationType informationType;

    public MessagePortInformation(int propHubID,
                                  int propPortID,
                                  PortInformationType propInformationType) {
        super(propHubID,
              LegoMessageType.PORT_INFORMATION);

        portID = (short)propPortID;
        informationType = propInformationType;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        // One byte each; subclasses add their own bytes to the count before passing it here.
        totalLength += 2; // portID + informationType
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)informationType.value);
    }

    protected static MessagePortInformation parse (ByteBuffer buffer,
                                                   short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        PortInformationType infoType =
                PortInformationType.fromInteger ((short)(buffer.get() & 0xff));

        // Only MODE_INFO and ALLOWED_MODE_COMBINATIONS have a subclass; any other type throws
        // IllegalArgumentException, with the buffer already past the type byte.
        switch (infoType) {
            case MODE_INFO: {
                return MessagePortInformationModeInfo.parse (buffer, hubID, portID);
            }
            case ALLOWED_MODE_COMBINATIONS: {
                return MessagePortInformationAllowedCombinations.parse (buffer, hubID, portID);
            }
            default: {
                throw new IllegalArgumentException ("Invalid value of informationType: " + infoType);
            }
        }
    }
}
