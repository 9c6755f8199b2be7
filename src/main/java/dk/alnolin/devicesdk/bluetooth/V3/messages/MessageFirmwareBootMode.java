/*
 * Carries an opaque byte array as the whole body of a FIRMWARE_BOOT_MODE message; parse takes
 * every byte that follows the type byte.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageFirmwareBootMode extends LegoMessage {
	public MessageFirmwareBootMode(int hubID_, byte[] rawInputValues_){
		super(hubID_, LegoMessageType.FIRMWARE_BOOT_MODE);
		this.rawInputValues = rawInputValues_;
	}
	public final byte[] rawInputValues;

	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		int totalLength = totalLengthOfRemainder;
		// rawInputValues
		totalLength += rawInputValues.length;
		// A 125-byte array makes 127 once the hub and type bytes are added. Adding one length byte
		// would give 128, which needs two varint bytes, so the total is 129.
		return super.totalLengthInBytes(totalLength);
	}

	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		super.unparse(buffer, totalLength);
		buffer.put(rawInputValues);
	}

	protected static MessageFirmwareBootMode parse(ByteBuffer buffer, short hubID)
	{
		byte[] rawInputValues = parseRest(buffer);
		return new MessageFirmwareBootMode(hubID, rawInputValues);
	}

	public <T> void visitWith(LegoMessage_Visitor<T> handler, T info)
	{
		handler.handle_MessageFirmwareBootMode(this,info);
	}
}
