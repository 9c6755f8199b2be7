/*
 * Encodes and decodes a command sent to a port output. It has three fixed bytes (port,
 * startup-and-completion flags and sub-command) followed by an opaque payload. The payload's size
 * is what makes the message length vary. parse consumes the fixed bytes and then hands the rest to
 * parseRest.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortOutputCommand
	extends LegoMessage
{
	public final short portID;
	public final short startupAndCompletion;
	public final PortOutputCommandSubCommandTypeEnum subCommand;
	/**
	 * Written verbatim and last. The array is stored as given, so changing it after construction
	 * changes what is sent.
	 */
	public final byte[] payload;

	public MessagePortOutputCommand(
		final int hubID,
		final int portID,
		final int startupAndCompletion,
		final PortOutputCommandSubCommandTypeEnum subCommand,
		final byte[] payload
	){
		super(
			hubID,
			LegoMessageType.PORT_OUTPUT_COMMAND
		);

		this.portID = (short) portID;
		this.startupAndCompletion = (short) startupAndCompletion;
		this.subCommand = subCommand;
		this.payload = payload;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Three fixed bytes plus the payload. For example, a 4-byte payload adds 7 to the
		// remainder, and a null payload throws NullPointerException.
		$totalLength += 3;
		$totalLength += this.payload.length;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
		$buffer.put( (byte) this.startupAndCompletion );
		// Sends the sub-command's numeric code taken from its value field.
		$buffer.put( (byte) this.subCommand.value );
		$buffer.put( this.payload );
	}

	protected static MessagePortOutputCommand parse( ByteBuffer $buffer, short hubID ){
		short portID = (short) ($buffer.get() & 0xff);
		short startupAndCompletion = (short) ($buffer.get() & 0xff);
		// An unknown sub-command code throws IllegalArgumentException from fromInteger, so the
		// message is not built.
		PortOutputCommandSubCommandTypeEnum subCommand = PortOutputCommandSubCommandTypeEnum.fromInteger( (short) ($buffer.get() & 0xff) );
		// The payload is taken only after the three fixed bytes are consumed, which mirrors
		// unparse writing it last.
		final byte[] payload = parseRest( $buffer );

		return new MessagePortOutputCommand(
			hubID,
			portID,
			startupAndCompletion,
			subCommand,
			payload
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortOutputCommand( this, arg ); }
}
