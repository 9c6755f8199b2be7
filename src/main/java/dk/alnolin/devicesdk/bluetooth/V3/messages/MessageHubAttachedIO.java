/*
 * Forms the shared header of attach and detach notifications, which is a port byte and an event
 * byte after the hub and type bytes. Subclasses add their own bytes to the length first and then
 * call super. unparse writes this header before their fields. parse reads the two header bytes and
 * passes them to the class chosen by event, because the buffer has already moved past them.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public abstract class MessageHubAttachedIO extends LegoMessage {
	public MessageHubAttachedIO(int hubID_, int portID_, int event_){
		super(hubID_, LegoMessageType.ATTACHED_IO);
		// Each subclass passes a fixed event value (0, 1 or 2), so event always matches the
		// class.
		this.portID = (short) portID_;
		this.event = (short) event_;
	}
	public final short portID;
	public final short event;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// portID
		totalLength += 1;
		// event
		totalLength += 1;
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		buffer.put((byte) portID);
		buffer.put((byte) event);
	}

	protected static MessageHubAttachedIO parse(ByteBuffer buffer, short hubID)
	{
		short portID = (short) (buffer.get() & 0xFF);
		short event = (short) (buffer.get() & 0xFF);
		MessageHubAttachedIO result;
		// Event 0 builds a detached message, which reads no further bytes. Events 1 and 2 both go
		// to MessageHubAttachedIOAbstractAttached, which switches on event again. Any other value
		// throws.
		switch (event) {
			case 0:
				result = MessageHubAttachedIODetached.parse(buffer, hubID, portID);
				break;
			case 1:
				result = MessageHubAttachedIOAbstractAttached.parse(buffer, hubID, portID, event);
				break;
			case 2:
				result = MessageHubAttachedIOAbstractAttached.parse(buffer, hubID, portID, event);
				break;
			default:
				throw new IllegalArgumentException("Invalid value of event: " + event);
		}
		return result;
	}

}
