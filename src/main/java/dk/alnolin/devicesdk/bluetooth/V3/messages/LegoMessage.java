package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/** The parent of all LegoMessages. */
//
// Represents messages according to the BLE protocol.
//
public abstract class LegoMessage
{
	/** Constructor */
	public LegoMessage(int hubID_, LegoMessageType msgType_){
		// unparse writes only the low 8 bits of hubID, so values above 255 do not survive the
		// wire.
		this.hubID = (short) hubID_;
		this.msgType = msgType_;
	}

	//
	// Abstracts
	//

	/**
	 * Calls the appropriate handler function for this message type.
	 * Can for instance be used directly in a collection:
	 * collection.forEach( msg -> msg.visitWith(visitor, info));
	 */
	public abstract <T> void visitWith(LegoMessage_Visitor<T> visitor, T info);

	//
	// Fields
	//

	/** The ID number of the Hub that sent this message */
	public final short hubID;
	/** The type of this message */
	public final LegoMessageType msgType;

	//
	// Helper methods needed for concrete classes
	//

	/** Returns the number of bytes this message needs for its binary representation.
	 * 	@param totalLengthOfRemainder is the total number of bytes needed for all inheriting classes.
	 * 		This excludes the length bytes and the 2 bytes for hubID and msgType. */
	protected int totalLengthInBytes(int totalLengthOfRemainder)
	{
		// Each subclass adds its own field sizes and passes the sum up. This base step adds the 2
		// header bytes and then the length prefix. Example: a 1-byte body gives 1 + 2 = 3, plus a
		// 1-byte prefix, for 4 in total.
		int totalLength = totalLengthOfRemainder;
		// hubID and msgType are always used
		totalLength += 2;
		// The length varint counts its own bytes too
		final int v = totalLength;
		// The prefix size is taken of v + l rather than v, because the prefix's own byte can push
		// the count over a varint boundary. 127 needs 1 byte, but 127 + 1 = 128 needs 2, so the
		// total becomes 129.
		final int l = varIntSize(v, 2);
		totalLength += varIntSize(v + l, 2);
		return totalLength;
	}

	/** Writes the binary representation of this message to the buffer.
	 * 	@param totalLength is the total number of bytes used for all inheriting classes. */
	protected void unparse(ByteBuffer buffer, int totalLength)
	{
		// The length prefix comes first and counts the whole message, itself included. Subclasses
		// call this before writing their fields, so the header always precedes them.
		unparseVarInt(totalLength, buffer, 2);
		buffer.put((byte) hubID);
		buffer.put((byte) msgType.value);
	}

	//
	// (Un)Parsing
	//

	/** Returns a parsed LegoMessage according to the binary format. */
	protected static LegoMessage parse(ByteBuffer buffer)
	{
		// Note that the length indication is read but not used
		short length = (short) parseVarInt(buffer, 2);
		// Masking keeps hubID and the type byte in 0..255, so bytes above 0x7F do not become
		// negative.
		short hubID = (short) (buffer.get() & 0xFF);
		short _msgType = (short) (buffer.get() & 0xFF);
		// fromInteger throws IllegalArgumentException for any byte with no constant, so the switch
		// only sees known types.
		LegoMessageType msgType = LegoMessageType.fromInteger(_msgType);
		LegoMessage result;
		// Every current LegoMessageType has a case here. A type added to the enum without a case
		// falls to default and throws.
		switch (msgType) {
			case PROPERTY:
				// Each sub-parser gets the buffer positioned just after the msgType byte.
				result = MessageHubProperty.parse(buffer, hubID);
				break;
			case ACTION:
				result = MessageHubAction.parse(buffer, hubID);
				break;
			case ALERT:
				result = MessageHubAlert.parse(buffer, hubID);
				break;
			case ATTACHED_IO:
				result = MessageHubAttachedIO.parse(buffer, hubID);
				break;
			case ERROR:
				result = MessageError.parse(buffer, hubID);
				break;
			case FIRMWARE_BOOT_MODE:
				result = MessageFirmwareBootMode.parse(buffer, hubID);
				break;
			case PORT_INFORMATION_REQUEST:
				result = MessagePortInformationRequest.parse(buffer, hubID);
				break;
			case PORT_MODE_INFORMATION_REQUEST:
				result = MessagePortModeInformationRequest.parse(buffer, hubID);
				break;
			case PORT_INPUT_FORMAT_SETUP_SINGLE:
				result = MessagePortInputFormatSetupSingle.parse(buffer, hubID);
				break;
			case PORT_INPUT_FORMAT_SETUP_COMBINED:
				result = MessagePortInputFormatSetupCombined.parse(buffer, hubID);
				break;
			case PORT_INFORMATION:
				result = MessagePortInformation.parse(buffer, hubID);
				break;
			case PORT_MODE_INFORMATION:
				result = MessagePortModeInformation.parse(buffer, hubID);
				break;
			case PORT_VALUE_SINGLE:
				result = MessagePortValueSingle.parse(buffer, hubID);
				break;
			case PORT_VALUE_COMBINED:
				result = MessagePortValueCombined.parse(buffer, hubID);
				break;
			case PORT_INPUT_FORMAT_SINGLE:
				result = MessagePortInputFormatSingle.parse(buffer, hubID);
				break;
			case PORT_INPUT_FORMAT_COMBINED:
				result = MessagePortInputFormatCombined.parse(buffer, hubID);
				break;
			case VIRTUAL_PORT_SETUP:
				result = MessageVirtualPortSetup.parse(buffer, hubID);
				break;
			case PORT_OUTPUT_COMMAND:
				result = MessagePortOutputCommand.parse(buffer, hubID);
				break;
			case PORT_OUTPUT_COMMAND_FEEDBACK:
				result = MessagePortOutputCommandFeedback.parse(buffer, hubID);
				break;
			default:
				throw new IllegalArgumentException("Invalid value of msgType: " + msgType);
		}
		return result;
	}

