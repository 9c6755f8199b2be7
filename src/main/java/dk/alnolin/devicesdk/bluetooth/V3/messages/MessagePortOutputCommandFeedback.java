/*
 * Encodes and decodes feedback for a port output command. It has a port byte, a feedback byte and
 * an optional trailing byte array. The trailing array is read with parseRest, so its size is not
 * stored in the message itself. totalLengthInBytes and unparse both account for the fixed bytes
 * before the array.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortOutputCommandFeedback
	extends LegoMessage
{
	public final short portID;
	public final short feedback;
	/**
	 * May be empty but must not be null, since both totalLengthInBytes and unparse dereference it.
	 */
	public final byte[] optionalFeedback;

	public MessagePortOutputCommandFeedback(
		final int hubID,
		final int portID,
		final int feedback,
		final byte[] optionalFeedback
	){
		super(
			hubID,
			LegoMessageType.PORT_OUTPUT_COMMAND_FEEDBACK
		);

		this.portID = (short) portID;
		this.feedback = (short) feedback;
		this.optionalFeedback = optionalFeedback;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Two fixed bytes plus the trailing array. With an empty array the message still adds 2.
		$totalLength += 2;
		$totalLength += this.optionalFeedback.length;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
		// Only the low eight bits are sent, so feedback values above 255 do not round trip.
		$buffer.put( (byte) this.feedback );
		$buffer.put( this.optionalFeedback );
	}

	protected static MessagePortOutputCommandFeedback parse( ByteBuffer $buffer, short hubID ){
		short portID = (short) ($buffer.get() & 0xff);
		// Read unsigned, giving 0 to 255.
		short feedback = (short) ($buffer.get() & 0xff);
		final byte[] optionalFeedback = parseRest( $buffer );

		return new MessagePortOutputCommandFeedback(
			hubID,
			portID,
			feedback,
			optionalFeedback
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortOutputCommandFeedback( this, arg ); }
}
