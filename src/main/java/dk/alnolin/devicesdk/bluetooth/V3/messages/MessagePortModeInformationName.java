/*
 * Mode information reply of type NAME, whose only field is the mode's name as text after the port,
 * mode and type fields. No length byte or terminator is written, so the name ends where the bytes
 * returned by parseRest end.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationName extends MessagePortModeInformation {

    public final String name;

    public MessagePortModeInformationName(int propHubID,
                                          int propPortID,
                                          int propMode,
                                          String propName) {
        super(propHubID,
              propPortID,
              propMode,
              PortModeInformationType.NAME);

        name = propName;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 0; // no word indicating length
        // Counts chars, so it equals the bytes written only while each char encodes to one byte in
        // $asciiCharset.
        totalLength += name.length();
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put (name.getBytes ($asciiCharset));
    }

    protected static MessagePortModeInformationName parse (ByteBuffer buffer,
                                                           short hubID,
                                                           short portID,
                                                           short mode) {
        // Decoded with the same charset unparse uses, so a name written and read back keeps its
        // text when every char fits that charset.
        String name = new String (parseRest (buffer), $asciiCharset);
        return new MessagePortModeInformationName (hubID, portID, mode, name);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortModeInformationName (this, info);
    }
}
