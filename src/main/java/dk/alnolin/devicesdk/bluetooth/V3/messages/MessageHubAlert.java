/*
 * Represents an alert message made of one HubAlert code, one HubAlertOperation code and any
 * remaining bytes as payload. unparse and parse handle the fields in the same order. The format
 * depends on that order, because no field carries its own length.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageHubAlert extends LegoMessage {
	public MessageHubAlert(int hubID_, HubAlert alert_, HubAlertOperation operation_, byte[] payload_){
		super(hubID_, LegoMessageType.ALERT);
		this.alert = alert_;
		this.operation = operation_;
		this.payload = payload_;
	}
	public final HubAlert alert;
	public final HubAlertOperation operation;
	public final byte[] payload;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// alert
		totalLength += 1;
		// operation
		totalLength += 1;
		// payload
		totalLength += payload.length;
		// With an empty payload this is 2. Adding the hub and type bytes makes 4, and the length
		// byte makes 5.
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		buffer.put((byte) alert.value);
		buffer.put((byte) operation.value);
		buffer.put(payload);
	}

	protected static MessageHubAlert parse(ByteBuffer buffer, short hubID)
	{
		short _alert = (short) (buffer.get() & 0xFF);
		HubAlert alert = HubAlert.fromInteger(_alert);
		short _operation = (short) (buffer.get() & 0xFF);
		HubAlertOperation operation = HubAlertOperation.fromInteger(_operation);
		// If the buffer is already used up, this gives an empty array, not null.
		byte[] payload = parseRest(buffer);
		return new MessageHubAlert(hubID, alert, operation, payload);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info)
	{
		handler.handle_MessageHubAlert(this,info);
	}
}
