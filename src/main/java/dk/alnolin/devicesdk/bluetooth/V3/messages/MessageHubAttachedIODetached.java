/*
 * Represents a detach event. Event is fixed at 0 and nothing follows the port and event bytes, so
 * the whole message is 5 bytes.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageHubAttachedIODetached extends MessageHubAttachedIO {
	public MessageHubAttachedIODetached(int hubID_, int portID) {
		super(hubID_, portID, 0);
	}

	protected int totalLengthInBytes(int totalLengthOfRemainder) {
		int totalLength = totalLengthOfRemainder;
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength) {
		super.unparse(buffer, totalLength);
	}

	/**
	 * MessageHubAttachedIO.parse has already consumed the port and event bytes, so nothing is left
	 * to read.
	 */
	protected static MessageHubAttachedIODetached parse(ByteBuffer buffer, short hubID, short portID) {
		return new MessageHubAttachedIODetached(hubID, portID);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info) {
		handler.handle_MessageHubAttachedIODetached(this, info);
	}
}
