/*
 * Represents a device attached to a port, with its IO type and its hardware and firmware
 * revisions. The constructor fixes event at 1. After the hub and type bytes the body is the port,
 * the event, the two-byte IO type, and then four bytes for each revision.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;

import java.nio.ByteBuffer;

public class MessageHubAttachedIOAttached extends MessageHubAttachedIOAbstractAttached {
	public MessageHubAttachedIOAttached(int hubID_, int portID, ConnectInfo.IOType ioType, Revision hardwareRevision_, Revision firmwareRevision_){
		super(hubID_, portID, 1, ioType);
		this.hardwareRevision = hardwareRevision_;
		this.firmwareRevision = firmwareRevision_;
	}
	public final Revision hardwareRevision;
	public final Revision firmwareRevision;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// hardwareRevision
		totalLength += 4;
		// firmwareRevision
		totalLength += 4;
		// The 8 counted here becomes 10 with the IO type, 12 with the port and event, 14 with the
		// hub and type, and 15 with one length byte.
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		// The output array is sized from the 4 bytes counted for each revision above, so each
		// Revision.unparse() must return exactly 4 bytes.
		buffer.put(hardwareRevision.unparse());
		buffer.put(firmwareRevision.unparse());
	}

	protected static MessageHubAttachedIOAttached parse(ByteBuffer buffer, short hubID, short portID, ConnectInfo.IOType ioType)
	{
		// The hardware revision is read first because unparse writes it first.
		Revision hardwareRevision = Revision.parse(parseByteString(buffer, 4));
		Revision firmwareRevision = Revision.parse(parseByteString(buffer, 4));
		return new MessageHubAttachedIOAttached(hubID, portID, ioType, hardwareRevision, firmwareRevision);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info)
	{
		handler.handle_MessageHubAttachedIOAttached(this,info);
	}
}
