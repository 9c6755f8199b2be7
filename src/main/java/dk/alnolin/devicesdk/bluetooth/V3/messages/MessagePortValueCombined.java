/*
 * Encodes and decodes a message that pairs one port byte with a block of raw input values. The
 * block is kept as undecoded bytes and written after the port. On read, it is taken from parseRest
 * once the port byte has been consumed.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortValueCombined
	extends LegoMessage
{
	public final short portID;
	public final byte[] rawInputValues;

	public MessagePortValueCombined(
		final int hubID,
		final int portID,
		final byte[] rawInputValues
	){
		super(
			hubID,
			LegoMessageType.PORT_VALUE_COMBINED
		);

		this.portID = (short) portID;
		this.rawInputValues = rawInputValues;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// One byte for portID, then the raw block's length.
		++$totalLength;
		$totalLength += this.rawInputValues.length;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
		// The block is written unchanged; this class does not interpret it.
		$buffer.put( this.rawInputValues );
	}

	protected static MessagePortValueCombined parse( ByteBuffer $buffer, short hubID ){
		short portID = (short) ($buffer.get() & 0xff);
		// The raw block is whatever parseRest returns after the port byte.
		final byte[] rawInputValues = parseRest( $buffer );

		return new MessagePortValueCombined(
			hubID,
			portID,
			rawInputValues
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortValueCombined( this, arg ); }
}
