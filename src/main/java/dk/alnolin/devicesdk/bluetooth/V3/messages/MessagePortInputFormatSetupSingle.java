/*
 * Message that sets up single-mode input format on a port: port, mode, a 32-bit delta interval and
 * a notification flag. The delta interval is kept in a long so the unsigned 32-bit wire value
 * never turns negative; unparse writes its low 32 bits and parse widens it back.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInputFormatSetupSingle extends LegoMessage {

    public final short portID;
    public final short mode;
    /**
     * Holds 0 to 4294967295 after parsing.
     */
    public final long deltaInterval;
    public final boolean notificationEnabled;

    public MessagePortInputFormatSetupSingle(int propHubID,
                                             int propPortID,
                                             int propMode,
                                             long propDeltaInterval,
                                             boolean propNotificationEnabled) {
        super(propHubID,
              LegoMessageType.PORT_INPUT_FORMAT_SETUP_SINGLE);

        portID = (short)propPortID;
        mode = (short)propMode;
        deltaInterval = propDeltaInterval;
        notificationEnabled = propNotificationEnabled;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portID
        totalLength += 1; // mode
        totalLength += 4; // deltaInterval
        totalLength += 1; // notificationEnabled
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)mode);
        // Only the low 32 bits are sent; a value of 4294967296 would go out as 0.
        buffer.putInt ((int)deltaInterval);
        buffer.put (notificationEnabled ? (byte)1 : (byte)0);
    }

    protected static MessagePortInputFormatSetupSingle parse (ByteBuffer buffer,
                                                       short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        short mode = (short)(buffer.get() & 0xff);
        // Masking after widening treats the int as unsigned: bytes FF FF FF FF read as -1 and
        // become 4294967295.
        long deltaInterval = 0xffffffffL & (long)buffer.getInt();
        // Any nonzero byte counts as enabled, while unparse writes exactly 1 or 0.
        boolean notificationEnabled = buffer.get() != 0;

        return new MessagePortInputFormatSetupSingle (hubID, portID, mode, deltaInterval, notificationEnabled);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInputFormatSetupSingle (this, info);
    }
}
