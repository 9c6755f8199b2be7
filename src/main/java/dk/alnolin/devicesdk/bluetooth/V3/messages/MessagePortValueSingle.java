/*
 * Encodes and decodes a single port value message. It has a port byte followed by the raw value
 * bytes, which this class leaves undecoded. The value's size comes from the array itself, not from
 * a length field.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortValueSingle
	extends LegoMessage
{
	public final short portID;
	/**
	 * May be empty but not null; both length calculation and writing dereference it.
	 */
	public final byte[] rawInputValue;

	public MessagePortValueSingle(
		final int hubID,
		final int portID,
		final byte[] rawInputValue
	){
		super(
			hubID,
			LegoMessageType.PORT_VALUE_SINGLE
		);

		this.portID = (short) portID;
		this.rawInputValue = rawInputValue;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// One port byte plus the value bytes. For example, a 2-byte value adds 3.
		++$totalLength;
		$totalLength += this.rawInputValue.length;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
		$buffer.put( this.rawInputValue );
	}

	protected static MessagePortValueSingle parse( ByteBuffer $buffer, short hubID ){
		short portID = (short) ($buffer.get() & 0xff);
		// The value bytes come from parseRest once portID has been read.
		final byte[] rawInputValue = parseRest( $buffer );

		return new MessagePortValueSingle(
			hubID,
			portID,
			rawInputValue
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortValueSingle( this, arg ); }
}
