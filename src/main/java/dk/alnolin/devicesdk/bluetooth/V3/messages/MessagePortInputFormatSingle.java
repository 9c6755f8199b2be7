/*
 * Message reporting the single-mode input format of a port, with the same seven-byte layout as the
 * setup message: port, mode, 32-bit delta interval and a notification flag. Only the message type
 * given to LegoMessage and the visitor call differ, so the two classes read and write identical
 * bytes.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortInputFormatSingle extends LegoMessage {

    public final short  portID;
    public final short mode;
    public final long deltaInterval;
    public final boolean notificationEnabled;

    public MessagePortInputFormatSingle(int propHubID,
                                        int propPortID,
                                        int propMode,
                                        long propDeltaInterval,
                                        boolean propNotificationEnabled) {
        super(propHubID,
              LegoMessageType.PORT_INPUT_FORMAT_SINGLE);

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
        // 1 + 1 + 4 + 1 gives seven bytes on top of the parent's count.
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portID);
        buffer.put ((byte)mode);
        // Casting the long to int keeps the low 32 bits, which putInt writes in the buffer's byte
        // order.
        buffer.putInt ((int)deltaInterval);
        buffer.put (notificationEnabled ? (byte)1 : (byte)0);
    }

    protected static MessagePortInputFormatSingle parse (ByteBuffer buffer,
                                                         short hubID) {
        short portID = (short)(buffer.get() & 0xff);
        short mode = (short)(buffer.get() & 0xff);
        // The mask undoes sign extension, so 0x80000000 reads as 2147483648 rather than a negative
        // number.
        long deltaInterval = 0xffffffffL & (long)buffer.getInt();
        // Zero means disabled; every other byte value means enabled.
        boolean notificationEnabled = buffer.get() != 0;

        return new MessagePortInputFormatSingle (hubID, portID, mode, deltaInterval, notificationEnabled);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortInputFormatSingle (this, info);
    }
}
