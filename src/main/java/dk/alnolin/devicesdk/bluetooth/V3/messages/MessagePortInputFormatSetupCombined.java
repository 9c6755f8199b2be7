/*
 * Message that sets up a combined input format on a port: a port number, a sub-command and raw
 * bytes whose meaning is left to the caller. The raw value has no length prefix and takes whatever
 * parseRest returns after the sub-command byte, so parse and unparse both treat it as the tail of
 * the message.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInputFormatSetupCombined extends LegoMessage {

    public final short portID;
    public final PortInputFormatSetupCombinedSubCommandTypeEnum subCommand;
    /**
     * Stored and written exactly as given; it must not be null because its length is counted.
     */
    public final byte [] rawInputValue;

    public MessagePortInputFormatSetupCombined(int propHubID,
                                               int propPortID,
                                               PortInputFormatSetupCombinedSubCommandTypeEnum propSubCommand,
                                               byte [] propRawInputValue) {
        super(propHubID,
              LegoMessageType.PORT_INPUT_FORMAT_SETUP_COMBINED);

        portID = (short)propPortID;
        subCommand = propSubCommand;
        rawInputValue = propRawInputValue;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portID
        totalLength += 1; // subCommand
        // Two fixed bytes plus the raw value: three raw bytes give five.
        totalLength += rawInputValue.length;
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)subCommand.value);
        buffer.put (rawInputValue);
    }

    protected static MessagePortInputFormatSetupCombined parse (ByteBuffer buffer,
                                                         short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        PortInputFormatSetupCombinedSubCommandTypeEnum subCommand =
                PortInputFormatSetupCombinedSubCommandTypeEnum.fromInteger ((short)(buffer.get() & 0xff));

        // Read after port and sub-command, so the raw value starts at the third byte of this
        // message's own fields.
        byte [] rawInputValue = parseRest (buffer);

        return new MessagePortInputFormatSetupCombined (hubID, portID, subCommand, rawInputValue);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInputFormatSetupCombined (this, info);
    }
}
