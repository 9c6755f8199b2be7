/*
 * Encodes and decodes the connect form of virtual port setup, which names two ports, A and B. The
 * sub-command byte is written by the parent, and these two port bytes follow it.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageVirtualPortSetupConnect
	extends MessageVirtualPortSetup
{
	public final short portA;
	public final short portB;

	public MessageVirtualPortSetupConnect(
		final int hubID,
		final int portA,
		final int portB
	){
		// Passes 1 as the sub-command, which is the code MessageVirtualPortSetup.parse routes to
		// this class.
		super(
			hubID,
			1
		);

		this.portA = (short) portA;
		this.portB = (short) portB;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Two port bytes. Together with the parent's sub-command byte, this class adds 3.
		$totalLength += 2;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portA );
		$buffer.put( (byte) this.portB );
	}

	protected static MessageVirtualPortSetupConnect parse( ByteBuffer $buffer, short hubID ){
		// portA is read before portB, matching the write order in unparse.
		short portA = (short) ($buffer.get() & 0xff);
		short portB = (short) ($buffer.get() & 0xff);

		return new MessageVirtualPortSetupConnect(
			hubID,
			portA,
			portB
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessageVirtualPortSetupConnect( this, arg ); }
}
