/*
 * Adds a two-byte IO type after the port and event bytes. Both the attached and the
 * virtual-attached forms share it, and parsing is handed on to one of them according to event.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import dk.alnolin.devicesdk.device.ConnectInfo;

import java.nio.ByteBuffer;

public abstract class MessageHubAttachedIOAbstractAttached extends MessageHubAttachedIO {
	public MessageHubAttachedIOAbstractAttached(int hubID_, int portID, int event, ConnectInfo.IOType ioType_){
		super(hubID_, portID, event);
		this.ioType = ioType_;
	}
	public final ConnectInfo.IOType ioType;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// ioType
		totalLength += 2;
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		// putChar writes two bytes in the buffer's byte order, which is little-endian when called
		// through LegoMessage.unparse, so a value of 0x0025 goes out as 25 00.
		buffer.putChar((char) ioType.value);
	}

	protected static MessageHubAttachedIOAbstractAttached parse(ByteBuffer buffer, short hubID, short portID, short event)
	{
		// getChar reads the same two bytes back as an unsigned value from 0 to 65535.
		ConnectInfo.IOType ioType = ConnectInfo.IOType.fromInteger(buffer.getChar());
		MessageHubAttachedIOAbstractAttached result;
		switch (event) {
			case 1:
				result = MessageHubAttachedIOAttached.parse(buffer, hubID, portID, ioType);
				break;
			case 2:
				result = MessageHubAttachedIOVirtualAttached.parse(buffer, hubID, portID, ioType);
				break;
			default:
				// This is reached only when the method is called with an event other than 1 or 2;
				// MessageHubAttachedIO.parse never passes 0 here.
				throw new IllegalArgumentException("Invalid value of event: " + event);
		}
		return result;
	}

}
