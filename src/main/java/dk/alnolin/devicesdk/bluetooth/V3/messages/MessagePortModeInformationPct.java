/*
 * Mode information reply of type PCT, giving the minimum and maximum of the mode's percentage
 * range as two 4-byte floats. MessagePortModeInformation.parse reads port, mode and type, then
 * this parse reads min before max, the same order unparse writes them.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationPct extends MessagePortModeInformation {

    public final float  minPct;
    public final float  maxPct;

    public MessagePortModeInformationPct(int propHubID,
                                         int propPortID,
                                         int propMode,
                                         float propMinPct,
                                         float propMaxPct) {
        super(propHubID,
              propPortID,
              propMode,
              PortModeInformationType.PCT);

        minPct = propMinPct;
        maxPct = propMaxPct;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 4; // minPct
        totalLength += 4; // maxPct
        // Eight bytes in all on top of the shared fields.
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        // putFloat writes the float's IEEE 754 bits in the buffer's byte order, so the reading
        // side must use the same order for getFloat to give back the value.
        buffer.putFloat (minPct);
        buffer.putFloat (maxPct);
    }

    protected static MessagePortModeInformationPct parse (ByteBuffer buffer,
                                                          short hubID,
                                                          short portID,
                                                          short mode) {
        // The first float read is the minimum and the second the maximum, kept exactly as read.
        float minPct = buffer.getFloat();
        float maxPct = buffer.getFloat();

        return new MessagePortModeInformationPct (hubID, portID, mode, minPct, maxPct);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortModeInformationPct (this, info);
    }
}