	//
	// Helper functions
	//

	/** Returns the total number of bytes used for the binary representation of this message. */
	public int totalLengthInBytes()
	{
		// Starting from 0 lets each subclass override add its own fields on the way up, so this
		// returns the full wire size.
		return totalLengthInBytes(0);
	}

	/** Returns the message parsed from its binary representation. */
	public static LegoMessage parse(byte[] data) {
		// Little-endian order is needed by fields read with getChar, such as the 2-byte ioType.
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		LegoMessage result = parse(buffer);
		// Messages ending in parseRest consume everything, so this only catches surplus after
		// fixed-size bodies. A too-short array fails earlier with BufferUnderflowException.
		if (buffer.remaining() != 0) {
			throw new IllegalArgumentException("Extra bytes after message: " + buffer.remaining());
		}
		return result;
	}

	/** Returns the binary representation of this message. */
	public byte[] unparse()
	{
		int totalLength = totalLengthInBytes();
		// The array is sized exactly. If a subclass's length sum disagrees with what its unparse
		// writes, put throws BufferOverflowException or trailing zero bytes remain.
		byte[] bytes = new byte[totalLength];
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		unparse(buffer, totalLength);
		return bytes;
	}

	/** Returns the number of bytes a value will use in the varint coding. */
	protected static int varIntSize(int value, int maxBytes)
	{
		// maxBytes caps the result, so with maxBytes 2 any value of 0x80 or more reports 2 bytes.
		if (maxBytes <= 1 || value < 0x80) {
			return 1;
		} else if (maxBytes <= 2 || value < 0x4000) {
			return 2;
		} else if (maxBytes <= 3 || value < 0x200000) {
			return 3;
		}
		return 4;
	}

	/** Reads a variable length integer from the buffer.
	 * 	The varint uses little-endian coding with the
	 * 	highest bit of a byte dedicated to say if another byte follows. */
	protected static int parseVarInt(ByteBuffer buffer, int maxBytes)
	{
		// Example: bytes 0xC8 0x01 decode to (0xC8 & 0x7F) | (1 << 7) = 72 + 128 = 200.
		int result = buffer.get() & 0xFF;
		if (maxBytes > 1 && result >= 0x80) {
			result = (result & 0x7F) | ((buffer.get() & 0xFF) << 7);
			if (maxBytes > 2 && result >= 0x4000) {
				result = (result & 0x3FFF) | ((buffer.get() & 0xFF) << 14);
				if (maxBytes > 3 && result >= 0x200000) {
					result = (result & 0x1FFFFF) | ((buffer.get() & 0xFF) << 21);
				}
			}
		}
		return result;
	}

	/** Writes a variable length integer to the buffer.
	 * 	The varint uses little-endian coding with the
	 * 	highest bit of a byte dedicated to say if another byte follows. */
	protected static void unparseVarInt(int value, ByteBuffer buffer, int maxBytes)
	{
		// First byte
		int byt = value;
		// Each byte carries 7 bits of value, with bit 7 set when another byte follows. 200 is
		// written as 0xC8 then 0x01.
		if (maxBytes > 1 && byt != (byt & 0x7F)) {
			buffer.put((byte) (byt | 0x80));
			// 2nd byte
			byt = (value >> 7) & 0xFF;
			if (maxBytes > 2 && byt != (byt & 0x7F)) {
				buffer.put((byte) (byt | 0x80));
				// 3rd byte
				byt = (value >> 14) & 0xFF;
				if (maxBytes > 3 && byt != (byt & 0x7F)) {
					buffer.put((byte) (byt | 0x80));
					// 4th byte
					buffer.put((byte) ((value >> 21) & 0xFF));
				} else {
					buffer.put((byte) byt);
				}
			} else {
				buffer.put((byte) byt);
			}
		} else {
			buffer.put((byte) byt);
		}
	}

	/** Returns the remainder of the buffer.
	 * 	Often the last bytes in a parsed message are just used
	 * 	concatenated without any information about the size of each bytes.
	 * 	This method gets the rest, whatever is left in the buffer. */
	protected static byte[] parseRest(ByteBuffer buffer)
	{
		// This takes every byte left, so it can only parse a message's last field. With nothing
		// left it returns an empty array.
		int len = buffer.remaining();
		return parseByteString(buffer, len);
	}

	/** Returns a byte[] of the desired length.
	 * 	@param len is the desired length. */
	protected static byte[] parseByteString(ByteBuffer buffer, int len)
	{
		// buffer.get throws BufferUnderflowException when fewer than len bytes remain.
		final byte[] data = new byte[len];
		buffer.get(data);
		return data;
	}

	// Charsets
	protected static final Charset $asciiCharset = Charset.forName("ASCII");
	protected static final Charset $utf8Charset = Charset.forName("UTF-8");
}
