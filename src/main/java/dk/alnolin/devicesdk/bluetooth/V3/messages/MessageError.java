/*
 * Holds an error report made of a command byte, an ErrorType code and any trailing payload bytes.
 * unparse writes the fields in the order commandID, errorType, payload, and parse reads them back
 * in that same order.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageError extends LegoMessage {
	public MessageError(int hubID_, int commandID_, ErrorType errorType_, byte[] payload_){
		super(hubID_, LegoMessageType.ERROR);
		this.commandID = (short) commandID_;
		this.errorType = errorType_;
		this.payload = payload_;
	}
	public final short commandID;
	public final ErrorType errorType;
	public final byte[] payload;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// commandID
		totalLength += 1;
		// errorType
		totalLength += 1;
		// payload
		totalLength += payload.length;
		// A 3-byte payload gives 5 here. Adding the hub and type bytes makes 7, and one length
		// byte makes 8 in all.
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		buffer.put((byte) commandID);
		buffer.put((byte) errorType.value);
		buffer.put(payload);
	}

	protected static MessageError parse(ByteBuffer buffer, short hubID)
	{
		// Both bytes are read unsigned, so 0x81 becomes 129 rather than -127; unparse narrows the
		// value back to a byte.
		short _commandID = (short) (buffer.get() & 0xFF);
		short _errorType = (short) (buffer.get() & 0xFF);
		ErrorType errorType = ErrorType.fromInteger(_errorType);
		// The payload has no length of its own, so it must be the last field. Taking all the
		// remaining bytes also means LegoMessage.parse's check for extra bytes passes.
		byte[] payload = parseRest(buffer);
		return new MessageError(hubID, _commandID, errorType, payload);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info)
	{
		handler.handle_MessageError(this,info);
	}
}
