/*
 * Abstract base for mode information replies about a port, holding the port, the mode number and
 * the PortModeInformationType. parse reads these three bytes and then calls the parse of the
 * subclass for that type, passing port and mode so each subclass reads only its own fields.
 * Writing goes the other way: a subclass calls this unparse first so the three shared bytes come
 * before its own.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public abstract class MessagePortModeInformation extends LegoMessage {

    public final short portID;
    public final short mode;
    public final PortModeInformationType information;

    public MessagePortModeInformation(int propHubID,
                                      int propPortID,
                                      int propMode,
                                      PortModeInformationType propInformation) {
        super(propHubID,
              LegoMessageType.PORT_MODE_INFORMATION);

        portID = (short)propPortID;
        mode = (short)propMode;
        information = propInformation;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portID
        totalLength += 1; // mode
        totalLength += 1; // information
        // Three shared bytes; each subclass adds its own fields to the count it passes in.
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)mode);
        buffer.put ((byte)information.value);
    }

    protected static MessagePortModeInformation parse (ByteBuffer buffer,
                                                       short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        short mode = (short)(buffer.get() & 0xff);
        // The type byte decides which subclass parses the rest of the buffer.
        PortModeInformationType information =
                PortModeInformationType.fromInteger ((short)(buffer.get() & 0xff));

        // Seven types have a subclass here: NAME, RAW, PCT, SI, SYMBOL, MAPPING and VALUE_FORMAT;
        // any other value throws IllegalArgumentException.
        switch (information) {
            case NAME: {
                return MessagePortModeInformationName.parse (buffer, hubID, portID, mode);
            }
            case RAW: {
                return MessagePortModeInformationRaw.parse (buffer, hubID, portID, mode);
            }
            case PCT: {
                return MessagePortModeInformationPct.parse (buffer, hubID, portID, mode);
            }
            case SI: {
                return MessagePortModeInformationSI.parse (buffer, hubID, portID, mode);
            }
            case SYMBOL:{
                return MessagePortModeInformationSymbol.parse (buffer, hubID, portID, mode);
            }
            case MAPPING: {
                return MessagePortModeInformationMapping.parse (buffer, hubID, portID, mode);
            }
            case VALUE_FORMAT: {
                return MessagePortModeInformationValueFormat.parse (buffer, hubID, portID, mode);
            }
            default: {
                throw new IllegalArgumentException ("Invalid value of information: " + information);
            }
        }
    }

}
