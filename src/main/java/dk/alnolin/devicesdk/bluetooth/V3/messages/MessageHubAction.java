/*
 * Encodes a message whose body is a single HubAction code byte, four bytes in all: length 4, hub,
 * type 0x02 and the action.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageHubAction extends LegoMessage {
	public MessageHubAction(int hubID_, HubAction action_){
		super(hubID_, LegoMessageType.ACTION);
		this.action = action_;
	}
	public final HubAction action;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// action
		totalLength += 1;
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		buffer.put((byte) action.value);
	}

	protected static MessageHubAction parse(ByteBuffer buffer, short hubID)
	{
		// Masking with 0xFF keeps codes above 0x7F positive before the enum lookup.
		short _action = (short) (buffer.get() & 0xFF);
		HubAction action = HubAction.fromInteger(_action);
		return new MessageHubAction(hubID, action);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info)
	{
		handler.handle_MessageHubAction(this,info);
	}
}
