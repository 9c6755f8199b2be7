/*
 * Describes an attached-IO notification for a virtual port built from two other ports, adding two
 * port-number bytes after the fields of MessageHubAttachedIOAbstractAttached. Length counting and
 * writing both go up the class chain: each level adds or writes its own bytes after its parent's,
 * and parse reads portA and portB in that same order once the parent has read hub, port and IO
 * type.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import dk.alnolin.devicesdk.device.ConnectInfo;

import java.nio.ByteBuffer;

/***
 * Attached IO message for a virtual port made up of the two ports portA and portB.
 */
public class MessageHubAttachedIOVirtualAttached extends MessageHubAttachedIOAbstractAttached {

    /**
     * Both port numbers are kept as short so the values 0 to 255 from one unsigned byte fit
     * without going negative.
     */
    public final short portA;
    public final short portB;

    public MessageHubAttachedIOVirtualAttached(int propHubID,
                                               int propPortID,
                                               ConnectInfo.IOType ioType,
                                               int propPortA,
                                               int propPortB) {
        super(propHubID, propPortID, 2, ioType);
        portA = (short)propPortA;
        portB = (short)propPortB;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        // Adds this class's two bytes to the caller's count and passes the sum upward, so the
        // parent adds its own fields on top.
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // portA
        totalLength += 1; // portB
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        // The parent fields must be written first so the bytes come out in the order parse reads
        // them; casting to byte keeps only the low 8 bits, so 300 would be sent as 44.
        super.unparse (buffer, totalLength);
        buffer.put ((byte)portA);
        buffer.put ((byte)portB);
    }

    protected static MessageHubAttachedIOVirtualAttached parse (ByteBuffer buffer,
                                                                        short hubID,
                                                                        short portID,
                                                                        ConnectInfo.IOType ioType) {
        // Masking with 0xff reads the byte as unsigned: 0xC8 gives 200 rather than -56.
        short portA = (short)(buffer.get() & 0xff);
        short portB = (short)(buffer.get() & 0xff);

        return new MessageHubAttachedIOVirtualAttached (hubID,
                                                        portID,
                                                        ioType,
                                                        portA,
                                                        portB);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessageHubAttachedIOVirtualAttached (this, info);
    }
}
