/*
 * Holds a port-mode information message that carries a pair of SI floats, minSI and maxSI.
 * totalLengthInBytes adds their size before deferring to the parent. unparse writes them after the
 * parent's fields, and parse reads them back in the same order.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationSI
	extends MessagePortModeInformation
{
	public final float minSI;
	public final float maxSI;

	public MessagePortModeInformationSI(
		final int hubID,
		final int portID,
		final int mode,
		final float minSI,
		final float maxSI
	){
		super(
			hubID,
			portID,
			mode,
			PortModeInformationType.SI
		);

		this.minSI = minSI;
		this.maxSI = maxSI;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Two four-byte floats; this count must agree with the two putFloat calls below.
		$totalLength += 8;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		// The parent writes its part first, so the floats are always the last eight bytes.
		super.unparse( $buffer, $totalLength );
		$buffer.putFloat( this.minSI );
		$buffer.putFloat( this.maxSI );
	}

	/**
	 * hubID, portID and mode arrive already decoded, so the buffer is expected to be positioned at
	 * minSI.
	 */
	protected static MessagePortModeInformationSI parse( ByteBuffer $buffer, short hubID, short portID, short mode ){
		float minSI = $buffer.getFloat();
		float maxSI = $buffer.getFloat();

		return new MessagePortModeInformationSI(
			hubID,
			portID,
			mode,
			minSI,
			maxSI
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortModeInformationSI( this, arg ); }
}
