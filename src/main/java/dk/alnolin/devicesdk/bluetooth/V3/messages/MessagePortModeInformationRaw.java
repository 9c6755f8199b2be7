/*
 * Holds a port-mode information message that carries two floats. It writes and reads them after
 * the fields its parent handles. totalLengthInBytes adds this class's bytes to the remainder
 * before passing it to the parent. unparse lets the parent write first and then appends the
 * floats.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationRaw
	extends MessagePortModeInformation
{
	public final float minRaw;
	public final float maxRaw;

	public MessagePortModeInformationRaw(
		final int hubID,
		final int portID,
		final int mode,
		final float minRaw,
		final float maxRaw
	){
		super(
			hubID,
			portID,
			mode,
			PortModeInformationType.RAW
		);

		this.minRaw = minRaw;
		this.maxRaw = maxRaw;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Each float takes four bytes, so the two putFloat calls in unparse need 8. If the fields
		// change, this count must change with them, or the announced length will not match the
		// bytes written.
		$totalLength += 8;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		// The parent fields go out first, so minRaw and maxRaw always end up at the tail of the
		// message.
		super.unparse( $buffer, $totalLength );
		$buffer.putFloat( this.minRaw );
		$buffer.putFloat( this.maxRaw );
	}

	/**
	 * The caller passes in hubID, portID and mode, so the buffer must already sit at minRaw. The
	 * floats are read in the same order unparse writes them.
	 */
	protected static MessagePortModeInformationRaw parse( ByteBuffer $buffer, short hubID, short portID, short mode ){
		float minRaw = $buffer.getFloat();
		float maxRaw = $buffer.getFloat();

		return new MessagePortModeInformationRaw(
			hubID,
			portID,
			mode,
			minRaw,
			maxRaw
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortModeInformationRaw( this, arg ); }
}
